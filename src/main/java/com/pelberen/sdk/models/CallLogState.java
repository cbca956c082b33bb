package com.pelberen.sdk.models;

/**
 * State of a call log row; the int value is stored in the database.
 */
public enum CallLogState {
    Idle_Outgoing(0),
    Outgoing(1),
    Incoming(2),
    Busy_Outgoing(3),
    Busy_Incoming(4),
    Error(5),
    Chat_Error(6);

    private final int value;

    CallLogState(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static CallLogState fromValue(int value) {
        for (CallLogState item : CallLogState.values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }
}
