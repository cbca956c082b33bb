/*
 * Sensor listener that wraps each event with the active session UUID and pushes it into a producer
 * channel.
 */
package org.weltalin.android_sdk

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import kotlinx.coroutines.channels.ProducerScope

import org.weltalin.android_sdk.data.SensorData

class SensorDataListener(private val sdk: WeltalinSdk, scope: ProducerScope<SensorData>):
    SensorEventListener {

    private val scope = scope

    override fun onSensorChanged(event: SensorEvent?) {
        // Null events, and events arriving while no session is active, are dropped rather than
        // sent.
        sdk.sessionUUID?.let{
            if (event != null) scope.trySend(SensorData(it,event)) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // don't really do anything about it now
    }

}
