/*
 * Holds a BLE UUID and a device ID and passes both to the sdk's beacon broadcast on each call.
 */
package org.weltalin.android_sdk

import java.util.UUID

internal class BeaconBroadcaster(
    private val sdk: WeltalinSdk,
    private val bleUuid: UUID,
    private val deviceID: String
) {
    suspend operator fun invoke() {
        sdk.broadcastBeacon(bleUuid, deviceID)
    }
}
