/*
 * Removes the renderer as a sink of the track when the effect ends, undoing the addSink made where
 * this result is created.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class TrackSinkDisposable(private val track: VideoTrack, private val renderer: SurfaceViewRenderer) : DisposableEffectResult {
    override fun dispose() {
        track.removeSink(renderer)
    }

}
