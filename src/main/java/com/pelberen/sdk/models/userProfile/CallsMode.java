package com.pelberen.sdk.models.userProfile;

/**
 * Whether several calls may be up at once.
 */
public enum CallsMode {
    SINGLE_CALL,
    MULTI_CALL
}
