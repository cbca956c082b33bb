/*
 * Registers one sensor listener with the SDK for the given sensors and sampling period. It keeps
 * the producer open until it closes, then unregisters the listener.
 */
package org.weltalin.android_sdk

import android.hardware.Sensor

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

import org.weltalin.android_sdk.data.SensorData
import org.weltalin.android_sdk.util.log

suspend fun ProducerScope<SensorData>.receiveSensorData(samplingPeriodUs:Int, sdk: WeltalinSdk,
    sensors: Array<Sensor>){

    log("STARTING SENSORS samplingPeriodUs = $samplingPeriodUs")

    val sensorListener = SensorDataListener(sdk,this)
    sdk.registerListeners(sensorListener,samplingPeriodUs,*sensors)

    // Suspends until the channel closes or collection is cancelled; unregistering here stops
    // events from reaching a closed channel.
    awaitClose { sdk.sensorManager.unregisterListener(sensorListener) }

}
