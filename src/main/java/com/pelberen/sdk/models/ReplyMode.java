package com.pelberen.sdk.models;

/**
 * Where PTT goes after an incoming transmission: back to the caller for 7 seconds, or to the selected contact.
 */
public enum ReplyMode {
    RETURN_AFTER_7_SECONDS,
    SELECTED_CONTACT
}
