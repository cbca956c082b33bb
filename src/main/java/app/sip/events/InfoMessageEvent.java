package app.sip.events;

/**
 * A SIP INFO message received on a call.
 */
public class InfoMessageEvent {
    public final String callId;
    /** The message's CSeq, which identifies it. */
    public final String handle;
    public final String contentType;
    public final String body;

    public InfoMessageEvent(String callId, String handle, String contentType, String body) {
        this.callId = callId;
        this.handle = handle;
        this.contentType = contentType;
        this.body = body;
    }

    public String getCallId() {
        return callId;
    }

    public String getHandle() {
        return handle;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "InfoMessageEvent{" + "callId=" + callId + ", " + "handle=" + handle + ", " + "contentType=" + contentType + ", " + "body=" + body + "}";
    }
}
