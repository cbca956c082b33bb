package com.pelberen.sdk.models.chat;

/**
 * How prominently a task's message is shown.
 */
public enum SplashMessageLevel {
    splash,
    popup,
    banner
}
