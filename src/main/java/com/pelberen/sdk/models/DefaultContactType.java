/*
 * Default contact kinds; name() returns the lowercase constant as written.
 */
package com.pelberen.sdk.models;

public enum DefaultContactType {
    last_contact,
    default_contact,
    exclusive_contact,
    selected_contact,
}
