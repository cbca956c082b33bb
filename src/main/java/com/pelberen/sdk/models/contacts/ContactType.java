package com.pelberen.sdk.models.contacts;

/**
 * Kind of a contact; the int value is stored in the contacts database. An unknown value gives none.
 */
public enum ContactType {
    none(0),
    user(1),
    preArranged(2),
    camera(3),
    task(4);

    private final int value;

    ContactType(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static ContactType fromValue(int value) {
        for (ContactType item : ContactType.values()) {
            if (item.value == value)
                return item;
        }
        return none;
    }
}
