/*
 * Enumerates the three kinds of log send the SDK distinguishes.
 */
package com.pelberen.sdk.models

enum class SendLogType {
    Manual,
    Auto,
    Fetch
}
