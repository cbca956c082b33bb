/*
 * Lists registration lifecycle states, each paired with an integer code.
 */
package com.pelberen.sdk.models.sip;

public enum RegisterState {

    Initialized(-1),
    Idle(0),
    Registering(1),
    Registered(2),
    NotRegistered(3),
    Authenticating(4),
    Unregistering(5),
    Terminated(8),
    Forbidden(9),
    Unauthorized(10);

    private int intValue;

    RegisterState(int i) {
        intValue = i;
    }

    /**
     * Unlike the other lookups in this package, an unmatched code such as 6 or 7 returns null, so
     * callers must check for null.
     */
    public static RegisterState fromValue(int _value) {
        for (RegisterState s : RegisterState.values()) {
            if (s.intValue == _value)
                return s;
        }
        return null;
    }

    @Override
    public String toString() {
        return this.name();
    }
}
