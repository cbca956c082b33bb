package com.pelberen.sdk.receivers.events

/**
 * A hardware key asked for the next or previous channel. fromVolumeKey is true when the request
 * came from a volume-down key mapped to channel switching rather than a channel key.
 */
class ExternalChannelChangedEvent(val direction: Direction, val fromVolumeKey: Boolean) {
    enum class Direction {
        NEXT, PREV
    }
}
