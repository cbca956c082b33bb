/*
 * Turns pinch gestures into a clamped zoom level, keeps it in shared Compose state and sends it to
 * the view model.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import android.view.ScaleGestureDetector
import androidx.compose.runtime.MutableFloatState
import kotlin.ranges.coerceIn

class ScaleGestureListener(private val maxZoom: Float, private val model: WebRtcStreamingViewModel, private val zoomState: MutableFloatState) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Returning true makes each scale factor relative to the last event, so it multiplies the
        // stored zoom; for example, with maxZoom 4, 3.5 × 1.5 = 5.25 clamps to 4.
        val newScale = (zoomState.floatValue * detector.scaleFactor).coerceIn(1f, maxZoom)
        zoomState.floatValue = newScale
        model.setZoom(zoomState.floatValue)
        return true
    }
}
