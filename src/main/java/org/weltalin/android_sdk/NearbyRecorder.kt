/*
 * Passes each reported nearby device unchanged into the sdk memory's nearby slot.
 */
package org.weltalin.android_sdk

import org.weltalin.android_sdk.data.NearbyDevice

internal class NearbyRecorder(private val sdk: WeltalinSdk) {

    suspend operator fun invoke(nearbyDevice: NearbyDevice) {
        sdk.memory.nearby.put(nearbyDevice)
    }
}
