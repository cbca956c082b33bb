/*
 * Writes one info-level line to the "SipLogger" logger for each SIP or call-handling event.
 * Callers invoke the log* methods directly, while the onEvent handlers receive bus events once
 * register has subscribed the instance. Every path builds a list of label/value pairs through
 * small *Pair helpers and passes it to logEvent, which formats it as a padded event name followed
 * by comma-separated "label = value" items. Contact ids are turned into readable labels through
 * contactsService, so that field must be set before any non-empty contact id is logged.
 */
package app.sip

import app.sip.events.ActiveSpeakerEvent
import app.sip.events.CallMembersEvent
import app.sip.events.CallStateEvent
import app.sip.events.ConnectionEvent
import app.sip.events.DtmfEvent
import app.sip.events.IncomingCallEvent
import app.sip.events.MediaStateEvent
import app.sip.events.PttEvent
import app.sip.events.TransmissionEvent
import app.helpers.EventBusRegistry
import com.pelberen.sdk.common.logging.Logger
import com.pelberen.sdk.models.EventBusType
import com.pelberen.sdk.models.TransmissionType
import com.pelberen.sdk.models.sip.CloseReason
import com.pelberen.sdk.models.sip.MediaState
import com.pelberen.sdk.models.sip.MediaType
import com.pelberen.sdk.models.sip.PttMessage
import com.pelberen.sdk.services.contactsService.ContactServiceBase
import org.slf4j.LoggerFactory
import org.greenrobot.eventbus.Subscribe

/**
 * Declared open, so subclasses can extend or override its public members; the private formatting
 * helpers stay fixed.
 */
open class SipEventLogger {

    /**
     * Every line this class produces goes to this one named logger, always at info level through
     * Logger.logInfo.
     */
    private val logger = LoggerFactory.getLogger("SipLogger")
    /**
     * Must be assigned before any log call that carries a non-empty contact id reaches
     * contactLabel; otherwise Kotlin throws UninitializedPropertyAccessException from inside the
     * logging call.
     */
    lateinit var contactsService: ContactServiceBase

    fun register() {
        EventBusRegistry.registerFor(this, EventBusType.GENERAL, EventBusType.SIP)
    }

    // Logging for CallHandler
    fun logCallAccept(callId: String?, mediaType: MediaType?, isInitialPttAccepted: Boolean) {
        // The CALL_HANDLER_* methods identify the call by callId, which is logged as given; the
        // shorter event names further down identify it by contact id, which is resolved to a name.
        logEvent("CALL_HANDLER_ACCEPT", listOf(
            callIdPair(callId),
            mediaTypePair(mediaType),
            initialPttAcceptedPair(isInitialPttAccepted)
        ))
    }

    fun logCallActiveSpeaker(callId: String?, activeSpeaker: String?, isActive: Boolean, mediaType: MediaType?) {
        logEvent("CALL_HANDLER_ACTIVE_SPEAKER", listOf(
            callIdPair(callId),
            activeSpeakerPair(activeSpeaker),
            activePair(isActive),
            mediaTypePair(mediaType)
        ))
    }

    fun logCallCloseMedia(callId: String?) {
        logEvent("CALL_HANDLER_CLOSE_MEDIA", listOf(callIdPair(callId)))
    }

    fun logCallClosePtt(callId: String?, reason: CloseReason?, currentPttState: String?) {
        logEvent("CALL_HANDLER_CLOSE_PTT", listOf(
            callIdPair(callId),
            reasonPair(reason),
            statePair(currentPttState)
        ))
    }

    fun logCallCreated(callId: String?, contactId: String?, isConference: Boolean, isEmergency: Boolean) {
        logEvent("CALL_HANDLER_CREATED", listOf(
            callIdPair(callId),
            contactPair(contactId),
            conferencePair(isConference),
            emergencyPair(isEmergency)
        ))
    }

    fun logCallFinish(callId: String?, closeReason: CloseReason?) {
        logEvent("CALL_HANDLER_FINISH", listOf(
            callIdPair(callId),
            reasonPair(closeReason)
        ))
    }

    fun logCallHandlePtt(callId: String?, incoming: Boolean, pttMessage: PttMessage?, accepted: Boolean) {
        logEvent("CALL_HANDLER_HANDLE_PTT", listOf(
            callIdPair(callId),
            incomingPair(incoming),
            pttMessagePair(pttMessage),
            acceptedPair(accepted)
        ))
    }

