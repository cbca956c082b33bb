package app.geo

import com.google.android.gms.maps.model.LatLng
import java.util.Locale

/**
 * Format a latitude and longitude to the given number of places after the decimal-point.
 * Example with 7 places: (0.1234567890123456789, 0.1234567890123456789) becomes "0.1234568, 0.1234568"
 */
internal fun LatLng.formatLatLng(decimalPositions: Int): String {
    // Uses the root locale, so the decimal separator is always a point. Values are rounded,
    // not truncated.
    return "%.${decimalPositions}f, %.${decimalPositions}f".format(Locale.ROOT, latitude, longitude)
}
