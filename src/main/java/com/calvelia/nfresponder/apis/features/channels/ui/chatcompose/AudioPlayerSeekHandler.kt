/*
 * Turns one press, drag and release on a seek bar into playback changes. On press, the touch x
 * over the bar width becomes a 0 to 1 fraction, the drag flag is raised and playing audio is
 * paused. Each move while pressed updates the progress and the shown second. On release, a present
 * player with the playing flag set seeks there and restarts; otherwise the fraction goes to
 * dragFraction and showChatScreen. All state is shared with the caller through the MutableState
 * fields.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Seek bar gesture: a press or drag moves the playback position, release seeks or starts playback.
class AudioPlayerSeekHandler(
    private val player: MutableState<MediaPlayer?>,
    private val labelState: MutableState<String>,
    private val label: String,
    private val isDragging: MutableState<Boolean>,
    private val progress: MutableState<Float>,
    private val isPlaying: MutableState<Boolean>,
    private val isPaused: MutableState<Boolean>,
    private val durationSec: MutableState<Int>,
    private val positionSec: MutableState<Int>,
    private val fractionState: MutableState<Float>,
    private val dragFraction: MutableState<Float?>,
    private val context: Context,
    private val showA: MutableState<Boolean>,
    private val showB: MutableState<Boolean>,
) {

    suspend fun AwaitPointerEventScope.invokeSuspend() {
        var down = awaitFirstDown(requireUnconsumed = false)
        var width = size.width.toFloat()
        // Clamped so touches past either edge give 0 or 1; for example x = 150 on a 300-pixel bar
        // gives 0.5.
        var fraction = (down.position.x / width).coerceIn(0f, 1f)
        isDragging.value = true
        progress.value = fraction
        var mp = player.value
        if (mp != null && isPlaying.value && mp.isPlaying) {
            mp.pause()
            isPaused.value = false
        }
        while (true) {
            var event = awaitPointerEvent()
            val pointer = event.changes.firstOrNull()
            if (pointer != null && pointer.pressed) {
                var newPos = pointer.position
                fraction = (newPos.x / width).coerceIn(0f, 1f)
                progress.value = fraction
                // Without a player, stored seconds times 1000 are used, at least 1 ms; 90000 ms at
                // 0.5 shows 45 s.
                var duration = (player.value?.let { it.duration } ?: (durationSec.value * 1000)).coerceAtLeast(1)
                positionSec.value = (duration * fraction / 1000).toInt()
                // Consumed so other pointer handlers skip this move.
                pointer.consume()
            } else break
        }
        // Read again because the player may have changed during the drag.
        mp = player.value
        if (mp != null && isPlaying.value) {
            var dur = mp.duration.coerceAtLeast(1)
            val target = (dur * fraction).toInt()
            mp.seekTo(target)
            fractionState.value = fraction
            positionSec.value = target / 1000
            labelState.value = label
            mp.start()
            isPaused.value = true
        } else {
            fractionState.value = fraction
            dragFraction.value = fraction
            labelState.value = label
            showChatScreen(label, player, context, showA, showB, isPlaying, durationSec, dragFraction, fractionState, positionSec, isPaused)
        }
        // Cleared only after either branch has finished.
        isDragging.value = false
    }
}
