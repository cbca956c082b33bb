/*
 * Releases the shared player when its effect is disposed.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class MediaPlayerDisposable(private val player: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        try {
            player.value?.release()
        } catch (e: Exception) {
        }
        // Cleared even if release threw, so no released player stays in state.
        player.value = null
    }
}
