package com.pelberen.sdk.models.userProfile;

/**
 * How much of the settings screen the user may open; the server sends the int value. An unknown value gives AllSettings.
 */
public enum SettingAccess {
    NoSettings(0),
    LimitedSettings(1),
    AllSettings(2);

    private final int value;

    SettingAccess(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static SettingAccess fromValue(int value) {
        for (SettingAccess item : SettingAccess.values()) {
            if (item.value == value)
                return item;
        }
        return AllSettings;
    }
}
