/*
 * Parses an escort response JSON object into an array of Escort entries, each reading its fields
 * with the defaults shown when a key is missing. The no-argument constructor builds from a JSON
 * object holding an empty "Escorts" list, so escorts is empty and isEmpty returns true.
 */
package com.calvelia.nfresponder.apis.model.panic

import app.date.DateUtils
import app.json2.mapObjects
import org.json.JSONArray
import org.json.JSONObject

class EscortsResponse(json: JSONObject) {

    constructor() : this(DEFAULT_JSON)

    /**
     * A present "Escorts" array is used even when it is empty; "EscortData" is read only when
     * "Escorts" is absent or is not an array.
     */
    val escorts: Array<Escort> = (json.optJSONArray("Escorts")?.mapObjects { Escort(it) }
        ?.toTypedArray()
        // Without an "Escorts" list, fall back to a single "EscortData" object
        ?: json.optJSONObject("EscortData")?.let { arrayOf(Escort(it)) }
        ?: emptyArray())

    fun isEmpty(): Boolean = escorts.isEmpty()

    class Escort(json: JSONObject) {
        val userId = json.optLong("UserId", -1)

        var reminderSent: Boolean = json.optBoolean("ReminderSent", false)

        val organizationId = json.optLong("OrganizationId", 2)

        var sosActivated = json.optBoolean("SosActivated", true)

        var sosIncidentId = json.optLong("SosIncidentId", -1)
            private set

        val activationDurationInSeconds = json.optLong("ActivationDurationInSeconds", 3)

        val activationTime = DateUtils.parseDate(json.optString("ActivationTime"))

        var originId: String = json.optString("OriginId", "")
            private set
    }

    companion object {

        private val DEFAULT_JSON = JSONObject().put("Escorts", JSONArray())

        const val MAX_ESCORTS = 8
    }
}
