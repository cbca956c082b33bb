/*
 * Maps contact permissions between enum constants, wire strings and integer codes. Both lookups
 * fall back to none instead of returning null when nothing matches.
 */
package com.pelberen.sdk.models.contacts;

public enum Permission {
    none("none", -1),
    bot("Bot", 6),
    satelliteOneWay("satelliteOneWay", 7),
    satelliteTwoWay("satelliteTwoWay", 8),
    satellite("Satellite", 9),
    dispatcher("Dispatcher", 10),
    panicButton("PanicButton", 11);

    private int intValue;
    public int get() { return this.intValue; }

    private String stringValue;
    Permission(String stringValue, int intValue) {
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    public static Permission fromValue(int value) {
        for (Permission item : Permission.values()) {
            if (item.intValue == value) {
                return item;
            }
        }
        return none;
    }

    /**
     * Matching is case-sensitive: "Bot" finds bot but "bot" returns none. Null also returns none,
     * because equals(null) is false.
     */
    public static Permission fromValue(String text) {
        for (Permission item : Permission.values()) {
            if (item.stringValue.equals(text)) {
                return item;
            }
        }
        return none;
    }

    /**
     * Returns the capitalized wire string, so fromValue(p.toString()) returns p.
     */
    public String toString() { return this.stringValue; }

}
