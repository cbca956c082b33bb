/*
 * Keeps a rolling list of amplitude samples for a waveform, pushing each emitted value onto the
 * front.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

class WaveformCollector(private val samples: SnapshotStateList<Float>) : FlowCollector<Float> {
    /**
     * Once the list holds two or more samples its length stays fixed; an empty list grows to one,
     * then two.
     */
    override suspend fun emit(value: Float) {
        val amplitude = value
        // Newest sample goes first; the oldest one is dropped.
        if (samples.size > 1) samples.removeAt(samples.lastIndex)
        samples.add(0, amplitude)
    }
}
