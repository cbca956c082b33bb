/*
 * Handles the limited location alarm's broadcast by posting a new GeneralEvent on the GENERAL
 * event bus; the context and intent are unused.
 */
package com.pelberen.sdk.services.Location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelberen.sdk.models.EventBusType
import app.helpers.EventBusRegistry
import generalevents.GeneralEvent

class LimitedLocationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        EventBusRegistry.getBus(EventBusType.GENERAL).post(
            GeneralEvent()
        )
    }
}
