package app.geo

import com.google.android.gms.maps.model.LatLng

/**
 * Format a latitude and longitude to the given number of places after the decimal-point.
 * Example with 7 places: (0.1234567890123456789, 0.1234567890123456789) becomes "0.1234568, 0.1234568"
 */
internal fun LatLng.formatLatLng(decimalPositions: Int): String {
    // Uses the default locale, so the decimal separator may not be a point. Values are rounded,
    // not truncated.
    return "%.${decimalPositions}f, %.${decimalPositions}f".format(latitude, longitude)
}
