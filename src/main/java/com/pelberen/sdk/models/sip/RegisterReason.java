package com.pelberen.sdk.models.sip;

/**
 * Extra reason given with a registration state change.
 */
public enum RegisterReason {
    None,
    BadGateway
}
