/*
 * Receives a broadcast and, without using its context or intent, logs a debug line and posts a new
 * SynchTriggerEvent on the GENERAL event bus.
 */
package com.pelberen.sdk.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pelberen.sdk.models.EventBusType

import app.helpers.EventBusRegistry
import app.sync.events.SynchTriggerEvent

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AutoLogoutAlarmReceiver : BroadcastReceiver() {
    private val logger: Logger = LoggerFactory.getLogger(AutoLogoutAlarmReceiver::class.java.simpleName)

    override fun onReceive(context: Context?, intent: Intent?) {
        com.pelberen.sdk.common.logging.Logger.logDebug(logger, "onReceive: ")
        // Any follow-up work depends on subscribers of the GENERAL bus receiving this event.
        EventBusRegistry.getBus(EventBusType.GENERAL).post(SynchTriggerEvent())
    }
}
