package com.pelberen.sdk.models.userProfile;

/**
 * What a device dial knob does; the organization profile names the constant and keeps its get() value.
 */
public enum DialKnobsBehaviour {
    NONE(0),
    CHANNEL(1),
    VOLUME(2);

    private final int value;

    DialKnobsBehaviour(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static DialKnobsBehaviour fromValue(int value) {
        for (DialKnobsBehaviour item : DialKnobsBehaviour.values()) {
            if (item.value == value)
                return item;
        }
        return NONE;
    }
}