    /**
     * The uri goes through contactPair, so it is looked up in contactsService as if it were a
     * contact id; with no match the line reads "Unknown [ID: <uri>]".
     */
    fun logCallMakeCall(callId: String?, uri: String?, mediaType: MediaType?, recordingType: Int, isEmergency: Boolean) {
        logEvent("CALL_HANDLER_MAKE_CALL", listOf(
            callIdPair(callId),
            contactPair(uri),
            mediaTypePair(mediaType),
            recordingTypePair(recordingType),
            emergencyPair(isEmergency)
        ))
    }

    fun logCallNetworkError(callId: String?) {
        logEvent("CALL_HANDLER_NETWORK_ERROR", listOf(callIdPair(callId)))
    }

    fun logCallOpenMedia(callId: String?, lockPtt: Boolean, isVideoMode: Boolean, result: Boolean) {
        logEvent("CALL_HANDLER_OPEN_MEDIA", listOf(
            callIdPair(callId),
            lockPttPair(lockPtt),
            videoModePair(isVideoMode),
            resultPair(result)
        ))
    }

    fun logCallOpenPtt(callId: String?, isVideoMode: Boolean, isEarlyPtt: Boolean, isLockedPtt: Boolean) {
        logEvent("CALL_HANDLER_OPEN_PTT", listOf(
            callIdPair(callId),
            videoModePair(isVideoMode),
            earlyPttPair(isEarlyPtt),
            lockedPttPair(isLockedPtt)
        ))
    }

    /**
     * The status code is logged as the raw integer passed in, with no mapping to a text.
     */
    fun logCallReject(callId: String?, statusCode: Int) {
        logEvent("CALL_HANDLER_REJECT", listOf(
            callIdPair(callId),
            statusCodePair(statusCode)
        ))
    }

    fun logCallSendDtmf(callId: String?, pttMessage: PttMessage?) {
        logEvent("CALL_HANDLER_SEND_DTMF", listOf(
            callIdPair(callId),
            pttMessagePair(pttMessage)
        ))
    }

    /**
     * Takes a contact id rather than a call id, so this line shows a resolved contact label
     * instead of a call identifier.
     */
    fun logCallStart(contactId: String?, mediaType: MediaType?, isOpenPtt: Boolean, isEmergency: Boolean) {
        logEvent("CALL_START", listOf(
            contactPair(contactId),
            mediaTypePair(mediaType),
            openPttPair(isOpenPtt),
            emergencyPair(isEmergency)
        ))
    }

    fun logClosePtt(contactId: String?, reason: CloseReason?) {
        logEvent("CLOSE_PTT", listOf(contactPair(contactId), reasonPair(reason)))
    }

    fun logCreateSession(contactId: String?, mediaType: MediaType?, openPTT: Boolean, lockedPtt: Boolean) {
        logEvent("CREATE_SESSION", listOf(
            contactPair(contactId),
            mediaTypePair(mediaType),
            openPttPair(openPTT),
            lockedPttPair(lockedPtt)
        ))
    }

    fun logEmergencyMode(emergencyMode: Boolean, contactId: String?) {
        logEvent("EMERGENCY_MODE", listOf(emergencyModePair(emergencyMode), contactPair(contactId)))
    }

    fun logEndCall(contactId: String?, mediaType: MediaType?, emergencyCall: Boolean) {
        logEvent("END_CALL", listOf(
            contactPair(contactId),
            mediaTypePair(mediaType),
            emergencyPair(emergencyCall)
        ))
    }

    fun logExternalPtt(isPressed: Boolean, lockedPtt: Boolean) {
        logEvent("EXTERNAL_PTT", listOf(pressedPair(isPressed), lockedPttPair(lockedPtt)))
    }

    fun logHangupAll(excludeContactId: String?) {
        logEvent("HANGUP_ALL", listOf(excludeContactPair(excludeContactId)))
    }

    fun logMuteTransmissions(contactId: String?, mute: Boolean) {
        logEvent("MUTE_TRANSMISSIONS", listOf(contactPair(contactId), mutePair(mute)))
    }

    fun logOpenPtt(contactId: String?, mediaType: MediaType?, lockedPtt: Boolean) {
        logEvent("OPEN_PTT", listOf(
            contactPair(contactId),
            mediaTypePair(mediaType),
            lockedPttPair(lockedPtt)
        ))
    }

    /**
     * Both contacts are resolved to labels, while priority is logged as the raw integer.
     */
    fun logPriorityInterrupt(currentContactId: String?, incomingContactId: String?, canInterrupt: Boolean, priority: Int) {
        logEvent("PRIORITY_INTERRUPT", listOf(
            currentContactPair(currentContactId),
            incomingContactPair(incomingContactId),
            canInterruptPair(canInterrupt),
            priorityPair(priority)
        ))
    }

