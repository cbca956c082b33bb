package com.pelberen.sdk.models.sip;

/**
 * Life cycle of a SIP call as the adapter reports it.
 */
public enum CallState {
    None,
    Incoming,
    Inviting,
    Connecting,
    Connected,
    ReInvite,
    Redirected,
    Dropping,
    Disconnected,
    NetworkError
}
