/*
 * Puts GPS readings into the sdk memory's gps slot and ignores null readings.
 */
package org.weltalin.android_sdk

import org.weltalin.android_sdk.data.GpsData

internal class GpsRecorder(private val sdk: WeltalinSdk) {

    suspend operator fun invoke(gpsData: GpsData?) {
        gpsData?.let { sdk.memory.gps.put(it) }
    }

}
