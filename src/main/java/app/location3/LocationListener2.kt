/*
 * A callback pair: one for a location readout, one for a location that was reported.
 */
package app.location3

import android.location.Location

interface LocationListener2 {
    fun onLocation(location: Location)

    fun onLocationReported(location: Location)
}
