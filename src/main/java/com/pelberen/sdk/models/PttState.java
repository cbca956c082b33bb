package com.pelberen.sdk.models;

/**
 * PTT floor state of a call.
 */
public enum PttState {
    None,
    Idle,
    Pending,
    Active,
    Busy,
    Locked,
    Interrupted,
    Error;

    public static boolean isActiveOrPending(PttState state) {
        return state == Active || state == Pending;
    }
}
