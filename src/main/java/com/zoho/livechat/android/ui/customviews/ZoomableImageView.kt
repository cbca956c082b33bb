package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/** An image view that the visitor zooms with two fingers, between its fitted size and four times that. */
class ZoomableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val zoomMatrix = Matrix()
    private var scale = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val newScale = (scale * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            val factor = newScale / scale
            scale = newScale
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            applyZoom()
            return true
        }
    })

    private var zoomable = true

    /** Turns pinch zoom on or off; turning it off shows the whole image again. */
    fun setZoomable(enabled: Boolean) {
        zoomable = enabled
        if (!enabled) resetZoom()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!zoomable) return super.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        // While zoomed in the image keeps the gesture, so the pager does not turn the page.
        parent?.requestDisallowInterceptTouchEvent(scale > MIN_SCALE)
        return true
    }

    private fun applyZoom() {
        if (scale <= MIN_SCALE) {
            resetZoom()
            return
        }
        scaleType = ScaleType.MATRIX
        imageMatrix = Matrix(baseMatrix()).apply { postConcat(zoomMatrix) }
    }

    /** The matrix that fits the image into the view, centred. */
    private fun baseMatrix(): Matrix {
        val drawable = drawable ?: return Matrix()
        val dw = drawable.intrinsicWidth.toFloat()
        val dh = drawable.intrinsicHeight.toFloat()
        if (dw <= 0 || dh <= 0 || width == 0 || height == 0) return Matrix()
        val fit = minOf(width / dw, height / dh)
        return Matrix().apply {
            postScale(fit, fit)
            postTranslate((width - dw * fit) / 2f, (height - dh * fit) / 2f)
        }
    }

    /** Shows the whole image again. */
    fun resetZoom() {
        scale = MIN_SCALE
        zoomMatrix.reset()
        scaleType = ScaleType.FIT_CENTER
    }

    companion object {
        private const val MIN_SCALE = 1f
        private const val MAX_SCALE = 4f
    }
}
