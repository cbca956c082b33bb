package com.calvelia.nfresponder.apis.model.log_chat

/**
 * Enumeration defining the possible sources/origins of chat messages,
 * each mapped to one or more integer identifiers.
 *
 * @param indices Integer values that map to this source type
 */
enum class ChatSource(private vararg val indices: Int) {

    /**
     * Int.MIN_VALUE matches only that exact sender value.
     */
    NONE(Int.MIN_VALUE),
    SYSTEM_EVENTS(0),
    RESPONDER(1),
    DISPATCHER(2),
    DISPATCHER_FLASH(4),
    REPORTER(8, 16),
    /**
     * -1 maps to SYSTEM explicitly; any unlisted value such as 3 falls back to SYSTEM as well.
     */
    SYSTEM(32, -1),
    CHECKLIST(64);

    companion object {
        /**
         * Resolves an integer sender identifier to a ChatSource.
         * Search order respects the enum declaration order — the first matching enum wins.
         * Defaults to [SYSTEM] if no match is found.
         *
         * @param value  Integer sender identifier
         * @return The matching ChatSource, or [SYSTEM] if unmapped
         */
        fun fromValue(value: Int): ChatSource =
            values().firstOrNull { source ->
                source.indices.any { it == value }
            } ?: SYSTEM
    }
}
