package com.pelberen.sdk.receivers.events

/**
 * A hardware sound key: volume up (PLUS), down (MINUS) or mute toggle.
 */
class ExternalSoundControlEvent(val direction: Direction) {
    enum class Direction {
        PLUS, MINUS, TOGGLE
    }
}
