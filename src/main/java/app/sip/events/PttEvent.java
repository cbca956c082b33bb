package app.sip.events;

import com.pelberen.sdk.models.PttState;
import com.pelberen.sdk.models.sip.CallStateReason;
import com.pelberen.sdk.models.sip.MediaType;

/**
 * The PTT state of a call's contact, posted on the SIP bus by the call handlers.
 */
public class PttEvent {
    public final String contactId;
    public final PttState state;
    public final boolean emergency;
    public final MediaType mediaType;
    /** Why the call dropped when the state comes from a dropped call; else null. */
    public final CallStateReason reason;
    public final boolean recorded;
    /** The contact's address, as the call log records it: the same value as contactId. */
    public final String address;

    public PttEvent(String contactId, PttState state, boolean emergency, MediaType mediaType, CallStateReason reason, boolean recorded) {
        this.contactId = contactId;
        this.state = state;
        this.emergency = emergency;
        this.mediaType = mediaType;
        this.reason = reason;
        this.recorded = recorded;
        this.address = contactId;
    }

    public String getContactId() {
        return contactId;
    }

    public PttState getState() {
        return state;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public CallStateReason getReason() {
        return reason;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "PttEvent{" + "contactId=" + contactId + ", " + "state=" + state + ", " + "emergency=" + emergency + ", " + "mediaType=" + mediaType + ", " + "reason=" + reason + ", " + "recorded=" + recorded + "}";
    }
}
