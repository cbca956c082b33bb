package app.sip.events;

import com.pelberen.sdk.models.ActiveSpeakerNotification;

/**
 * Who speaks in a conference call; an empty notification clears the speaker.
 */
public class ActiveSpeakerEvent {
    public final String callId;
    public final ActiveSpeakerNotification notification;

    public ActiveSpeakerEvent(String callId, ActiveSpeakerNotification notification) {
        this.callId = callId;
        this.notification = notification;
    }

    public String getCallId() {
        return callId;
    }

    public ActiveSpeakerNotification getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "ActiveSpeakerEvent{" + "callId=" + callId + ", " + "notification=" + notification + "}";
    }
}
