package graphics

import androidx.core.graphics.ColorUtils

/** This colour with its alpha replaced by [alpha] (0 to 255). */
fun Int.withAlpha(alpha: Int): Int = ColorUtils.setAlphaComponent(this, alpha.coerceIn(0, 255))
