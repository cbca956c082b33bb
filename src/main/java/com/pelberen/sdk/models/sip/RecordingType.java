package com.pelberen.sdk.models.sip;

/**
 * Bit flags of the recording request sent with a call; combine them with get().
 */
public enum RecordingType {
    None(0),
    Record(1),
    Playback(2);

    private final int value;

    RecordingType(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static RecordingType fromValue(int value) {
        for (RecordingType item : RecordingType.values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }
}
