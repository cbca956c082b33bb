/*
 * Stores weekly time frames in a local database and applies them to the device. Each apply cancels
 * the pending alarm, checks which frame types cover the current day and minute, sets presence to
 * Dnd or Connected unless offline, picks the earpiece or the saved audio source, and schedules an
 * exact alarm at the next frame boundary. That alarm comes back as a TimeFrameAlarmEvent on the
 * event bus joined in initialize, which runs the apply again and so keeps the cycle going. The
 * lateinit fields must be set before initialize, and initialize must run before the other calls,
 * or the repository stays null.
 */
package com.pelberen.sdk.services.timeFrameService

import android.content.Context
import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import com.google.gson.Gson
import com.pelberen.sdk.common.logging.Logger
import com.pelberen.sdk.models.AudioSource
import com.pelberen.sdk.models.EventBusType
import com.pelberen.sdk.models.FrameType
import com.pelberen.sdk.models.TimeFrame
import com.pelberen.sdk.models.presence.PresenceType
import com.pelberen.sdk.services.xmpp.XmppService
import app.core.PelbeRenManager
import app.core2.SoundManager
import app.device.UserSettingSyncManager
import app.helpers.EventBusRegistry
import org.slf4j.LoggerFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.greenrobot.eventbus.Subscribe

open class TimeFrameService {
    private val logger = LoggerFactory.getLogger("TimeFrameService")

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; the context has no
     * dispatcher, so each launch names its own.
     */
    private val scope = CoroutineScope(EmptyCoroutineContext + SupervisorJob())

    lateinit var context: Context

    lateinit var pelbeRenSdk: PelbeRenManager

    lateinit var xmppService: XmppService

    lateinit var soundManager: SoundManager

    lateinit var userSettingSyncManager: UserSettingSyncManager

    private var dbHelper: TimeFrameDbHelper? = null

    private var frameRepository: TimeFrameDao? = null

    /**
     * Read and written only inside the Main-dispatcher block of applyTimeFrames, and reset there
     * by each successful schedule.
     */
    private var scheduleFailed = false

    fun initialize() {
        dbHelper = TimeFrameDbHelper.getDatabase(context)
        frameRepository = dbHelper?.timeFrameDao()

        EventBusRegistry.registerFor(this, EventBusType.GENERAL)
    }

    suspend fun loadTimeFrames(): List<TimeFrame>? = frameRepository?.getAll()

    /**
     * An empty list is ignored, so it neither clears stored frames nor reapplies them; insertAll
     * runs on the caller's thread.
     */
    fun updateTimeFrames(timeFrames: List<TimeFrame>) {
        if (timeFrames.isEmpty()) {
            return
        }
        frameRepository?.insertAll(timeFrames)
        applyTimeFrames()
    }

    /**
     * Only active frames are serialized; with no repository Gson receives null and returns the
     * text null.
     */
    fun getTimeFramesJson(): String {
        val activeTimeFrames = frameRepository?.getActive()?.toTypedArray()
        return Gson().toJson(activeTimeFrames, Array<TimeFrame>::class.java)
    }

    /**
     * Applies only when at least one frame is stored; applyTimeFrames then loads the frames again
     * itself.
     */
    fun reloadFramesIfNeeded() {
        scope.launch(Dispatchers.IO) {
            val frames = loadTimeFrames()

            if (!frames.isNullOrEmpty()) {
                applyTimeFrames()
            }
        }
    }

    /**
     * Fired by the alarm that applyTimeFrames schedules, so each alarm reapplies the frames and
     * books the next one.
     */
    @Subscribe
    fun onEvent(event: TimeFrameAlarmEvent) {
        applyTimeFrames()
    }

    /**
     * The alarm is cancelled at once, but the delete runs asynchronously, so a load right after
     * may still return the old frames.
     */
    fun clearFrames() {
        TimeFrameAlarmScheduler.cancelAlarm(context)
        scope.launch(Dispatchers.IO) {
            frameRepository?.clearAll()
        }
    }

