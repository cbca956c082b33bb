/*
 * Holds the mutable state of a single SIP call: its identifier, call, media and PTT states, the
 * remote party, timing and a set of flags. Plain accessors read and write each field. The defaults
 * give a new Call empty strings, None or Audio states, and a start time equal to its creation. The
 * comparison methods match two calls by call ID, by remote ID or by contact, and they return false
 * rather than match when either side lacks the value being compared. logCall writes a subset of
 * the fields to the debug log.
 */
package com.pelberen.sdk.models.sip;

import android.text.TextUtils;

import com.pelberen.sdk.models.PttState;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Call {
    /**
     * This logger goes to the SDK's logging wrapper, both in logCall and in the catch blocks that
     * swallow comparison or logging errors.
     */
    private static final Logger logger = LoggerFactory.getLogger("Call");
    /**
     * Starts empty, so both sameCallId overloads return false until setCallId stores a non-empty
     * ID.
     */
    private String callId = "";
    private CallState callState = CallState.None;
    private boolean isEmergency;
    private MediaType mediaType = MediaType.Audio;
    private MediaState mediaState = MediaState.Audio;
    private PttState pttState = PttState.None;
    private String remoteDisplayName = "";
    /**
     * Starts as an empty string, so sameCallRemoteID can call isEmpty on a fresh Call and return
     * false.
     */
    private String remoteID = "";
    /**
     * Has no default and starts null; getIsSameContact treats null the same as empty and returns
     * false.
     */
    private String remoteContact;
    /**
     * Defaults to the moment the object is created; setStartTime replaces the reference.
     */
    private Date startTime = new Date();
    private boolean isConference = false;
    private long duration = 0;
    private boolean isOutGoing = false;
    private boolean isAutoCall = false;
    private boolean isMute;
    private String reason;
    /**
     * Created eagerly and never reassigned, so getHeaderExtensions returns this call's own live
     * map.
     */
    private CallExtensionsMap headerExtensions = new CallExtensionsMap();
    private ClientVersion clientVersion;
    private boolean supportTelephoneEvent;
    private boolean isMultiSpeakerConferenceCall;
    private boolean isRecorded;

    public String getCallId() {
        return callId;
    }

    public CallState getCallState() {
        return callState;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public long getDuration() {
        return duration;
    }

    public CallExtensionsMap getHeaderExtensions() {
        return headerExtensions;
    }

    /**
     * Both calls need a non-empty remoteContact and a non-empty remoteID, even though only one of
     * them is compared per side. For example, a conference call with remoteContact "x" matches a
     * plain call with remoteID "x". Any exception is logged and yields false.
     */
    public boolean getIsSameContact(Call secondCall) {
        try {
            if (secondCall == null || TextUtils.isEmpty(secondCall.remoteContact) || TextUtils.isEmpty(secondCall.remoteID))
                return false;

            if (TextUtils.isEmpty(this.remoteContact) || TextUtils.isEmpty(this.remoteID))
                return false;

            // Each side picks its key on its own terms: a conference uses remoteContact and any
            // other call uses remoteID.
            String firstContact = this.isConference ? this.remoteContact : this.remoteID;
            String secondContact = secondCall.isConference ? secondCall.remoteContact : secondCall.remoteID;

            // Case-sensitive, unlike the sameCallId and sameCallRemoteID checks.
            return firstContact.equals(secondContact);
        } catch (Exception e) {
            com.pelberen.sdk.common.logging.Logger.logError(logger, "getIsSameContact error: " + e.getMessage());
        }
        return false;
    }

    public MediaState getMediaState() {
        return mediaState;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public PttState getPttState() {
        return pttState;
    }

    public String getReason() {
        return reason;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public String getRemoteDisplayName() {
        return remoteDisplayName;
    }

    public String getRemoteID() {
        return remoteID;
    }

    public Date getStartTime() {
        return startTime;
    }

    public boolean getSupportTelephoneEvent() {
        return supportTelephoneEvent;
    }

    public boolean isAutoCall() {
        return isAutoCall;
    }

    public boolean isConference() {
        return isConference;
    }

    public boolean isEmergency() {
        return isEmergency;
    }

    public boolean isMultiSpeakerConferenceCall() {
        return isMultiSpeakerConferenceCall;
    }

    public boolean isMute() {
        return isMute;
    }

    public boolean isOutGoing() {
        return isOutGoing;
    }

    public boolean isRecorded() {
        return isRecorded;
    }

    /**
     * If any of the four state fields has been set to null, calling name() throws. That exception
     * is caught, and an error is logged instead of the dump. Emergency, contact, start time,
     * reason and the recording flags are not included.
     */
    public void logCall() {
        try {
            String text = ">>Call data:\n";
            text += "callId: " + this.callId + "\n";
            text += "callState: " + this.callState.name() + "\n";
            text += "mediaType: " + this.mediaType.name() + "\n";
            text += "mediaState: " + this.mediaState.name() + "\n";
            text += "pttState: " + this.pttState.name() + "\n";
            text += "remoteDisplayName: " + this.remoteDisplayName + "\n";
            text += "remoteID: " + this.remoteID + "\n";
            text += "isConference: " + this.isConference + "\n";
            text += "isOutGoing: " + this.isOutGoing + "\n";
            text += "isAutoCall: " + this.isAutoCall + "\n";
            text += "isMute: " + this.isMute + "\n";
            text += "duration: " + this.duration + "\n";

            com.pelberen.sdk.common.logging.Logger.logDebug(logger, text);
        } catch (Exception e) {
            com.pelberen.sdk.common.logging.Logger.logError(logger, "Error when trying to logCall: " + e.getMessage());
        }
    }

    /**
     * An empty or null ID on either side gives false. Otherwise the IDs are compared ignoring
     * case, so "AbC" matches "abc".
     */
    public boolean sameCallId(String callId) {
        if (!(TextUtils.isEmpty(this.callId) || TextUtils.isEmpty(callId))) {
            return this.callId.equalsIgnoreCase(callId);
        }
        return false;
    }

    /**
     * A null call, or an empty ID on either side, gives false before the case-insensitive
     * comparison.
     */
    public boolean sameCallId(Call call) {
        if (!(call == null || TextUtils.isEmpty(this.callId) || TextUtils.isEmpty(call.callId))) {
            return this.callId.equalsIgnoreCase(call.callId);
        }
        return false;
    }

    /**
     * The short-circuit order returns false for a null argument before call.remoteID is read. Only
     * non-empty IDs are compared, and case is ignored.
     */
    public boolean sameCallRemoteID(Call call) {
        return !this.remoteID.isEmpty()
                && call != null
                && call.remoteID != null
                && !call.remoteID.isEmpty()
                && this.remoteID.equalsIgnoreCase(call.remoteID);
    }

    public void setAutoCall(boolean autoCall) {
        this.isAutoCall = autoCall;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    public void setClientVersion(ClientVersion clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setConference(boolean conference) {
        this.isConference = conference;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setIsEmergency(boolean isEmergency) {
        this.isEmergency = isEmergency;
    }

    public void setIsRecorded(boolean isRecorded) {
        this.isRecorded = isRecorded;
    }

    public void setMediaState(MediaState mediaState) {
        this.mediaState = mediaState;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setMultiSpeakerConferenceCall(boolean multiSpeakerConferenceCall) {
        isMultiSpeakerConferenceCall = multiSpeakerConferenceCall;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    public void setOutGoing(boolean outGoing) {
        this.isOutGoing = outGoing;
    }

    public void setPttState(PttState pttState) {
        this.pttState = pttState;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        this.remoteDisplayName = remoteDisplayName;
    }

    public void setRemoteID(String remoteID) {
        this.remoteID = remoteID;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setSupportTelephoneEvent(boolean support) {
        this.supportTelephoneEvent = support;
    }
}
