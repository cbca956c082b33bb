package com.zoho.livechat.android;

/**
 * A custom action that a bot's card asks the app to run: the card element and button it comes from, and the name
 * the app registered the action under.
 */
public class ClientActionRequest {
    public final String id;
    public final String elementId;
    public final String name;
    public final String label;
    public final String clientActionName;

    public ClientActionRequest(String elementId, String name, String label, String clientActionName) {
        this.elementId = elementId;
        this.id = elementId;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
    }
}
