package com.pelberen.sdk.models.sip;

/**
 * Video encoder preference: smooth motion or image detail.
 */
public enum VideoMode {
    MOTION,
    DETAIL
}
