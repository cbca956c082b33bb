/*
 * Empty dispose result for effects that have nothing to undo.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override
    fun dispose() {
    }

}
