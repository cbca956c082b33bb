package com.calvelia.nfresponder.apis.model.pushnotifications

import android.os.Bundle

/**
 * Base of payloads that are carried in bundles, with the bundle keys under which PNData stores
 * its fields. Each key depends on the push support, so data written for one support is read back
 * with the same support.
 */
abstract class PushKeys {

    abstract fun toBundle(): Bundle

    abstract fun fromBundle(bundle: Bundle): PushKeys

    class Key(private val resolve: (PushSupport) -> String) {
        fun keyFor(support: PushSupport): String = resolve(support)
    }

    companion object {
        private fun bundleKey(name: String) = Key { support -> "PN_${name}_${support.id}" }

        val KEY_TAG_NUMBER = bundleKey("TagNumber")
        val KEY_ORG_ID = bundleKey("OrgId")
        val PUSH_KEY_PID = bundleKey("Pid")
        val KEY_USER_ID = bundleKey("UserId")
        val KEY_MISSION_ID = bundleKey("MissionId")
        val KEY_TIME_LEFT = bundleKey("TimeLeft")
        val KEY_ESCORT_ACTIVATION_TIME = bundleKey("EscortActivationTime")
        val KEY_ACTION_TYPE = bundleKey("ActionType")
        val KEY_TEST_ID = bundleKey("TestId")
        val KEY_PRIORITY = bundleKey("Priority")
        val KEY_INCIDENT_CANCELLATION_REASON = bundleKey("IncidentCancellationReason")
        val KEY_WAKE_UP_CALL_TEXT = bundleKey("WakeUpCallText")
        val KEY_TEST_PRIORITY = bundleKey("TestPriority")
        val KEY_MISC_ATTRIBUTES = bundleKey("MiscAttributes")
        val KEY_UPDATE_TYPE = bundleKey("UpdateType")
        val KEY_RAW_DATA = bundleKey("RawData")
        val KEY_REMINDER_ACTIVATE_TYPE = bundleKey("ReminderActivateType")
        val KEY_SLA_INCIDENT_ID = bundleKey("SlaIncidentId")
        val KEY_NOTIFICATION_TEXT = bundleKey("NotificationText")

        /**
         * The misc attribute the parser stores the incident destination under.
         */
        val Extra_Destination = Key { PushPayloadKeys.incidentDestination.forSupport(it) }

        /**
         * The payload key of the reminder activation type.
         */
        fun keys(): Key = Key { PushPayloadKeys.reminderActivateType.forSupport(it) }
    }
}
