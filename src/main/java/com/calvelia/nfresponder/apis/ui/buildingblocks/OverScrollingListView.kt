/*
 * Extends ListView so that a strong overscroll driven by touch calls the onOverScroll callback.
 * Each overScrollBy call passes through to ListView with a vertical overscroll limit of twice a
 * 30dp threshold. The callback fires when the movement in that call exceeds the threshold and more
 * than debounceInterval has passed since it last fired.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ListView

class OverScrollingListView : ListView {

    private var lastOverScrollTime = 0L

    var onOverScroll: () -> Unit = {}

    private val overscrollThreshold = TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.resources.displayMetrics)

    // minimum time in milliseconds between two overscroll events
    private val debounceInterval = 2000L

    private fun square(x: Number) = x.toFloat() * x.toFloat()

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int, scrollRangeX: Int, scrollRangeY: Int, maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean): Boolean {
        // lastOverScrollTime starts at 0, so the first qualifying touch always passes the debounce
        // check. Flings, where isTouchEvent is false, never fire the callback.
        val canFireEventNow = isTouchEvent && (System.currentTimeMillis() - lastOverScrollTime) > debounceInterval
        val return_value = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, (2 * overscrollThreshold).toInt(), isTouchEvent)

        if (canFireEventNow)
            // Squared lengths are compared so no square root is needed. At density 2 the threshold
            // is 60px: a deltaY of 70 gives 4900 > 3600 and fires, while 50 gives 2500 and does
            // not.
            if (square(deltaX) + square(deltaY) > square(overscrollThreshold)) {
                lastOverScrollTime = System.currentTimeMillis()
                this.onOverScroll()
            }

        return return_value
    }
}
