package com.pelberen.sdk.models.sip;

/**
 * Media a call is placed for; written and read by constant name.
 */
public enum MediaType {
    None,
    Audio,
    Video
}
