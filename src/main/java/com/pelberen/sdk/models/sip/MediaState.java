package com.pelberen.sdk.models.sip;

/**
 * Media that a call currently carries.
 */
public enum MediaState {
    Audio,
    Video,
    VideoPaused
}
