/*
 * Sharing modes whose string form is the lowercase constant name, e.g. Always becomes "always".
 */
package com.pelberen.sdk.models.location

enum class LocationSharingSetting {
    Default,
    Always,
    Limited,
    Never;

    override fun toString(): String {
        return super.toString().lowercase()
    }
}
