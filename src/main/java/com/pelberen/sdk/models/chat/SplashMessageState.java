package com.pelberen.sdk.models.chat;

/**
 * Whether a splash message was shown or dismissed; the int value is stored in the database.
 */
public enum SplashMessageState {
    none(0),
    shown(1),
    dismissed(2);

    private final int value;

    SplashMessageState(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static SplashMessageState fromValue(int value) {
        for (SplashMessageState item : SplashMessageState.values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }
}
