package com.pelberen.sdk.models;

/**
 * What a call log row records; the int value is stored in the database.
 */
public enum CallLogAction {
    PTT(0),
    PTV(1),
    Message(2),
    AudioMessage(3),
    VideoMessage(4),
    ImageMessage(5),
    DocumentMessage(6),
    Emergency(7),
    HomeCallLogs(8);

    private final int value;

    CallLogAction(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static CallLogAction fromValue(int value) {
        for (CallLogAction item : CallLogAction.values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }
}
