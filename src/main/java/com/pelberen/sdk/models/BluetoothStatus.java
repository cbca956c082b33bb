package com.pelberen.sdk.models;

/**
 * Bluetooth state as published in presence; toString() writes the name and fromString reads it back.
 */
public enum BluetoothStatus {
    Unknown,
    Off,
    On,
    Connected;

    public static BluetoothStatus fromString(String value) {
        if (value == null)
            return Unknown;
        for (BluetoothStatus item : BluetoothStatus.values()) {
            if (item.name().equalsIgnoreCase(value))
                return item;
        }
        return Unknown;
    }
}
