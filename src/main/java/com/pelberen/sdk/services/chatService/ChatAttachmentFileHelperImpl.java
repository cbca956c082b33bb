/*
 * Subclass of ChatAttachmentFileHelper that fills the inherited storage and context fields from
 * the given context inside its constructor, so instances returned by create can build paths at
 * once.
 */
package com.pelberen.sdk.services.chatService;

import android.content.Context;

import app.core2.PermissionManager2;

public final class ChatAttachmentFileHelperImpl extends ChatAttachmentFileHelper {

    private Context appContext;
    private Object owner;

    private void initialize() {
        storage = PermissionManager2.getInstance(appContext);
        context = appContext;
    }

    private ChatAttachmentFileHelperImpl(Context context, Object owner) {
        this.appContext = context;
        this.owner = owner;
        initialize();
    }

    public static ChatAttachmentFileHelperImpl create(Context context, Object owner) {
        return new ChatAttachmentFileHelperImpl(context, owner);
    }
}
