/*
 * Enumerates why a call ended or changed state, each reason tied to an integer code. Several codes
 * carry the numbers of SIP response statuses with matching names, such as 486 for Busy_Here.
 */
package com.pelberen.sdk.models.sip;

public enum  CallStateReason {
    None(0),
    KeepAlive_Timeout(1),
    Unavailable(404),
    TimeOut(408),
    UserNotFound(477),
    Temporarily_Unavailable(480),
    Busy_Here(486),
    Idle(501),
    Busy(600),
    Declined(603),
    Silent(607),
    DeclinedCallRejected(602),
    PTTOnSilentMode(614),
    // call finished because it exceeded the max time
    Finish_Because_Max_Time(613);

    private int value;

    CallStateReason(int value) {
        this.value = value;
    }

    /**
     * A linear search over all constants. An unknown code such as 999 maps to None, the same as
     * code 0.
     */
    public static CallStateReason fromValue(int _value) {
        for (CallStateReason s_in : CallStateReason.values()) {
            if (s_in.value == _value)
                return s_in;
        }
        return CallStateReason.None;
    }

    /**
     * Returns the numeric code that fromValue looks up.
     */
    public int get() {
        return value;
    }

    @Override
    public String toString() {
        return this.name();
    }
}
