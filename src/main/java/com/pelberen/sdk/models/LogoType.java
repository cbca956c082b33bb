package com.pelberen.sdk.models;

/**
 * Image format of the organization logo.
 */
public enum LogoType {
    png,
    jpg,
    svg;

    /**
     * Case-insensitive; null or an unknown format gives png.
     */
    public static LogoType fromString(String value) {
        if (value != null) {
            for (LogoType item : LogoType.values()) {
                if (item.name().equalsIgnoreCase(value))
                    return item;
            }
        }
        return png;
    }
}
