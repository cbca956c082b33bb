package com.pelberen.sdk.models.chat;

/**
 * Delivery state of a chat message; the int value is stored in the database, and toString() gives that value so that it can be bound in SQL.
 */
public enum ChatConversationMessageState {
    Created(0),
    InProgress(1),
    Sending(2),
    WaitingForDelivery(3),
    Completed(4),
    Received(5),
    Displayed(6),
    Failed(7);

    private final int value;

    ChatConversationMessageState(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static ChatConversationMessageState fromValue(int value) {
        for (ChatConversationMessageState item : ChatConversationMessageState.values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
