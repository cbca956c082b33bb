package com.pelberen.sdk.models;

/**
 * Where call audio is routed. The int value is what the settings store keeps.
 */
public enum AudioSource {
    SPEAKER(0),
    EARPIECE(1),
    HEADPHONES(2),
    BLUETOOTH(3),
    VOICE_RECOGNITION(4);

    private final int value;

    AudioSource(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    /**
     * An unknown value gives null.
     */
    public static AudioSource fromValue(int value) {
        for (AudioSource item : AudioSource.values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }
}
