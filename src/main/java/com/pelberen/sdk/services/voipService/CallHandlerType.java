package com.pelberen.sdk.services.voipService;

/**
 * Which call handler serves a call: one-to-one calls or pre-arranged group calls.
 */
public enum CallHandlerType {
    REGULAR,
    PRE_ARRANGED
}
