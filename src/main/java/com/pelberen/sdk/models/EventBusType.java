package com.pelberen.sdk.models;

/**
 * The event buses the SDK posts on; EventBusRegistry keeps one bus per constant.
 */
public enum EventBusType {
    GENERAL,
    SIP,
    XMPP
}
