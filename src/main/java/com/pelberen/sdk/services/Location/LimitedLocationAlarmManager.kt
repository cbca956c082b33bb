/*
 * Manages a one-shot wake-up alarm for the end of limited location sharing and keeps that end time
 * in DataStore under "limited_location_time". scheduleTimer sets the alarm either at a given
 * epoch-millisecond time or one hour ahead, and stores the end time only in the one-hour case.
 * cancelTimer removes the alarm and stores 0. Later, checkExistingAlarm reads the stored value
 * and, if it still lies in the future, posts it as a LocationTimeLimit on the XMPP event bus. When
 * the alarm fires, LimitedLocationAlarmReceiver handles the broadcast.
 */
package com.pelberen.sdk.services.Location

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.pelberen.sdk.models.EventBusType
import com.pelberen.sdk.services.timeFrameService.getDataStore
import app.helpers.EventBusRegistry
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import events.LocationTimeLimit
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import com.pelberen.sdk.common.logging.Logger as SdkLogger

class LimitedLocationAlarmManager {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger("LimitedLocationAlarmManager")

        fun cancelTimer(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            // The request code and Intent target must match those in scheduleTimer, because
            // AlarmManager.cancel only removes an alarm whose PendingIntent matches.
            val pendingIntent = android.app.PendingIntent.getBroadcast(
                context,
                2222,
                Intent(context, LimitedLocationAlarmReceiver::class.java),
                android.app.PendingIntent.FLAG_IMMUTABLE
            )

            alarmManager.cancel(pendingIntent)
            // Writing 0 instead of removing the key works because checkExistingAlarm treats 0 like
            // a missing entry and posts nothing.
            storeLimitedTime(0L, context) // Clear the stored limited time after canceling the timer.
            SdkLogger.logDebug(logger, "Limited location sharing timer canceled.")
        }

        /**
         * Returns true once the alarm is set, and false when setting it throws SecurityException,
         * as when exact alarms are not permitted. A null, zero or negative time falls back to one
         * hour from now.
         */
        @SuppressLint("ScheduleExactAlarm")
        fun scheduleTimer(context: Context, limitedTimeFromExistsAlarm: Long?): Boolean {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            val pendingIntent = android.app.PendingIntent.getBroadcast(
                context,
                2222,
                Intent(context, LimitedLocationAlarmReceiver::class.java),
                android.app.PendingIntent.FLAG_IMMUTABLE
            )

            return try {
                // Set the alarm at the given time, or 1 hour from now by default.
                if (limitedTimeFromExistsAlarm != null && limitedTimeFromExistsAlarm > 0) {
                    // Use the provided limited time.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        limitedTimeFromExistsAlarm,
                        pendingIntent
                    )
                } else {
                    // Default to 1 hour from now.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 1.hours.inWholeMilliseconds,
                        pendingIntent
                    )
                    // Only this branch stores the end time, so a caller-supplied time is not
                    // written here. For example, a call at 1,000,000 ms stores about 4,600,000 ms.
                    storeLimitedTime(System.currentTimeMillis() + 1.hours.inWholeMilliseconds, context)
                }
                SdkLogger.logDebug(logger, "Limited location sharing timer set.")

                true
            } catch (e: SecurityException) {
                // On failure nothing is stored and a Toast tells the user, and the false return
                // lets the caller react.
                SdkLogger.logDebug(logger, "Failed to set Time limit for location sharing due to battery optimization.")
                 android.widget.Toast.makeText(
                    context,
                    "Failed to set Time limit due to battery optimization",
                    android.widget.Toast.LENGTH_LONG
                ).show()

                false
            }

        }

        /**
         * Writes asynchronously on an IO-dispatcher coroutine, so the value may not be saved yet
         * when this returns. Each write replaces the previous value under the same key.
         */
        fun storeLimitedTime(limitedLocationTime: Long, context: Context) {
            CoroutineScope(Dispatchers.IO).launch {
                context.getDataStore().edit { preferences ->
                    preferences[longPreferencesKey("limited_location_time")] = limitedLocationTime
                }
            }
        }

        fun checkExistingAlarm(context: Context) {
            // Get the limited location time from DataStore.
            CoroutineScope(Dispatchers.IO).launch {
                // first() waits for DataStore's first value, and a missing key reads as 0.
                val limitedTime = context.getDataStore().data.map { preferences ->
                    preferences[longPreferencesKey("limited_location_time")] ?: 0L
                }.first()

                // check if limitedTime is still in the future.
                if (limitedTime > 0 && limitedTime > System.currentTimeMillis()) {
                    // The post happens on the IO coroutine's thread, not the caller's. An expired
                    // or cleared time posts nothing.
                    EventBusRegistry.getBus(EventBusType.XMPP).post(
                        LocationTimeLimit(limitedTime)
                    )
                }


            }
        }


    }

}
