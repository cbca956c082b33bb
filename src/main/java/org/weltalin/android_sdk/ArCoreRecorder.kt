/*
 * Wraps a batch of ARCore events as sensor data tagged with the current session and puts the whole
 * list into memory in one call.
 */
package org.weltalin.android_sdk

import org.weltalin.android_sdk.data.SensorData
import org.weltalin.android_sdk.util.logv

internal class ArCoreRecorder(private val sdk: WeltalinSdk) {

    suspend operator fun invoke(arCoreEvents: List<ARCoreEvent>) {
        logv("VID: IN ARCORE RECEIVE Q")
        // With no session UUID set, the whole batch is dropped.
        val sessionUUID = sdk.sessionUUID ?: return

        val sensorData = arCoreEvents.map { value ->
            SensorData(sessionUUID, value)
        }

        sdk.memory.arcore.puts(sensorData)
    }
}
