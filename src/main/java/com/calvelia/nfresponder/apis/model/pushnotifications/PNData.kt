/*
 * Holds the fields of one parsed push notification and converts them to and from an Android
 * Bundle. Raw push values arrive as strings through the String setters, which parse them and fall
 * back to -1 or a NONE constant. toBundle writes each field under a key built by keyFor from the
 * current pushSupport. fromBundle reads them back into this same instance and replaces pushSupport
 * along the way.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import bundleutil.BundleReader
import app.util.StringUtils
import java.util.regex.Pattern

open class PNData(var pushSupport: PushSupport) : PushKeys(), PushPayload {

    var tagNumber: Int = -1
    /**
     * Ids start at 0 on a new instance, whereas the String setters and fromBundle store -1 for a
     * missing or unparsable value.
     */
    var orgId: Long = 0
    var pid: Long = 0
    var userId: Long = 0
    var missionId: Long = 0
    var priority: Int = 0
    /**
     * Private; written only through setTimeLeft(String), the copy constructor and fromBundle, and
     * read through getTimeLeft.
     */
    private var timeLeft: Long = 0
    var escortActivationTime: String? = null
    /**
     * Null until set; getActionType then reports NONE, so toBundle always writes a valid code.
     */
    private var actionType: RemoteActionType? = null
    var testId: Long = 0
        private set
    private var incidentCancellationReason: IncidentCancellationReason? = null
    var wakeUpCall: String? = null
    /**
     * Free-form string pairs, stored as one nested Bundle under KEY_MISC_ATTRIBUTES.
     */
    private var miscAttributes: Bundle = Bundle()
    var testPriority: Int = 0
        private set
    var updateType: UpdateType = UpdateType.NONE
    var reminderActivateType: ReminderActivateType = ReminderActivateType.NONE
        private set
    var slaIncidentId = -1L
    var rawData: RawData = RawData("")
    var notificationText: String? = null

    /**
     * Copies each field of pnData but takes the given pushSupport, so a later toBundle uses that
     * variant's keys. miscAttributes is the same Bundle object as the source's, so
     * putMiscAttribute on either instance changes both.
     */
    constructor(pnData: PNData, pushSupport: PushSupport) : this(pushSupport) {
        tagNumber = pnData.tagNumber
        orgId = pnData.orgId
        pid = pnData.pid
        userId = pnData.userId
        missionId = pnData.missionId
        priority = pnData.priority
        timeLeft = pnData.timeLeft
        escortActivationTime = pnData.escortActivationTime
        actionType = pnData.getActionType()
        testId = pnData.testId
        incidentCancellationReason = pnData.getIncidentCancellationReason()
        wakeUpCall = pnData.wakeUpCall
        testPriority = pnData.testPriority
        miscAttributes = pnData.miscAttributes
        updateType = pnData.updateType
        reminderActivateType = pnData.reminderActivateType
        slaIncidentId = pnData.slaIncidentId
        rawData = pnData.rawData
        notificationText = pnData.notificationText
    }

    fun getTimeLeft(): Long = timeLeft

    /**
     * Each key passes through keyFor(pushSupport), so a field is stored under a key that depends
     * on the push variant. putVersion then adds pushSupport's own entry to the result.
     */
    override fun toBundle(): Bundle = Bundle().apply {
        with(PushKeys) {
            putInt(KEY_TAG_NUMBER.keyFor(pushSupport), tagNumber)
            putLong(KEY_ORG_ID.keyFor(pushSupport), orgId)
            putLong(PUSH_KEY_PID.keyFor(pushSupport), pid)
            putLong(KEY_USER_ID.keyFor(pushSupport), userId)
            putLong(KEY_MISSION_ID.keyFor(pushSupport), missionId)
            putLong(KEY_TIME_LEFT.keyFor(pushSupport), timeLeft)
            putString(KEY_ESCORT_ACTIVATION_TIME.keyFor(pushSupport), escortActivationTime)
            putInt(KEY_ACTION_TYPE.keyFor(pushSupport), getActionType().code)
            putLong(KEY_TEST_ID.keyFor(pushSupport), testId)
            putInt(KEY_PRIORITY.keyFor(pushSupport), priority)
            putInt(KEY_INCIDENT_CANCELLATION_REASON.keyFor(pushSupport), getIncidentCancellationReason().code)
            putString(KEY_WAKE_UP_CALL_TEXT.keyFor(pushSupport), wakeUpCall)
            putInt(KEY_TEST_PRIORITY.keyFor(pushSupport), testPriority)
            putBundle(KEY_MISC_ATTRIBUTES.keyFor(pushSupport), miscAttributes)
            putInt(KEY_UPDATE_TYPE.keyFor(pushSupport), updateType.code)
            putParcelable(KEY_RAW_DATA.keyFor(pushSupport), rawData)
            putString(KEY_REMINDER_ACTIVATE_TYPE.keyFor(pushSupport), reminderActivateType.code)
            putLong(KEY_SLA_INCIDENT_ID.keyFor(pushSupport), slaIncidentId)
            putString(KEY_NOTIFICATION_TEXT.keyFor(pushSupport), notificationText)

            pushSupport.putVersion(this@apply)
        }
    }

    /**
     * Overwrites this instance in place and returns it. Missing entries give -1 for most numbers,
     * 0 for testPriority, an empty wakeUpCall, null for the other strings, an empty misc Bundle,
     * RawData("") and NONE for the enums.
     */
    override fun fromBundle(bundle: Bundle): PNData = apply {
        with(PushKeys) {
            tagNumber = BundleReader.getInt(bundle, KEY_TAG_NUMBER.keyFor(pushSupport), -1)

            orgId = BundleReader.getLong(bundle, KEY_ORG_ID.keyFor(pushSupport), -1L)
            pid = bundle.getLong(PUSH_KEY_PID.keyFor(pushSupport), -1L)
            userId = BundleReader.getLong(bundle, KEY_USER_ID.keyFor(pushSupport), -1L)
            missionId = BundleReader.getLong(bundle, KEY_MISSION_ID.keyFor(pushSupport), -1L)
            timeLeft = bundle.getLong(KEY_TIME_LEFT.keyFor(pushSupport), -1L)
            escortActivationTime = bundle.getString(KEY_ESCORT_ACTIVATION_TIME.keyFor(pushSupport), null)
            actionType = RemoteActionType.fromCode(bundle.getInt(KEY_ACTION_TYPE.keyFor(pushSupport), -1))

            testId = bundle.getLong(KEY_TEST_ID.keyFor(pushSupport), -1L)
            priority = bundle.getInt(KEY_PRIORITY.keyFor(pushSupport), -1)
            incidentCancellationReason = IncidentCancellationReason.fromCode(
                bundle.getInt(KEY_INCIDENT_CANCELLATION_REASON.keyFor(pushSupport), IncidentCancellationReason.NONE.code)
            )
            wakeUpCall = bundle.getString(KEY_WAKE_UP_CALL_TEXT.keyFor(pushSupport), "")
            testPriority = bundle.getInt(KEY_TEST_PRIORITY.keyFor(pushSupport), 0)
            miscAttributes = bundle.getBundle(KEY_MISC_ATTRIBUTES.keyFor(pushSupport)) ?: Bundle()
            // No default is passed, so a missing key reads as 0. No UpdateType has code 0, so the
            // result is NONE.
            updateType = UpdateType.fromCode(bundle.getInt(KEY_UPDATE_TYPE.keyFor(pushSupport)))
            // A missing key gives null, which fromCode passes through, and the elvis turns it into
            // NONE.
            reminderActivateType = ReminderActivateType.fromCode(bundle.getString(KEY_REMINDER_ACTIVATE_TYPE.keyFor(pushSupport)))
                ?: ReminderActivateType.NONE
            slaIncidentId = BundleReader.getLong(bundle, KEY_SLA_INCIDENT_ID.keyFor(pushSupport), -1L)

            rawData = bundle.getParcelable<RawData>(KEY_RAW_DATA.keyFor(pushSupport)) ?: RawData("")

            // Every key above was built from the pushSupport this instance held before the call.
            // From here on, including the notificationText key below, the variant restored from
            // the bundle is used.
            pushSupport = PushSupport.fromBundle(bundle)

            notificationText = bundle.getString(KEY_NOTIFICATION_TEXT.keyFor(pushSupport))
        }
    }

    fun getIncidentCancellationReason(): IncidentCancellationReason = incidentCancellationReason ?: IncidentCancellationReason.NONE

    fun putMiscAttribute(key: String, value: String) {
        miscAttributes.putString(key, value)
    }

    /**
     * Returns defValue when the key is absent or holds null.
     */
    fun getMiscAttribute(key: String, defValue: String): String = miscAttributes.getString(key, defValue)

    fun setMissionId(incidentId: String) {
        // Passes -1 as the parse fallback; setOrgId, setPid, setUserId, setTimeLeft, setTestId and
        // setSlaIncidentId follow the same pattern.
        missionId = StringUtils.parseLong(incidentId, -1L)
    }

    fun setOrgId(orgId: String) {
        this.orgId = StringUtils.parseLong(orgId, -1L)
    }

    fun setPid(pid: String) {
        this.pid = StringUtils.parseLong(pid, -1L)
    }

    fun setUserId(userId: String) {
        this.userId = StringUtils.parseLong(userId, -1L)
    }

    /**
     * Empty input resets tagNumber to -1. Otherwise the first match counts. For PUSH_NEW any digit
     * run matches, so "tag42" gives 42. For other variants only digits after "mmis_" match, so
     * "mmis_7" gives 7, while "tag42" finds nothing and leaves tagNumber unchanged.
     */
    fun setTagNumber(tagName: String) {
        if (StringUtils.isNotEmpty(tagName)) {
            val tag = if (pushSupport == PushSupport.PUSH_NEW) "([0-9]+)" else "mmis_([0-9]+)"
            val pattern = Pattern.compile(tag)
            val matcher = pattern.matcher(tagName)
            if (matcher.find()) {
                try {
                    this.tagNumber = StringUtils.parseInt(matcher.group(1), -1)
                } catch (e: Exception) {
                    // keep the previous tag number
                }
            }
        } else {
            this.tagNumber = -1
        }
    }
    /**
     * -1 is the no-tag sentinel, set by the field default, by fromBundle and by empty input to
     * setTagNumber.
     */
    fun hasTagNumber(): Boolean = tagNumber != -1

    fun setTimeLeft(timeLeft: String) {
        this.timeLeft = StringUtils.parseLong(timeLeft, -1L)
    }

    fun setTestId(testId: String) {
        this.testId = StringUtils.parseLong(testId, -1L)
    }

    fun getActionType(): RemoteActionType = actionType ?: RemoteActionType.NONE

    fun setActionType(actionType: String) {
        // Unparsable text falls back to NONE's code. Numbers outside the enum, such as "9", also
        // map to NONE through fromCode.
        this.actionType = RemoteActionType.fromCode(StringUtils.parseInt(actionType, RemoteActionType.NONE.code))
    }

    fun setPriority(priority: String) {
        this.priority = StringUtils.parseInt(priority, -1)
    }

    /**
     * Accepts null; an unknown code such as 7 ends as NONE through fromCode.
     */
    fun setIncidentCancellationReason(incidentCancellationReason: String?) {
        this.incidentCancellationReason = IncidentCancellationReason.fromCode(StringUtils.parseInt(incidentCancellationReason, IncidentCancellationReason.NONE.code))
    }

    fun setTestPriority(priority: String) {
        // Unlike fromBundle, which defaults testPriority to 0, this passes -1 as the parse
        // fallback.
        this.testPriority = StringUtils.parseInt(priority, -1)
    }

    fun setReminderActivateType(type: String) {
        // Matching ignores case, so "slaover" yields SLA_OVER; unmatched text yields NONE.
        this.reminderActivateType = ReminderActivateType.fromCode(type) ?: ReminderActivateType.NONE
    }

    fun setSlaIncidentId(slaIncidentId: String) {
        this.slaIncidentId = StringUtils.parseLong(slaIncidentId, -1L)
    }

    /**
     * Debug text of the fields; pushSupport and notificationText are not included.
     */
    override fun toString(): String = "tagNumber=$tagNumber; \norgId=$orgId); \n" +
            "pid=$pid; \n" +
            "userId=$userId; \n" +
            "missionId=$missionId; \n" +
            "escort_activation_time=$escortActivationTime; \n" +
            "time_left=$timeLeft; \n" +
            "actionType=${getActionType().code}; \n" +
            "testId=$testId; \n" +
            "priority=$priority; \n" +
            "reason=${getIncidentCancellationReason().code}; \n" +
            "wakeUpCall=$wakeUpCall; \n" +
            "testPriority=$testPriority; \n" +
            "miscAttributes=$miscAttributes; \n" +
            "updateType=${updateType.code}; \n" +
            "rawData=$rawData; \n" +
            "reminderActivateType=${reminderActivateType.code}\n" +
            "slaIncidentId=$slaIncidentId"

    enum class IncidentCancellationReason(val code: Int) {
        NONE(-1),
        INCIDENT_CLOSED(1),
        ABORTED_FROM_INCIDENT(2),
        TIME_PASSED(3),
        INCIDENT_CANCELLED_REASON(4);

        companion object {
            fun fromCode(code: Int): IncidentCancellationReason = values().find { it.code == code } ?: NONE
        }
    }

    /**
     * Wraps the message text as a Parcelable so that toBundle can store it with putParcelable; the
     * Parcel holds just this one string.
     */
    data class RawData(val message: String) : Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(this.message)
        }

        /**
         * Android looks up a Parcelable's static CREATOR field to rebuild RawData, and the
         * companion's name provides that field.
         */
        companion object CREATOR : Parcelable.Creator<RawData> {
            override fun createFromParcel(parcel: Parcel): RawData = RawData(parcel)

            override fun newArray(size: Int): Array<RawData?> = arrayOfNulls(size)
        }

        /**
         * A null string read from the Parcel becomes an empty message.
         */
        constructor(parcel: Parcel) : this(parcel.readString() ?: "")
    }

    /**
     * Integer codes for what changed in an update push; fromBundle maps an absent value (0) to
     * NONE.
     */
    enum class UpdateType(val code: Int) {
        NONE(-1),
        MISSION_KIND(1),
        PRIORITY(2),
        MANUAL_STATUS(3),
        FIRST_RESPONDER_ARRIVED(4),
        FLASH_UPDATE(5),
        DYNAMIC_REPORT(6),
        FORM_VALUES(7),
        CALLER_DETAILS_CHANGED(8),
        OTHER(9),
        SLA_ARRIVAL_TIME_CHANGED(10),
        LOCATION_UPDATE(11),
        NEW_MESSAGE(12),
        DESTINATION_CHANGED(13);

        companion object {
            fun fromCode(intVal: Int?): UpdateType {
                val code = intVal ?: NONE.code

                return values().find { it.code == code } ?: NONE
            }
        }
    }

    enum class RemoteActionType(val code: Int) {
        NONE(-1),
        STATUS(1),
        SYNC(2),
        GPS(3),
        DISABLE(4),
        WAKE_UP_CALL(5),
        KEEP_ALIVE(6),
        ECHO(7),
        REQUEST_LOGS(8);

        companion object {
            fun fromCode(code: Int): RemoteActionType = values().find { it.code == code } ?: NONE
        }
    }

    enum class ReminderActivateType(val code: String) {
        SLA_OVER("SlaOver"),
        ESCORT_OVER("EscortOver"),
        NONE("");

        companion object {
            /**
             * Returns null for a null code or one with no match, and leaves the fallback to
             * callers; both callers here use NONE.
             */
            fun fromCode(code: String?): ReminderActivateType? = code?.let {
                values().firstOrNull { it -> it.code.equals(code, ignoreCase = true) }
            }
        }
    }

    companion object
}
