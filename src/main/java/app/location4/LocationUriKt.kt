/*
 * Adds one query parameter holding the location as latitude and longitude joined by a comma; a
 * null location leaves the builder unchanged.
 */
package app.location4

import android.location.Location
import android.net.Uri

/**
 * add location query param.
 */
fun Uri.Builder.appendLocation(
    tag: String, location: Location?,
): Uri.Builder {
    var builder = this
    if (location != null) {
        builder = builder.appendQueryParameter(
            tag, location.latitude.toString() +
                    "," + location.longitude.toString()
        )
    }
    return builder
}
