/*
 * Categories of failed login; SendLogsHelper stores the chosen entry's name.
 */
package com.pelberen.sdk.common.logging

enum class FailedLoginReason {
    None,
    HttpBadRequest,
    Unknown,
    UnknownHostException;
}
