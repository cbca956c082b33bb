package com.calvelia.nfresponder.apis.model.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.location3.LocationRequest2

/**
 * Woken by the location watchdog (its alarms and its worker); asks the location stack for a fresh
 * readout so reporting goes on while the app is idle.
 */
class LocationWatchdogBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action.endsWith(READOUT_ACTION_SUFFIX)) {
            LocationRequest2.create(context).requestUpdate()
        }
    }

    companion object {
        /** The package part of the action differs between senders; the name is the same. */
        const val READOUT_ACTION_SUFFIX = ".GPS_TRIGGER_READOUT_ACTION"
    }
}
