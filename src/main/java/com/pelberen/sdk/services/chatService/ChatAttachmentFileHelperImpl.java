package com.pelberen.sdk.services.chatService;

import android.content.Context;

import app.core2.PermissionManager2;

public final class ChatAttachmentFileHelperImpl extends ChatAttachmentFileHelper {

    private Context context2;
    private Object owner;

    /**
     * Fills the base class fields. `context` must be set here, because every path method reads it.
     */
    private void initialize() {
        storage = PermissionManager2.getInstance(context2);
        context = context2;
    }

    private ChatAttachmentFileHelperImpl(Context context2, Object owner) {
        this.context2 = context2;
        this.owner = owner;
        initialize();
    }

    public static ChatAttachmentFileHelperImpl create(Context context2, Object owner) {
        return new ChatAttachmentFileHelperImpl(context2, owner);
    }
}
