package com.pelberen.sdk.models;

/**
 * GPS state as published in presence; toString() writes the name and fromString reads it back.
 */
public enum GpsStatus {
    Unknown,
    on,
    off,
    noSignal,
    denied;

    public static GpsStatus fromString(String value) {
        if (value == null)
            return Unknown;
        for (GpsStatus item : GpsStatus.values()) {
            if (item.name().equalsIgnoreCase(value))
                return item;
        }
        return Unknown;
    }
}
