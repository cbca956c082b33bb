package com.pelberen.sdk.models;

/**
 * Which volume key, if any, works as the PTT button; synced by constant name and kept as the int value.
 */
public enum PttFromVolume {
    none(0),
    volumeUp(1),
    volumeDown(2);

    private final int value;

    PttFromVolume(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static PttFromVolume fromValue(int value) {
        for (PttFromVolume item : PttFromVolume.values()) {
            if (item.value == value)
                return item;
        }
        return none;
    }
}
