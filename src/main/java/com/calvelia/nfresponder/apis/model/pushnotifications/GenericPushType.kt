/*
 * Maps push-notification kinds to the integers the API sends, and back.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

enum class GenericPushType(val apiOrdinal: Int) {
    None(0),
    INCIDENT(1),
    MESSAGE(2),
    PTT_INVITE_MESSAGE (3),
    ESCORT_REMINDER(4),
    ESCORT_ACTIVATION(5),
    GCM_TO_FCM(6),
    REMOVED_FROM_UNIT(7),
    ASSIGN_TO_UNIT(8),
    ASSIGNED_POLICY(9),
    REMOVED_POLICY(10),

    COLLECTIVE_MESSAGE(11);

    companion object {
        fun fromApiOrdinal(apiOrdinal: Int) : GenericPushType? {
            // Scans all values; an unmatched number such as 12 yields null, not None.
            for (type in values()) if (apiOrdinal == type.apiOrdinal) return type
            return null
        }
    }
}
