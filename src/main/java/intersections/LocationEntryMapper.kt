/*
 * Maps an Android Location to a LocationEntry with a leading 0L, using an empty string when the
 * provider is null.
 */
package intersections

import android.location.Location
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationEntry

fun Location.toLocationEntry(isOutsidePerimeter: Boolean, stateColour: Int) =
  LocationEntry(
    0L,
    time,
    latitude,
    longitude,
    provider ?: "",
    accuracy,
    isOutsidePerimeter,
    stateColour
  )
