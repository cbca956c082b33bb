/*
 * Possible floating button states: None, Ptt or Task.
 */
package com.pelberen.sdk.models

enum class FloatingButtonStatus {
    None,
    Ptt,
    Task;
}
