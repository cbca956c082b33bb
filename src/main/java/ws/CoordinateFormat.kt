package ws

import java.util.Locale

/** This coordinate with [decimals] digits after the point, always with a '.' separator. */
fun Double.formatCoordinate(decimals: Int): String = String.format(Locale.US, "%.${decimals}f", this)
