package app.dimens

import android.content.Context
import android.util.TypedValue

class DpConverter(context: Context) {

    /**
     * Pixels per single dp, for example 2.625 on a 420 dpi screen.
     */
    private val density = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics
    )

    /**
     * Convert from integer density-independent pixels (DP) to a floating point pixel value
     */
    val floatConverter: (x: Number) -> Float = { x -> density * x.toFloat() }

    /**
     * Convert from integer density-independent pixels (DP) to an integer pixel value
     */
    val intConverter: (x: Number) -> Int = { x -> (density * x.toFloat()).toInt() }

    /**
     * The result is truncated, not rounded: 3 dp at density 2.625 gives 7.875, which becomes 7.
     */
    companion object {
        /**
         * Convert a single integer density-independent pixel (DP) value to an integer pixel value
         */
        fun dpToPx(context: Context, dp: Int): Int = DpConverter(context).floatConverter(dp).toInt()
    }
}
