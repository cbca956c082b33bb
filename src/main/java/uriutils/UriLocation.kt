package uriutils

import android.location.Location
import android.net.Uri

/** Adds the location as "latitude,longitude" under [name]; nothing without a location. */
fun Uri.Builder.appendLocation(name: String, location: Location?): Uri.Builder =
    if (location == null) this else appendQueryParameter(name, "${location.latitude},${location.longitude}")
