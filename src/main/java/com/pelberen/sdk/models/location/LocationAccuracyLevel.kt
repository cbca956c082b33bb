/*
 * Preset accuracy levels, each pairing an interval with a distance, that can be parsed from text.
 */
package com.pelberen.sdk.models.location

import com.pelberen.sdk.common.logging.Logger
import org.slf4j.LoggerFactory

enum class LocationAccuracyLevel(
    val interval: Int,
    val distance: Int
) {
    High(interval = 10, distance = 10),
    Medium(interval = 20, distance = 30),
    Low(interval = 60, distance = 100);

    /**
     * The lowercase name is also the form that fromString compares against.
     */
    override fun toString(): String {
        return this.name.lowercase()
    }

    companion object {
        /**
         * The match ignores case, and unknown or empty names fall back to Medium: "HIGH" gives
         * High, while "fast" gives Medium and is logged at debug level.
         */
        fun fromString(name: String): LocationAccuracyLevel {
            val level =  entries.find { it.toString() == name.lowercase() } ?: Medium
            Logger.logDebug(LoggerFactory.getLogger("LocationAccuracyLevel"), "Location accuracy level name: $name, parsed: $level")
            return level
        }
    }
}
