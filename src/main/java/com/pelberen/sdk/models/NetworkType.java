package com.pelberen.sdk.models;

/**
 * Network kind as published in presence; toString() writes the name and fromString reads it back.
 */
public enum NetworkType {
    Unknown,
    NETWORK_TYPE_NONE,
    NETWORK_TYPE_WIFI,
    MOBILE_NETWORK_TYPE_MOBILE,
    MOBILE_NETWORK_TYPE_4G;

    public static NetworkType fromString(String value) {
        if (value == null)
            return Unknown;
        for (NetworkType item : NetworkType.values()) {
            if (item.name().equalsIgnoreCase(value))
                return item;
        }
        return Unknown;
    }
}
