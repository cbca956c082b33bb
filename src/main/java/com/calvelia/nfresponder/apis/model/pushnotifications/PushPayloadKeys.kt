/*
 * Names every push payload field twice, once as the newer push format sends it and once as the
 * legacy format does, and picks between them from a PushSupport value. Payload classes extend this
 * class and read or write map and Bundle entries through Keys.<field>.forSupport(support), so the
 * naming choice is made in one place. Several fields share one name in both formats, so lookups
 * for them match whatever the support; TestKeys holds the names used for test messages.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

/**
 * Keys of push notification payloads, each with its new and legacy name.
 */
open class PushPayloadKeys {

    /**
     * Pairs a field's new name with its legacy name; only legacyValue is public, so callers reach
     * the new name through forSupport. As a data class, two entries with the same names compare
     * equal.
     */
    data class Support(
        private val newValue: String,
        val legacyValue: String
    ) {
        /**
         * Returns newValue only for PUSH_NEW and legacyValue for every other PushSupport value,
         * e.g. pttGroupId resolves to "pttGroupId" under PUSH_NEW and to "ptt_group_id" otherwise.
         */
        fun forSupport(support: PushSupport): String =
            when (support) {
                PushSupport.PUSH_NEW -> newValue
                else -> legacyValue
            }
    }

    /**
     * Named companion, so subclasses refer to entries as Keys.x, e.g. Keys.operation in PNData2;
     * each entry is created once when the companion is initialised.
     */
    companion object Keys {
        val pttInviteCreationTime =
            Support(
                "pttInviteCreationTime",
                "ptt_invite_creation_time")
        val pttGroupId =
            Support(
                "pttGroupId",
                "ptt_group_id"
        )
        /**
         * Same name in both formats, so a Display entry is found whichever PushSupport the reader
         * uses.
         */
        val display =
            Support(
                "Display",
                "Display"
        )
        val pttGroupName =
            Support(
                "pttGroupName",
                "ptt_group_name"
        )
        val pttActionType =
            Support(
                "pttActionTypeName",
                "ptt_action_type"
        )
        val pttChannelId =
            Support(
                "pttChannelId",
                "ptt_channel_id"
        )


        val sosClosed =
            Support(
                "isSosClosed",
                "prev_status")
        val incidentDestination =
            Support(
                "incident_destination",
                "incident_destination")
        /**
         * Under PUSH_NEW the operation id is read from "operationId", otherwise from "o"; PNData2
         * compares the value found here with 150.
         */
        val operation =
                Support(
                    "operationId",
                    "o")
        val organization =
            Support(
                "organizationId",
                "oid"
            )
        val pid =
                Support(
                    "pid",
                    "pid")
        val user =
                Support(
                "Userid",
                        "userid")
        val incident =
                Support(
                        "incidentId",
                        "mid")
        val escortSosIncident =
            Support(
                "escortSosIncidentId", "escort_sos_incident_id"
            )
        val escortActivationTime =
            Support(
                "escortActivationTime", "escort_activation_time"
            )
        val message =
                Support(
                        "messageId",
                        "testid")
        val priority =
                Support(
                        "priority",
                        "priority")
        val closeReason =
                Support(
                        "closeReasonId",
                        "reason")
        val messagePriority =
                Support(
                        "messagePriority",
                        "testPriority")
        val updateType =
                Support(
                        "updateTypeId",
                        "update_type")
        val reminderActivateType =
                Support(
                        "reminderActivateTypeName",
                        "reminder_activate_type")
        val slaIncident =
                Support(
                        "slaIncidentId",
                        "incident_id")
        val body =
                Support(
                        "body",
                        "body")
        val timeLeft =
                Support(
                "time_left",
                        "time_left")
        val actionType =
                Support(
                        "actionType",
                        "action_type")
        val wakeupText =
                Support(
                        "wakeupText",
                        "wakeup_text")
        val rawData =
                Support(
                        "rawData",
                        "rawData")
        val miscAttributes =
                Support(
                        "miscAttributes",
                        "miscAttributes")
        val pushType =
                Support(
                        "pushTypeId",
                        "push_type_id")

        val unitId =
                Support(
                        "unitId",
                        "unit_id")
        val unitName =
                Support(
                        "unitName",
                        "unit_name")
        val unitUserId =
                Support(
                        "unitUserId",
                        "unit_user_id")

        val policyId =
                Support(
                    "policyId",
                    "PolicyId")
        val policyName =
            Support(
                "policyName",
                "PolicyName")
        val policyType =
            Support(
                "policyType",
                "PolicyType")
        val colorCode =
            Support(
                "colorCode",
                "ColorCode")
        val colorName =
            Support(
                "colorName",
                "ColorName")
        /**
         * Both formats use "Id", so a record id is found even when a map's naming and the reader's
         * PushSupport differ.
         */
        val recordId =
            Support(
                "Id",
                "Id"
            )
        /**
         * The new and legacy message keys differ only in the capital first letter;
         * CollectiveMessagePayload tries the capitalised legacy name after the new one.
         */
        val bodyMsg =
            Support(
                "bodyMsg",
                "BodyMsg"
            )
        val subjectMsg =
            Support(
                "subjectMsg",
                "SubjectMsg"
            )
    }

    /**
     * Kept apart from Keys, so these entries are reached as TestKeys.messageBody and
     * TestKeys.messageHeader.
     */
    object TestKeys {
        val messageBody = Support(
            "messageBody",
            "testMessage")
        val messageHeader = Support(
            "messageHeader",
        "testHeader")
    }
}
