/*
 * Three display styles. toString returns the key, so NonCancellable prints as "nonCancellable"
 * while name() stays "NonCancellable".
 */
package com.pelberen.sdk.models.interactionData

enum class InteractionStyle(private val key: String) {
    Temporary("temporary"),

    Persistent("persistent"),

    NonCancellable("nonCancellable");

    override fun toString(): String {
        return key
    }
}
