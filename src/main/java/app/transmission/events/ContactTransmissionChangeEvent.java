package app.transmission.events;

import com.pelberen.sdk.models.TransmissionType;

/**
 * A contact's transmission started, changed or stopped.
 */
public class ContactTransmissionChangeEvent {
    public final String contactId;
    /** The speaker's id; null in a multi-speaker conference. */
    public final String activeContactId;
    public final String activeContactDisplayName;
    public final boolean incoming;
    public final TransmissionType transmissionType;
    public final boolean currentTransmissionMuted;
    public final boolean fromMultiSpeakerConference;
    public final boolean recorded;

    public ContactTransmissionChangeEvent(String contactId, String activeContactId, String activeContactDisplayName, boolean incoming, TransmissionType transmissionType, boolean currentTransmissionMuted, boolean fromMultiSpeakerConference, boolean recorded) {
        this.contactId = contactId;
        this.activeContactId = activeContactId;
        this.activeContactDisplayName = activeContactDisplayName;
        this.incoming = incoming;
        this.transmissionType = transmissionType;
        this.currentTransmissionMuted = currentTransmissionMuted;
        this.fromMultiSpeakerConference = fromMultiSpeakerConference;
        this.recorded = recorded;
    }

    public String getContactId() {
        return contactId;
    }

    public String getActiveContactId() {
        return activeContactId;
    }

    public String getActiveContactDisplayName() {
        return activeContactDisplayName;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public TransmissionType getTransmissionType() {
        return transmissionType;
    }

    public boolean isCurrentTransmissionMuted() {
        return currentTransmissionMuted;
    }

    public boolean isFromMultiSpeakerConference() {
        return fromMultiSpeakerConference;
    }

    public boolean isRecorded() {
        return recorded;
    }

    /** Whether the contact transmits to this user. */
    public boolean isTransmitting() {
        return incoming;
    }

    public boolean isMuted() {
        return currentTransmissionMuted;
    }

    @Override
    public String toString() {
        return "ContactTransmissionChangeEvent{" + "contactId=" + contactId + ", " + "activeContactId=" + activeContactId + ", " + "activeContactDisplayName=" + activeContactDisplayName + ", " + "incoming=" + incoming + ", " + "transmissionType=" + transmissionType + ", " + "currentTransmissionMuted=" + currentTransmissionMuted + ", " + "fromMultiSpeakerConference=" + fromMultiSpeakerConference + ", " + "recorded=" + recorded + "}";
    }
}
