package com.pelberen.sdk.models.interactionData;

import com.pelberen.sdk.models.chat.ChatAttachment;

/**
 * An interaction held back while offline, sent again once connected.
 */
public class InteractToSend {
    private final String data;
    private final String body;
    private final String contactId;
    private final ChatAttachment attachment;

    public InteractToSend(String data, String body, String contactId, ChatAttachment attachment) {
        this.data = data;
        this.body = body;
        this.contactId = contactId;
        this.attachment = attachment;
    }

    public String getData() {
        return data;
    }

    public String getBody() {
        return body;
    }

    public String getContactId() {
        return contactId;
    }

    public ChatAttachment getAttachment() {
        return attachment;
    }
}
