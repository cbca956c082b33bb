package com.pelberen.sdk.models.sip;

/**
 * Why a PTT session or call is closed.
 */
public enum CloseReason {
    Normal,
    Busy,
    Interrupted,
    Idle,
    Unavailable,
    Temporarily_Unavailable,
    Declined_call_rejected,
    Finish_Because_Max_Time
}
