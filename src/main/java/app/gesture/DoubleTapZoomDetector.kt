package app.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * spanSlop defaults to twice the scaled touch slop, so a 16 px slop gives 32 px.
 */
class DoubleTapZoomDetector @JvmOverloads constructor(
    private val context: Context,
    private val spanSlop: Int = ViewConfiguration.get(context).scaledTouchSlop * 2,
    private val minSpan: Int = 0,
    private val listener: DoubleTapListener
) {

    /**
     * The current focus X value
     */
    private var focusX = 0f

    /**
     * The current focus Y value
     */
    private var focusY = 0f

    // double tap counter
    private var tapCount = 0

    private var gestureDetector: GestureDetector

    private var isScaleEnabled = true

    private var isQuickScaleEnabled = true

    /**
     * An interface for double tap gestures
     */
    interface DoubleTapListener

    init {
        // Only double taps are handled. Each one stores the tap position as the focus and sets
        // tapCount to 1.
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            /**
             * The action that is done on a "double tap" event
             */
            override fun onDoubleTap(e: MotionEvent): Boolean {
                focusX = e.x
                focusY = e.y
                tapCount = 1
                // Returning true marks the double tap as consumed.
                return true
            }
        })
    }

    companion object
}
