/*
 * Holds the current incident id, status id, status time and remaining time for a mission. It is
 * filled either by the two-argument constructor or by parse from a JSON object. In both cases
 * expirationTime is derived from the remaining seconds at the moment of creation or parsing.
 */
package app.mission

import app.date.DateUtils
import app.time2.TimeUtil
import org.json.JSONObject

// Current details in mission
class CurrentDetails {
    /** Expiration time in Millis  */
    var expirationTime: Long = 0
        private set

    var incidentId: Long = 0

    var remainingTimeInSec: Long = 0
        private set

    var lastStatusId: Int = 0

    private var lastStatusTime: String? = ""

    private var isDefault = true

    /**
     * The no-argument constructor leaves both ids at 0, and parse falls back to -1 for missing
     * keys, so either case fails this check.
     */
    fun isValid() = incidentId > 0 && lastStatusId > 0


    constructor()

    constructor(incidentId: Long, remainingTimeInSec: Long) {
        this.lastStatusTime = ""
        this.remainingTimeInSec = remainingTimeInSec
        this.incidentId = incidentId
        // A fixed status id of 100 is set here, so an object built this way is valid whenever
        // incidentId is positive.
        this.lastStatusId = 100
        lastStatusTime = DateUtils.formatIsoDate(TimeUtil.systemNowMillis())
        expirationTime = TimeUtil.millisAfterSeconds(remainingTimeInSec)
        isDefault = true
    }

    fun parse(jsonObject: JSONObject): CurrentDetails {
        incidentId = jsonObject.optLong("IncidentId", -1)
        // A missing RemainingTimeInSec becomes Int.MAX_VALUE seconds, and expiration is then
        // counted from the time parse runs.
        remainingTimeInSec = jsonObject.optInt("RemainingTimeInSec", Int.MAX_VALUE).toLong()
        lastStatusId = jsonObject.optInt("LastStatusId", -1)
        lastStatusTime = jsonObject.optString("LastStatusTime")
        expirationTime = TimeUtil.millisAfterSeconds(remainingTimeInSec)
        isDefault = false
        return this
    }


    override fun toString(): String {
        return "CurrDetails(" +
                "expirationTime=$expirationTime" +
                ", incidentId=$incidentId" +
                ", remainingTimeInSec=$remainingTimeInSec" +
                ", lastStatusId=$lastStatusId" +
                ", lastStatusTime='$lastStatusTime'" +
                ")"
    }

}
