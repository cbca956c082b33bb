/*
 * Stores a list of locations in memory, then passes it to the optional listener; a null list is
 * ignored.
 */
package org.weltalin.android_sdk

import org.weltalin.android_sdk.data.LocationData

private class LocationListHandler(private val sdk: WeltalinSdk) {
    suspend operator fun invoke(locations: List<LocationData>?) {
        locations ?: return

        sdk.memory.location.puts(locations)

        sdk.onAndroidLocation?.invoke(locations)
    }
}
