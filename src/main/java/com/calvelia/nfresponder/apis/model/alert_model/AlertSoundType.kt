/*
 * Lists the alert kinds with their server ids, and marks whether each kind falls back to the ding
 * sound or to the siren.
 */
package com.calvelia.nfresponder.apis.model.alert_model

import kotlin.jvm.JvmStatic

enum class AlertSoundType@JvmOverloads constructor(
    val kindIdInServer: Int,
    val ding: Boolean = true
) {
    NONE(-1),
    SILENCE(0),
    NEW_INCIDENT(1, false),
    NEW_INCIDENT_SNOOZING(2, false),
    INCIDENT_UPDATED(3),
    INCIDENT_CLOSED(4),
    NEW_MESSAGE(5),
    NEW_MESSAGE_SNOOZING(6),
    NEW_INCIDENT_P1(7, false),
    NEW_INCIDENT_P2(8, false),
    NEW_INCIDENT_P3(9, false),
    NEW_INCIDENT_P4(10, false),
    NEW_INCIDENT_P5(11, false),
    NEW_MESSAGE_P1(12, true),;

    companion object {
        private val newIncidentTypes = arrayOf(
            NEW_INCIDENT,
            NEW_INCIDENT_P1,
            NEW_INCIDENT_P2,
            NEW_INCIDENT_P3,
            NEW_INCIDENT_P4,
            NEW_INCIDENT_P5
        )

        @JvmStatic
        fun getSelectableValues() = values().copyOfRange(2, values().size - 1)

        /**
         * The priority indexes the array: 0 gives NEW_INCIDENT, 3 gives NEW_INCIDENT_P3, and a
         * negative value or one above 5 falls back to NEW_INCIDENT.
         */
        fun fromPriority(priority: Int) = newIncidentTypes.getOrNull(priority) ?: NEW_INCIDENT
    }
}
