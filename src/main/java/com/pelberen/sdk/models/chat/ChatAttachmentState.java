package com.pelberen.sdk.models.chat;

/**
 * Transfer state of a chat attachment; the int value is stored in the database.
 */
public enum ChatAttachmentState {
    Created(0),
    UploadInProgress(1),
    DownloadInProgress(2),
    Completed(3),
    Failed(4);

    private final int value;

    ChatAttachmentState(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static ChatAttachmentState fromValue(int value) {
        for (ChatAttachmentState item : ChatAttachmentState.values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }
}
