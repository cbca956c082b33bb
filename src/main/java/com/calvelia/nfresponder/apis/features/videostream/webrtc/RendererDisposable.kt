/*
 * When the effect ends, detaches the renderer's touch listener, then releases the renderer and
 * logs the release.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import androidx.compose.runtime.DisposableEffectResult
import logging.Logger
import org.webrtc.SurfaceViewRenderer

class RendererDisposable(private val renderer: SurfaceViewRenderer) : DisposableEffectResult {
    override fun dispose() {
        renderer.setOnTouchListener(null)
        renderer.release()
        Logger.log("Surface view released")
    }

}
