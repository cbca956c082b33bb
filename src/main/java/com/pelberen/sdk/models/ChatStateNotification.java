package com.pelberen.sdk.models;

/**
 * Chat state a participant reports while writing (XEP-0085).
 */
public enum ChatStateNotification {
    Active,
    Composing,
    Paused,
    Inactive,
    Gone
}
