package app.units

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Converts density-independent pixels to whole screen pixels. Without a context the system
 * display metrics are used.
 */
object DensityConverter {

    @JvmStatic
    fun dpToPx(dp: Float, context: Context?): Int {
        val metrics = context?.resources?.displayMetrics ?: Resources.getSystem().displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).roundToInt()
    }
}