    private fun applyTimeFrames() {
        scope.launch(Dispatchers.Main) {
            TimeFrameAlarmScheduler.cancelAlarm(context)

            val calendar = Calendar.getInstance()
            val dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            // DAY_OF_WEEK starts at 1 for Sunday, so dayIndex runs 0 to 6. For example, Tuesday
            // 10:30:15 gives dayIndex 2 and a week position of 2d+10h+30m+15s = 210,615,000 ms;
            // seconds count here but not in the isActiveAt queries.
            val second = calendar.get(Calendar.SECOND)
            // Position within the week, in milliseconds
            val currentTimeMillis = (dayIndex.days + hour.hours + minute.minutes + second.seconds).inWholeMilliseconds

            withContext(Dispatchers.IO) {
                val isFrameBusy = frameRepository?.isActiveAt(dayIndex, hour, minute, FrameType.Busy)
                val isFrameEarpiece = frameRepository?.isActiveAt(dayIndex, hour, minute, FrameType.Earpiece)

                Logger.logDebug(logger, "applyTimeFrames: busy - $isFrameBusy, earpiece - $isFrameEarpiece")

                // Reads the value written by saveLastAudioSource and falls back to 3 when nothing
                // has been saved.
                val lastAudioSource = getDataStore(context)
                    .data
                    .map { preferences ->
                        preferences[intPreferencesKey("last_audio_source")] ?: 3
                    }
                    .first()

                // In offline mode presence is left as it is; a null result, when there is no
                // repository, counts as not busy.
                if (!pelbeRenSdk.isOfflineMode()) {
                    val presenceType = if (isFrameBusy == true) {
                        PresenceType.Dnd
                    } else {
                        PresenceType.Connected
                    }

                    pelbeRenSdk.setPresenceType(presenceType)
                }

                // Outside earpiece frames, the source saved last is restored each time the frames
                // are applied.
                if (isFrameEarpiece == true) {
                    soundManager.selectAudioSource(false)
                } else {
                    soundManager.switchAudioSource(AudioSource.fromValue(lastAudioSource), false)
                }

                val nextTriggerDelay = computeNextDelay(currentTimeMillis)

                // Zero comes back when no frame yields a trigger time; then no alarm is set and
                // the cycle stops until another call applies the frames.
                if (nextTriggerDelay > 0L) {
                    withContext(Dispatchers.Main) {
                        val intent = Intent(context, TimeFrameAlarmReceiver::class.java)
                        // The alarm time is wall-clock now plus the delay, so it lands on the
                        // boundary measured from the earlier calendar read.
                        val scheduled = TimeFrameAlarmScheduler.scheduleExactAlarm(
                            context,
                            System.currentTimeMillis() + nextTriggerDelay,
                            intent
                        )

                        if (scheduled) {
                            scheduleFailed = false
                            val df = SimpleDateFormat("EEE dd/MM/yy HH:mm:ss", Locale.getDefault())
                            val nexTriggerTime = System.currentTimeMillis() + nextTriggerDelay
                            Logger.logDebug(logger, "applyTimeFrames: Next event at ${df.format(Date(nexTriggerTime))}")
                        } else {
                            // If scheduling fails, setFrameBusy(false) runs once until a later
                            // schedule succeeds. It writes setActive(false), reapplies the frames
                            // and queues a settings sync.
                            if (!scheduleFailed) {
                                scheduleFailed = true
                                setFrameBusy(false)
                            }
                        }
                    }
                } else {
                    Logger.logDebug(logger, "applyTimeFrames: No active frames")
                }
            }
        }
    }

    /**
     * Turns each frame's start and end into week positions in ms. Frames with fromDay span from
     * fromDay to toDay, and toDay must then be non-null. Other frames repeat the same hours on
     * each selected day; for example, selectedDays [1,3] at 9:00–17:00 gives four triggers.
     */
    private suspend fun computeNextDelay(currentMs: Long): Long {
        val triggerTimesMs = mutableListOf<Long>()
        val timeFrames = loadTimeFrames()

        timeFrames?.forEach { frame ->
            if (frame.fromDay != null) {
                val currentHourMs = frame.fromDay!!.days + frame.fromHour.hours + frame.fromMinute.minutes
                val stopTimeMs = (frame.toDay!!).days + frame.toHour.hours + frame.toMinute.minutes
                triggerTimesMs += currentHourMs.inWholeMilliseconds
                triggerTimesMs += stopTimeMs.inWholeMilliseconds
            } else {
                frame.selectedDays?.forEach { day ->
                    val currentHourMs = day.days + frame.fromHour.hours + frame.fromMinute.minutes
                    val stopTimeMs = day.days + frame.toHour.hours + frame.toMinute.minutes
                    triggerTimesMs += currentHourMs.inWholeMilliseconds
                    triggerTimesMs += stopTimeMs.inWholeMilliseconds
                }
            }
        }

        if (triggerTimesMs.isEmpty()) return 0L

        // The nearest trigger still ahead of currentMs.
        triggerTimesMs.filter { it > currentMs }.minOrNull()?.let { nearest ->
            return nearest - currentMs
        }

        // No trigger ahead, wrap around into the next week, to the week's earliest trigger
        val earliestTrigger = triggerTimesMs.min()
        // With currentMs at 6 days and the earliest trigger at 1 day, this gives 7d - 5d = 2 days.
        return 7.days.inWholeMilliseconds - abs(currentMs - earliestTrigger)
    }

    /**
     * The active flag is written on IO first so the reapply reads it; applyTimeFrames only
     * launches, so the sync is queued before the apply finishes.
     */
    suspend fun setFrameBusy(isBusy: Boolean) {
        withContext(Dispatchers.IO) {
            frameRepository?.setActive(isBusy)
        }
        applyTimeFrames()
        userSettingSyncManager.queueTimeFramesUpdate()
    }

    companion object {
        /**
         * Fire-and-forget in a new scope; the key must match the one read in applyTimeFrames.
         */
        fun saveLastAudioSource(audioSource: AudioSource, context: Context) {
            CoroutineScope(Dispatchers.IO).launch {
                getDataStore(context).edit { prefs ->
                    prefs[intPreferencesKey("last_audio_source")] = audioSource.get()
                }
            }
        }
    }

}
