/*
 * Sorts a mixed batch of sensor readings into per-sensor memory slots by each reading's sensor
 * name.
 */
package org.weltalin.android_sdk

import org.weltalin.android_sdk.data.SensorData

internal class SensorRouter(private val sdk: WeltalinSdk) {
    suspend operator fun invoke(data: List<SensorData>) {
        // Some names differ from their slots, e.g. "magnetic_field" goes to magnetometer and
        // "pressure" to barometer; unknown names give null, so those readings are skipped.
        data.forEach { value ->
            when (value.sensor) {
                "arcore" -> sdk.memory.arcore
                "steps" -> sdk.memory.steps
                "gyroscope" -> sdk.memory.gyroscope
                "gamevector" -> sdk.memory.gamevector
                "magnetic_field" -> sdk.memory.magnetometer
                "accelerometer" -> sdk.memory.accelerometer
                "pressure" -> sdk.memory.barometer
                else -> null
            }?.put(value)
        }
    }
}
