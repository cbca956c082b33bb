package com.zoho.livechat.android;

/**
 * The state of a custom action started from a bot's card: which message, element and button started it, whether
 * it is still running, its outcome ("success" or "failure") with the app's message, when it started, and the
 * countdown that waits for the app's answer.
 */
public class ActionState {
    public final String messageId;
    public final String elementId;
    public final String name;
    public final String label;
    public final String clientActionName;
    public boolean isRunning;
    public String status;
    public String statusMessage;
    public long timestamp;
    public Object timer;
    public final String key;

    public ActionState(String messageId, String elementId, String name, String label, String clientActionName,
                       boolean isRunning, String status, String statusMessage, long timestamp, Object timer) {
        this.messageId = messageId;
        this.elementId = elementId;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
        this.isRunning = isRunning;
        this.status = status;
        this.statusMessage = statusMessage;
        this.timestamp = timestamp;
        this.timer = timer;
        this.key = messageId + "_" + (elementId != null ? elementId : "") + "_" + name;
    }
}
