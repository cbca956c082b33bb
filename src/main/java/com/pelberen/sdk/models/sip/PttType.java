package com.pelberen.sdk.models.sip;

/**
 * How PTT floor messages are carried in a call: SIP INFO requests or DTMF digits.
 */
public enum PttType {
    SIP_INFO(0),
    DTMF(1);

    private final int value;

    PttType(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public static PttType fromValue(int value) {
        for (PttType item : PttType.values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }
}
