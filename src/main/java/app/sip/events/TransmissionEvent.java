package app.sip.events;

import com.pelberen.sdk.models.TransmissionType;
import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.MediaType;

/**
 * A transmission started or stopped on a call.
 */
public class TransmissionEvent {
    public final Call call;
    public final String activeSpeakerId;
    public final String activeSpeakerName;
    public final int priority;
    public final boolean incoming;
    public final TransmissionType transmissionType;
    public final boolean firstActivityInSession;
    public final boolean currentSessionMute;
    /** The media of the transmission that stopped; null while one is active. */
    public final MediaType stoppedMediaType;

    public TransmissionEvent(Call call, String activeSpeakerId, String activeSpeakerName, int priority, boolean incoming, TransmissionType transmissionType, boolean firstActivityInSession, boolean currentSessionMute, MediaType stoppedMediaType) {
        this.call = call;
        this.activeSpeakerId = activeSpeakerId;
        this.activeSpeakerName = activeSpeakerName;
        this.priority = priority;
        this.incoming = incoming;
        this.transmissionType = transmissionType;
        this.firstActivityInSession = firstActivityInSession;
        this.currentSessionMute = currentSessionMute;
        this.stoppedMediaType = stoppedMediaType;
    }

    public Call getCall() {
        return call;
    }

    public String getActiveSpeakerId() {
        return activeSpeakerId;
    }

    public String getActiveSpeakerName() {
        return activeSpeakerName;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public TransmissionType getTransmissionType() {
        return transmissionType;
    }

    public boolean isFirstActivityInSession() {
        return firstActivityInSession;
    }

    public boolean isCurrentSessionMute() {
        return currentSessionMute;
    }

    public MediaType getStoppedMediaType() {
        return stoppedMediaType;
    }

    /** The normalized id of the speaker. */
    public String getActiveSpeaker() {
        return activeSpeakerId;
    }

    @Override
    public String toString() {
        return "TransmissionEvent{" + "call=" + call + ", " + "activeSpeakerId=" + activeSpeakerId + ", " + "activeSpeakerName=" + activeSpeakerName + ", " + "priority=" + priority + ", " + "incoming=" + incoming + ", " + "transmissionType=" + transmissionType + ", " + "firstActivityInSession=" + firstActivityInSession + ", " + "currentSessionMute=" + currentSessionMute + ", " + "stoppedMediaType=" + stoppedMediaType + "}";
    }
}