    fun logSetActiveSpeaker(contactId: String?) {
        logEvent("SET_ACTIVE_SPEAKER", listOf(contactPair(contactId)))
    }

    fun logSetReplyContact(contactId: String?) {
        logEvent("SET_REPLY_CONTACT", listOf(contactPair(contactId)))
    }

    fun logSetSelectedContact(contactId: String?) {
        logEvent("SET_SELECTED_CONTACT", listOf(contactPair(contactId)))
    }

    // Handling SIP events
    @Subscribe
    fun onEvent(event: ActiveSpeakerEvent) {
        // When the event has no notification, both Speaker Name and Media Type print as N/A, but
        // the line is still written.
        logEvent("ACTIVE_SPEAKER", listOf(
            callIdPair(event.callId),
            speakerNamePair(event),
            mediaTypePair(event.notification?.mediaType)
        ))
    }

    @Subscribe
    fun onEvent(event: CallMembersEvent) {
        logEvent("CALL_MEMBERS", listOf(countPair(event.count)))
    }

    @Subscribe
    fun onEvent(event: CallStateEvent) {
        // If event.call is null, every call-derived field prints N/A: Contact through
        // contactLabel's null branch and the others through formatPair's null branch. State and
        // Reason still come from the event itself.
        logEvent("CALL_STATE", listOf(
            callIdPair(event.call?.callId),
            contactPair(event.call?.remoteID),
            statePair(event.state),
            reasonPair(event.reason),
            mediaTypePair(event.call?.mediaType),
            outgoingPair(event)
        ))
    }

    @Subscribe
    fun onEvent(event: ConnectionEvent) {
        logEvent("CONNECTION", listOf(statePair(event.state)))
    }

    @Subscribe
    fun onEvent(event: DtmfEvent) {
        logEvent("DTMF", listOf(callIdPair(event.callId), dtmfPair(event)))
    }

    @Subscribe
    fun onEvent(event: IncomingCallEvent) {
        // Here a missing call logs Conference and Emergency as false rather than N/A, because the
        // Boolean helpers need a non-null value.
        logEvent("INCOMING_CALL", listOf(
            callIdPair(event.call?.callId),
            contactPair(event.call?.remoteID),
            displayNamePair(event),
            mediaTypePair(event.call?.mediaType),
            conferencePair(event.call?.isConference ?: false),
            emergencyPair(event.call?.isEmergency ?: false)
        ))
    }

    @Subscribe
    fun onEvent(event: MediaStateEvent) {
        logEvent("MEDIA_STATE", listOf(
            callIdPair(event.call?.callId),
            contactPair(event.call?.remoteID),
            mediaStatePair(event.mediaState),
            mediaTypePair(event.call?.mediaType)
        ))
    }

    @Subscribe
    fun onEvent(event: PttEvent) {
        logEvent("PTT_STATE", listOf(
            contactPair(event.contactId),
            statePair(event.state),
            reasonPair(event.reason),
            mediaTypePair(event.mediaType),
            emergencyPair(event.emergency)
        ))
    }

    @Subscribe
    fun onEvent(event: TransmissionEvent) {
        // Contact is resolved through contactsService, but Active Speaker is logged as the raw
        // string the event carries.
        logEvent("TRANSMISSION", listOf(
            callIdPair(event.call?.callId),
            contactPair(event.call?.remoteID),
            incomingPair(event.isIncoming),
            transmissionTypePair(event.transmissionType),
            activeSpeakerPair(event.activeSpeaker),
            priorityPair(event.priority)
        ))
    }

    private fun acceptedPair(accepted: Boolean) =
        "Accepted" to accepted

    private fun activeSpeakerPair(activeSpeaker: String?) =
        "Active Speaker" to activeSpeaker

    private fun activePair(isActive: Boolean) =
        "Active" to isActive

    private fun callIdPair(callId: String?) =
        "Call ID" to callId

    private fun canInterruptPair(canInterrupt: Boolean) =
        "Can Interrupt" to canInterrupt

    private fun conferencePair(isConference: Boolean) =
        "Conference" to isConference

    /**
     * Each use performs a contacts lookup, so every logged line with a non-empty contact id
     * queries contactsService once per contact field.
     */
    private fun contactPair(contactId: String?) =
        "Contact" to contactLabel(contactId)

    private fun countPair(count: Int) =
        "Count" to count

    private fun currentContactPair(currentContactId: String?) =
        "Current Contact" to contactLabel(currentContactId)

    private fun displayNamePair(event: IncomingCallEvent) =
            "Display Name" to event.call?.remoteDisplayName

