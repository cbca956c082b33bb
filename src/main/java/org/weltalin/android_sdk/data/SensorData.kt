/*
 * Turns Android sensor events and ARCore pose events into flat readings tagged with a session.
 * Each reading's values are joined into one comma-separated text line. Each secondary constructor
 * maps its source onto the primary constructor. Sensor events get a short name, their own accuracy
 * and a converted timestamp. Poses get a fixed name and accuracy -1.
 */
package org.weltalin.android_sdk.data

import android.hardware.Sensor
import android.hardware.SensorEvent
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.weltalin.android_sdk.ARCoreEvent
import org.weltalin.android_sdk.util.elapsedRealtimeToSystemTime

/**
 * Short names stored in the sensor field for the mapped sensor types.
 */
const val SENSOR_ACCELEROMETER = "accelerometer"
const val SENSOR_MAGNETOMETER = "magnetic_field"
const val SENSOR_GYROSCOPE = "gyroscope"
const val SENSOR_GAME_VECTOR = "gamevector"
const val SENSOR_PRESSURE = "pressure"
const val SENSOR_AMBIENT_TEMPERATURE = "ambient_temp"
const val SENSOR_STEPS = "steps"
const val SENSOR_ARCORE = "arcore"

/**
 * Represents sensor reading with all values as single text line
 */
data class SensorData(
    val sensor: String,
    val accuracy: Int,
    override val timestamp: Long,
    override val session: String,
    val values: String,
) : SessionTimestampEntity {
    constructor(session: UUID, event: SensorEvent) : this(session.toString(), event)
    /**
     * Types not listed fall back to the platform's stringType. The nanosecond event timestamp is
     * truncated to whole milliseconds before conversion, so 1_999_999 ns becomes 1 ms.
     */
    constructor(session: String, event: SensorEvent) : this(
        // Uncalibrated variants share the name of their calibrated sensor
        when(event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> SENSOR_ACCELEROMETER
            Sensor.TYPE_MAGNETIC_FIELD -> SENSOR_MAGNETOMETER
            Sensor.TYPE_GYROSCOPE -> SENSOR_GYROSCOPE
            Sensor.TYPE_GAME_ROTATION_VECTOR -> SENSOR_GAME_VECTOR
            Sensor.TYPE_PRESSURE -> SENSOR_PRESSURE
            Sensor.TYPE_AMBIENT_TEMPERATURE -> SENSOR_AMBIENT_TEMPERATURE
            Sensor.TYPE_STEP_DETECTOR -> SENSOR_STEPS
            Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> SENSOR_ACCELEROMETER
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> SENSOR_MAGNETOMETER
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> SENSOR_GYROSCOPE
            else -> event.sensor.stringType
        },
        event.accuracy,
        elapsedRealtimeToSystemTime(
            elapsedTime = event.timestamp.toDuration(DurationUnit.NANOSECONDS).inWholeMilliseconds,
        ),
        session,
        event.values.joinToString(","),
    )

    /**
     * Values are stored as translation tx,ty,tz followed by quaternion qw,qx,qy,qz, in that order.
     * e.ts is used unconverted.
     */
    constructor(session: String, e: ARCoreEvent) : this(
        SENSOR_ARCORE,
        -1,
        e.ts,
        session,
        listOf(e.tx, e.ty, e.tz, e.qw, e.qx, e.qy, e.qz).joinToString(","),
    )
    constructor(session: UUID, pose: ARCoreEvent) : this(session.toString(), pose)
}
