/*
 * Turns each alarm broadcast into a TimeFrameAlarmEvent posted on the GENERAL event bus, ignoring
 * the context and intent it receives.
 */
package com.pelberen.sdk.services.timeFrameService

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelberen.sdk.models.EventBusType
import app.helpers.EventBusRegistry

class TimeFrameAlarmReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        EventBusRegistry.getBus(EventBusType.GENERAL).post(TimeFrameAlarmEvent())
    }
}
