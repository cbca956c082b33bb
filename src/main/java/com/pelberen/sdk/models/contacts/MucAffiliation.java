package com.pelberen.sdk.models.contacts;

/**
 * A member's affiliation in a multi-user chat room (XEP-0045), stored by constant name.
 */
public enum MucAffiliation {
    owner,
    admin,
    member,
    outcast,
    none;

    /**
     * Case-insensitive; null or an unknown name gives null.
     */
    public static MucAffiliation fromString(String value) {
        if (value == null)
            return null;
        for (MucAffiliation item : MucAffiliation.values()) {
            if (item.name().equalsIgnoreCase(value))
                return item;
        }
        return null;
    }
}
