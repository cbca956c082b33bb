package com.pelberen.sdk.models;

/**
 * Overall connection state of the SDK (network, chat and voice).
 */
public enum Connectivity {
    Unknown,
    Offline,
    No_Internet,
    Connecting,
    Connecting_Chat,
    Connecting_Voice,
    Connected
}
