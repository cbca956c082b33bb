package com.pelberen.sdk.models.sip;

/**
 * SIP transport; the int value comes from the server registration data.
 */
public enum TransportType {
    UDP(0),
    TCP(1),
    TLS(2),
    SSL(3);

    private final int value;

    TransportType(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static TransportType fromValue(int value) {
        for (TransportType item : TransportType.values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }
}
