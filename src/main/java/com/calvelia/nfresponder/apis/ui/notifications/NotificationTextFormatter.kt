/*
 * Turns push-notification data into user-facing strings through StringResolver. buildMessageText
 * picks its text by tag number. buildUpdateText joins a label for the update kind with a detail
 * taken from optional MissionDetails. The three unit and asset builders return title and body
 * pairs. The user id is read once, lazily, from ConfigurationStore, and one date parser is shared
 * by every instance.
 */
package com.calvelia.nfresponder.apis.ui.notifications

import android.content.Context
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.model.pushnotifications.IncidentPushData
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushKeys
import app.mission.MissionDetails
import util.orLazyDefault
import util2.StringResolver
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class NotificationTextFormatter(
    private val context: Context
) {
    /**
     * The store is read only the first time a MANUAL_STATUS update needs the user id; after that
     * the value is cached for the life of this formatter.
     */
    private val userIdLazy = lazy {
        ConfigurationStore.instance.userId
    }

    private val userId: Long
        get() = userIdLazy.value

    private fun buildSlaMessage(pnData: IncidentPushData): String {
        // -1 marks that there is no SLA incident id, so the mission id is shown instead.
        val num = if (pnData.slaIncidentId == -1L) pnData.missionId else pnData.slaIncidentId
        var orig = StringResolver.getString(context, R.string.incidentXSla, num) + ": " + pnData.missionTitle
        val escort = pnData.escortActivationTime

        if (escort != null) {
            // minutes left until that time, rounded to the nearest minute
            val t = (DATE_FORMAT.parse(escort).time - System.currentTimeMillis()) / 1000.0 / 60
            // Example: 10.4 minutes gives a whole part of 10 and a fraction of .4, so r = 10; 10.6
            // gives 11. A past time such as -2.3 truncates toward zero to -2 and stays -2. An
            // escort string that does not match DATE_FORMAT makes parse throw ParseException out
            // of this method.
            val r = t.toInt() + if (t - t.toInt() < 0.5) 0 else 1

            // Only a count above one minute switches to the over-minutes text; 1 or less,
            // including past times, keeps the plain SLA line.
            if (r > 1) orig =
                StringResolver.getString(context, R.string.incidentSlaOverMin, r, num) + ": " + pnData.missionTitle
        }

        return orig
    }

    /**
     * Any tag outside the four handled ones yields the literal "?".
     */
    fun buildMessageText(pnData: IncidentPushData): String =
        when (pnData.tagNumber) {
            // new incident
            102 -> {
                (pnData.missionTitle ?: StringResolver.getString(context, R.string.ringtoneNewIncident)) + ' ' + pnData.missionId
            }

            // incident updated
            103 -> {
                StringResolver.getString(context, R.string.incidentXUpdated, pnData.missionId) + ": " + pnData.missionTitle
            }

            // location or destination changed
            104 -> {
                // Only DESTINATION_CHANGED gets the destination text; every other update type,
                // null included, gets the location text.
                when (pnData.updateType) {
                    PNData.UpdateType.DESTINATION_CHANGED -> {
                        StringResolver.getString(context, R.string.incidentXDestinationUpdated, pnData.missionId)
                    }

                    else -> {
                        StringResolver.getString(context, R.string.incidentXLocationUpdated, pnData.missionId)
                    }
                }
            }

            // SLA
            160 -> buildSlaMessage(pnData)
            else -> "?"
        }

    /**
     * The result is either the label alone or "label: detail". For example, PRIORITY with
     * priorityLevel 5 gives the priority label, ": " and then "5".
     */
    fun buildUpdateText(pnData: PNData, query3Data: MissionDetails? = null): String {
        val type = pnData.updateType

        // The else branch covers a null update type and any kind not listed.
        val part1 = when (type) {
            PNData.UpdateType.MISSION_KIND -> {
                StringResolver.getString(context, R.string.incidentKindXUpdated)
            }

            PNData.UpdateType.PRIORITY -> {
                StringResolver.getString(context, R.string.incidentPriorityXUpdated)
            }

            PNData.UpdateType.MANUAL_STATUS -> {
                StringResolver.getString(context, R.string.incidentStatusXUpdated)
            }

            PNData.UpdateType.FIRST_RESPONDER_ARRIVED -> {
                StringResolver.getString(context, R.string.incidentXFirstResponderArrived)
            }

            PNData.UpdateType.FLASH_UPDATE -> {
                StringResolver.getString(context, R.string.incidentLogXUpdated)
            }

            PNData.UpdateType.DYNAMIC_REPORT -> {
                StringResolver.getString(context, R.string.incidentDynamicStatusXUpdated)
            }

            PNData.UpdateType.FORM_VALUES -> {
                StringResolver.getString(context, R.string.incidentFormXUpdated)
            }

            PNData.UpdateType.CALLER_DETAILS_CHANGED -> {
                StringResolver.getString(context, R.string.incidentCallerXUpdated)
            }

            PNData.UpdateType.OTHER -> {
                // OTHER prefers the text sent with the push and uses the generic updated string
                // only when that text is null.
                pnData.notificationText ?: StringResolver.getString(context, R.string.incidentXUpdated, pnData.missionId)
            }

            PNData.UpdateType.SLA_ARRIVAL_TIME_CHANGED -> {
                StringResolver.getString(context, R.string.incidentSLAXUpdated, pnData.missionId)
            }

            PNData.UpdateType.LOCATION_UPDATE -> {
                StringResolver.getString(context, R.string.incidentXLocationUpdated, pnData.missionId)
            }

            PNData.UpdateType.NEW_MESSAGE -> {
                StringResolver.getString(context, R.string.newIncidentPopupTitle)
            }

            PNData.UpdateType.DESTINATION_CHANGED -> {
                StringResolver.getString(context, R.string.destinationChanged)
            }

            else -> StringResolver.getString(context, R.string.incidentXUpdated, pnData.missionId)
        }

        // part2 is null when no MissionDetails were passed, when the type is not handled below, or
        // when the chosen field is null.
        val part2 = query3Data?.let {
            when (pnData.updateType) {
                PNData.UpdateType.MISSION_KIND -> {
                    it.incidentKindName
                }

                PNData.UpdateType.PRIORITY -> {
                    it.priorityLevel.let { p ->
                        when {
                            // Levels 1 to 10 are shown as numbers; 99 and every other value show
                            // the None string.
                            p in 1..10 -> p.toString()
                            p == 99 -> StringResolver.getString(context, R.string.None)
                            else -> StringResolver.getString(context, R.string.None)
                        }
                    }
                }

                PNData.UpdateType.MANUAL_STATUS -> {
                    // Reading userId here triggers the lazy lookup; a user not found in the
                    // mission gives no detail.
                    it.findUser(userId)?.statusShortDesc
                }

                PNData.UpdateType.FLASH_UPDATE, PNData.UpdateType.DYNAMIC_REPORT -> {
                    it.lastComment
                }

                PNData.UpdateType.CALLER_DETAILS_CHANGED -> {
                    it.currentDetails?.let { x ->
                        if (x.phone.isNotEmpty())
                            x.name + " (" + x.phone + ")"
                        else
                            x.name
                    }
                }

                PNData.UpdateType.DESTINATION_CHANGED -> {
                    // The destination is read from the push extras with "" as its default, and the
                    // lambda gives the last comment, or "", as the fallback.
                    orLazyDefault(
                        pnData.getMiscAttribute(PushKeys.Extra_Destination.keyFor(pnData.pushSupport), "")
                    ) { it.lastComment ?: "" }
                }

                else -> null
            }
        }

        // listOfNotNull drops a null detail, so no trailing ": " appears.
        return listOfNotNull(part1, part2).joinToString(": ")
    }

    fun buildRemovedFromUnitText(data: GenericPushPayload): NotificationText {
        // A payload of another subtype gets an empty title and body instead of an exception; the
        // two builders below follow the same rule.
        if (data !is GenericPushPayload.RemovedFromUnitPayload) return NotificationText("", "")
        return NotificationText(
            StringResolver.getString(context, R.string.removedFromUnit),
            StringResolver.getString(context, R.string.youWereRemovedFromUnitX, data.unitName)
        )
    }

    fun buildAssignedToUnitText(data: GenericPushPayload): NotificationText {
        if (data !is GenericPushPayload.AssignToUnitPayload) return NotificationText("", "")
        return NotificationText(
            StringResolver.getString(context, R.string.assignedToUnit),
            StringResolver.getString(context, R.string.youWereAssignedToUnitX, data.unitName)
        )
    }

    fun buildAssetInIncidentText(data: GenericPushPayload): NotificationText {
        // A subject and body sent with the payload take precedence over the resource defaults.
        if (data !is GenericPushPayload.CollectiveMessagePayload) return NotificationText("", "")
        return NotificationText(
            data.subjectMsg ?: StringResolver.getString(context, R.string.assetInIncident),
            data.body ?: StringResolver.getString(context, R.string.assetInIncidentContent)
        )
    }

    data class NotificationText(val title: String, val body: String) {
        /**
         * Log output names the type BodyTitle instead of the data class name.
         */
        override fun toString(): String = "BodyTitle(title=$title, body=$body)"
    }

    companion object {
        /**
         * The AM/PM marker is matched using the US locale.
         */
        private val DATE_FORMAT: SimpleDateFormat = SimpleDateFormat(
            "MM/dd/yyyy hh:mm:ss aa",
            Locale.US
        ).apply {
            // Parsing as GMT ties the minute difference to currentTimeMillis regardless of the
            // device time zone.
            timeZone = TimeZone.getTimeZone("GMT-0")
        }
    }
}
