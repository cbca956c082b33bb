package com.pelberen.sdk.models.sip;

/**
 * SIP stack implementation the SDK uses.
 */
public enum SipStack {
    PjSip
}
