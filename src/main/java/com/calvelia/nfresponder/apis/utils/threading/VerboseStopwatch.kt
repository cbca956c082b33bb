/*
 * Measures elapsed time from construction with System.nanoTime, formats it as seconds, and keeps a
 * registry that shares one instance per name.
 */
package com.calvelia.nfresponder.apis.utils.threading

import java.util.concurrent.ConcurrentHashMap

class VerboseStopwatch(
    var tag: String,
    var name: String,
    decimalAccuracy: Int
) {
    constructor(tag: String, name: String) : this(tag, name, 3)

    private val displayMethod =
        if (decimalAccuracy in 0..3) ::formatTruncatedToMillis
        else ::formatFullPrecision
    private val refTime = System.nanoTime()

    companion object {
        private val instances = ConcurrentHashMap<String, VerboseStopwatch>()

        // Integer division drops sub-millisecond digits first: 1,234,567,890 ns becomes 1234 ms,
        // shown as 1.234.
        private fun formatTruncatedToMillis(elapsedNs: Long) = "${elapsedNs / 1000000 / 1000.0}"

        private fun formatFullPrecision(elapsedNs: Long) = "${elapsedNs / 1_000_000_000.0}"

        // Keyed by name only; putIfAbsent returns null on first insert, so the stored instance is
        // read back.
        fun collective(tag: String, name: String): VerboseStopwatch = instances
            .putIfAbsent(name, VerboseStopwatch(tag, name))
            ?: instances[name]!!
    }

    private fun elapsedNs() = System.nanoTime() - refTime

    fun log(caption: String) {
        return
    }
}
