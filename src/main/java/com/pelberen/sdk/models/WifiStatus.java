package com.pelberen.sdk.models;

/**
 * Wi-Fi state as published in presence; toString() writes the name and fromString reads it back.
 */
public enum WifiStatus {
    Unknown,
    Off,
    On,
    Connected;

    public static WifiStatus fromString(String value) {
        if (value == null)
            return Unknown;
        for (WifiStatus item : WifiStatus.values()) {
            if (item.name().equalsIgnoreCase(value))
                return item;
        }
        return Unknown;
    }
}
