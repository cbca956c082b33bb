package com.pelberen.sdk.models;

/**
 * Which notifications are shown; synced by constant name and kept as the int value.
 */
public enum NotificationsType {
    NONE(0),
    EMERGENCY_ONLY(1),
    ALL(2);

    private final int value;

    NotificationsType(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static NotificationsType fromValue(int value) {
        for (NotificationsType item : NotificationsType.values()) {
            if (item.value == value)
                return item;
        }
        return ALL;
    }
}