    private fun dtmfPair(event: DtmfEvent) =
            "DTMF" to event.dtmf

    private fun earlyPttPair(isEarlyPtt: Boolean) =
            "Early PTT" to isEarlyPtt

    private fun emergencyModePair(isEmergency: Boolean) =
            "Emergency Mode" to isEmergency

    private fun emergencyPair(isEmergency: Boolean) =
            "Emergency" to isEmergency

    private fun excludeContactPair(excludeContactId: String?) =
            "Exclude Contact" to contactLabel(excludeContactId)

    /**
     * Pads the name to at least 25 characters and left-aligns it so the separators line up. For
     * example, CALL_MEMBERS with count 3 gives "CALL_MEMBERS" plus 13 spaces, then " | Count = 3".
     * An empty pair list leaves nothing after the separator.
     */
    private fun formatEvent(eventName: String, pairs: List<Pair<String, Any?>>) =
        String.format("%-25s | %s",
            eventName,
            pairs.joinToString(", ") { formatPair(it) })

    /**
     * A null value prints as "N/A"; any other value uses toString, so enums print their names and
     * Booleans print true or false.
     */
    private fun formatPair(pair: Pair<String, Any?>) =
            pair.first + " = " + (pair.second ?: "N/A").toString()

    private fun incomingContactPair(incomingContactId: String?) =
            "Incoming Contact" to contactLabel(incomingContactId)

    private fun incomingPair(incoming: Boolean) =
            "Incoming" to incoming

    private fun initialPttAcceptedPair(isInitialPttAccepted: Boolean) =
            "Initial PTT Accepted" to isInitialPttAccepted

    private fun lockedPttPair(isLockedPtt: Boolean) =
            "Locked PTT" to isLockedPtt

    private fun lockPttPair(lockPtt: Boolean) =
            "Lock PTT" to lockPtt

    /**
     * This is the only place output is written; changing the logger or the level here affects
     * every event.
     */
    private fun logEvent(eventName: String, pairs: List<Pair<String, Any?>>) {
        Logger.logInfo(logger, formatEvent(eventName, pairs))
    }

    private fun mediaStatePair(mediaState: MediaState) =
            "Media State" to mediaState

    private fun mediaTypePair(mediaType: MediaType?) =
            "Media Type" to mediaType

    private fun mutePair(mute: Boolean) =
            "Mute" to mute

    /**
     * Yields null when the event has no call, which formatPair then prints as N/A.
     */
    private fun outgoingPair(event: CallStateEvent) =
            "Outgoing" to event.call?.isOutGoing

    private fun openPttPair(isOpenPtt: Boolean) =
            "Open PTT" to isOpenPtt

    private fun pressedPair(isPressed: Boolean) =
            "Pressed" to isPressed

    private fun priorityPair(priority: Int) =
            "Priority" to priority

    private fun pttMessagePair(pttMessage: PttMessage?) =
            "PTT Message" to pttMessage

    /**
     * Typed Any? so it can carry both CloseReason values from the handler calls and whatever
     * reason type the bus events hold.
     */
    private fun reasonPair(reason: Any?) =
            "Reason" to reason

    private fun recordingTypePair(recordingType: Int) =
            "Recording Type" to recordingType

    private fun resultPair(result: Boolean) =
            "Result" to result

    /**
     * The explicit return type keeps the pair's value typed as Any?, matching the list element
     * type that logEvent expects.
     */
    private fun speakerNamePair(event: ActiveSpeakerEvent): Pair<String, Any?> =
        "Speaker Name" to event.notification?.displayName

    /**
     * Typed Any? because connection, call and PTT events each supply their own state type.
     */
    private fun statePair(state: Any?) =
            "State" to state

    private fun statusCodePair(statusCode: Int) =
            "Status Code" to statusCode

    private fun transmissionTypePair(transmissionType: TransmissionType) =
            "Transmission Type" to transmissionType

    private fun videoModePair(isVideoMode: Boolean) =
            "Video Mode" to isVideoMode

    /**
     * A null or empty id returns "N/A" without any lookup. Otherwise the id is looked up, and a
     * missing contact or a missing display name both become "Unknown". For example, id "42" with
     * no match gives "Unknown [ID: 42]", and a contact named Alpha gives "Alpha [ID: 42]".
     */
    private fun contactLabel(contactId: String?) : String {
        return if (contactId.isNullOrEmpty()) {
            "N/A"
        } else {
            val contact = contactsService.getContact(contactId)
            (contact?.displayName ?: "Unknown") + " [ID: $contactId]"
        }
    }
}
