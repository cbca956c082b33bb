package com.pelberen.sdk.models.userProfile;

/**
 * Cellular state as published in presence; toString() writes the name and fromString reads it back.
 */
public enum CellularStatus {
    Unknown,
    Off,
    On,
    Connected;

    public static CellularStatus fromString(String value) {
        if (value == null)
            return Unknown;
        for (CellularStatus item : CellularStatus.values()) {
            if (item.name().equalsIgnoreCase(value))
                return item;
        }
        return Unknown;
    }
}
