/*
 * Turns the SDK's collected records into DataSync protobuf messages. These cover sensor readings,
 * device events, Wi-Fi and Bluetooth scans, activity, location, GNSS and points of reference. Each
 * extension function fills a fresh builder and builds it. The SensorData converters read their
 * numbers by position from a comma-separated string, and the Extras converter picks a payload by
 * matching a type string. The two list converters build a parent message by sending each element
 * through its single-item converter. The functions share no state and can be called in any order.
 */
package org.weltalin.android_sdk.util

import android.hardware.SensorManager
import com.google.android.gms.location.DetectedActivity
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.weltalin.android_sdk.Por
import org.weltalin.android_sdk.data.ActivityData
import org.weltalin.android_sdk.data.BTDevice
import org.weltalin.android_sdk.data.Extras
import org.weltalin.android_sdk.data.GnssMeasurement
import org.weltalin.android_sdk.data.GnssStatusData
import org.weltalin.android_sdk.data.GpsData
import org.weltalin.android_sdk.data.LocationData
import org.weltalin.android_sdk.data.NearbyDevice
import org.weltalin.android_sdk.data.SensorData
import org.weltalin.android_sdk.data.SessionTimestampData
import org.weltalin.android_sdk.data.WifiAp
import alrenix.DataSync
import alrenix.batteryChanged
import alrenix.batteryLevel
import alrenix.idleMode
import alrenix.previousBatchRTT
import alrenix.screenState

/**
 * Converts sensor data to ARCoreData protobuf format.
 */
fun SensorData.toArcoreData(): DataSync.ARCoreData =
    DataSync.ARCoreData.newBuilder().also { data ->
        data.timestamp = timestamp
        // Each comma-separated token is parsed as a float, with translation first and then the
        // quaternion in w,x,y,z order. For example, "1,2,3,1,0,0,0" gives tx=1, ty=2, tz=3, qw=1
        // and the rest 0. A non-numeric token throws NumberFormatException, fewer than seven
        // tokens throws IndexOutOfBoundsException, and tokens after the seventh are ignored.
        val vals = values.split(",").map { s -> s.toFloat() }
        data.tx = vals[0]
        data.ty = vals[1]
        data.tz = vals[2]
        data.qw = vals[3]
        data.qx = vals[4]
        data.qy = vals[5]
        data.qz = vals[6]
    }.build()

/**
 * Converts sensor data to BarometerData protobuf format.
 * Also calculates altitude from pressure based on standard sea level pressure.
 */
fun SensorData.toBarometerProto(): DataSync.BarometerData = DataSync.BarometerData.newBuilder().also { data ->
    data.timestamp = timestamp
    // Only the first token is used, as the pressure in hPa; any further tokens are parsed but not
    // read.
    val vals = values.split(",").map { it.toFloat() }
    // Standard sea level pressure in hPa.
    val seaLevelPressure = 1013.25f
    data.setPressure(vals[0])
    // Altitude in metres is computed from the fixed 1013.25 hPa reference, so weather-driven
    // pressure changes move the result. For example, 1013.25 gives 0 m and about 899 hPa gives
    // roughly 1000 m.
    data.setAltitude(SensorManager.getAltitude(seaLevelPressure, vals[0]))
}.build()

/**
 * Converts extra information to ExtraInfo protobuf format.
 * Handles different types of extra data (screen state, battery level, etc.).
 */
fun Extras.toProto(): DataSync.ExtraInfo =
    DataSync.ExtraInfo.newBuilder().also { data ->
        data.timestamp = timestamp
        // An unmatched type string falls through to the empty branch, so the message carries only
        // the timestamp.
        when (type) {
            "screen_state" -> {
                val screenState = screenState {
                    // displayOn is true only for the exact string "on"; "off", "ON" or any other
                    // text gives false.
                    displayOn = value == "on"
                }
                data.screenState = screenState
            }


            "battery_level" -> {
                data.batteryLevel = batteryLevel { this.value = this@toProto.value.toFloat() }
            }

            "battery_changed" -> {
                // The payload is read as a JSON object. Each !! throws NullPointerException when a
                // key is absent, and .boolean throws when the value is not a JSON boolean.
                val json = value.toJson()
                data.batteryChanged = batteryChanged {
                    this.charging = json["charging"]!!.jsonPrimitive.boolean
                    // content yields the primitive's text without surrounding quotes.
                    this.plug = json["plug"]!!.jsonPrimitive.content
                }
            }

            "rtt" -> {
                val json = value.toJson()
                data.previousBatchRTT = previousBatchRTT {
                    // Both values are read as longs and then narrowed with toInt, so anything
                    // outside the Int range wraps around instead of failing.
                    this.time = json["time"]!!.jsonPrimitive.long.toInt()
                    this.bytes = json["bytes"]!!.jsonPrimitive.long.toInt()
                }
            }

            "idle_mode" -> {
                data.idleMode = idleMode {
                    // The unqualified value is the builder field; it becomes true only for the
                    // exact string "true".
                    value = this@toProto.value == "true"
                }
            }

            else -> {}
        }
    }.build()

/**
 * Converts step sensor data to StepData protobuf format.
 */
fun SensorData.toStepsProto(): DataSync.StepData =
    DataSync.StepData.newBuilder().also { data ->
        data.timestamp = timestamp
    }.build()

/**
 * Converts inertial sensor data to InertialData protobuf format.
 */
fun SensorData.toProto(): DataSync.InertialData =
    DataSync.InertialData.newBuilder().also { data ->
        data.timestamp = timestamp
        // The first three tokens become x, y and z. Extra tokens are ignored, and fewer than three
        // throws IndexOutOfBoundsException.
        val vals = values.split(",").map { s -> s.toFloat() }
        data.x = vals[0]
        data.y = vals[1]
        data.z = vals[2]
    }.build()

/**
 * Converts WiFi access point information to WiFiAPData protobuf format.
 */
fun WifiAp.toProto(): DataSync.WiFiAPData =
    DataSync.WiFiAPData.newBuilder().also { data ->
        data.timestamp = timestamp
        data.setSSID(ssid)
        data.setBSSID(bssid)
        data.channel = channel
        data.channelWidth = channelWidth
        data.centerFreq0 = centerFreq0
        data.centerFreq1 = centerFreq1
        data.band = band
        data.capabilities = capabilities
        data.frequency = frequency
        data.level = level
        data.systime = systime
        data.scanid = scanid
    }.build()

/**
 * Converts Bluetooth device information to BTData protobuf format.
 */
fun BTDevice.toProto(): DataSync.BTData =
    DataSync.BTData.newBuilder().also { data ->
        data.timestamp = timestamp
        // The name is copied only when non-null, because generated protobuf string setters reject
        // null; otherwise the field keeps its default.
        name?.let { data.name = it }
        // UNRECOGNIZED cannot be assigned through a generated enum setter, so in that case the
        // type field is left at its default.
        if (type != DataSync.BTType.UNRECOGNIZED) data.type = type
        data.address = address
        data.rssi = rssi
    }.build()

/**
 * Converts activity recognition data to ActivityData protobuf format.
 * Maps different activity types from the recognition system to protobuf enum.
 */
fun ActivityData.toProto(): DataSync.ActivityData =
    DataSync.ActivityData.newBuilder().also { data ->
        data.timestamp = timestamp
        // Play services activity codes are mapped one to one. DetectedActivity.UNKNOWN and any
        // other code become Type.UNKNOWN.
        data.type = when (type) {
            DetectedActivity.IN_VEHICLE -> DataSync.ActivityData.Type.IN_VEHICLE
            DetectedActivity.ON_BICYCLE -> DataSync.ActivityData.Type.ON_BICYCLE
            DetectedActivity.ON_FOOT -> DataSync.ActivityData.Type.ON_FOOT
            DetectedActivity.RUNNING -> DataSync.ActivityData.Type.RUNNING
            DetectedActivity.STILL -> DataSync.ActivityData.Type.STILL
            DetectedActivity.TILTING -> DataSync.ActivityData.Type.TILTING
            DetectedActivity.WALKING -> DataSync.ActivityData.Type.WALKING
            else -> DataSync.ActivityData.Type.UNKNOWN
        }
        // The confidence is copied unchanged, with no scaling or range check.
        data.confidence = confidence
    }.build()

/**
 * Converts GPS location data to LocationData protobuf format.
 */
fun LocationData.toProto(): DataSync.LocationData = DataSync.LocationData.newBuilder().also { data ->
    data.timestamp = timestamp
    data.accuracy = accuracy
    data.altitude = altitude
    data.longitude = longitude
    data.latitude = latitude
    data.speed = speed
    data.bearing = bearing
    // A null provider is replaced with "unknown", since the proto string field cannot hold null.
    data.provider = provider ?: "unknown"
}.build()

/**
 * Converts GPS data to GpsData protobuf format.
 */
fun GpsData.toProto(): DataSync.GpsData = DataSync.GpsData.newBuilder().also { data ->
    data.timestamp = timestamp
    data.accuracy = accuracy
    data.altitude = altitude
    data.longitude = longitude
    data.latitude = latitude
    data.speed = speed
    data.bearing = bearing
    data.elapsedRealtimeNs = elapsedRealtimeNs
    data.elapsedRealtimeUncertaintyNs = elapsedRealtimeUncertaintyNs
    data.speedAccuracy = speedAccuracy
    data.bearingAccuracy = bearingAccuracy
    data.altitudeAccuracy = altitudeAccuracy
}.build()

/**
 * Converts GNSS satellite status information to GNSSStatusData protobuf format.
 */
fun GnssStatusData.toProto(): DataSync.GNSSStatusData = DataSync.GNSSStatusData.newBuilder().also { data ->
    data.satelliteIndex = satelliteIndex
    // forNumber turns the raw constellation number into the proto enum value with that number.
    data.constellationType = DataSync.ConstellationType.forNumber(constellationType)
    data.svid = svid
    data.carrierFrequencyHz = carrierFrequencyHz
    data.cn0DbHz = cn0DbHz
    data.azimuthDegrees = azimuthDegrees
    data.elevationDegrees = elevationDegrees
    data.usedInFix = usedInFix
    data.hasAlmanacData = hasAlmanacData
    data.hasEphemerisData = hasEphemerIsData
    data.basebandCn0DbHz = basebandCn0DbHz
}.build()

/**
 * Converts a list of GNSS status data to a complete GNSSStatusPacket protobuf format.
 * Includes timestamp and total satellite count information.
 */
fun List<GnssStatusData>.toProto(timestamp: Long, satelliteCount: Int): DataSync.GNSSStatusPacket =
    DataSync.GNSSStatusPacket.newBuilder().also { packet ->
        packet.timestamp = timestamp
        // The count comes from the argument, not from the list size, so the two can differ.
        packet.satelliteCount = satelliteCount
        // Each element is converted in list order; an empty list gives a packet with no
        // satellites.
        packet.addAllSatellites(map { it.toProto() })
    }.build()

/**
 * Converts GNSS measurement data to GNSSMeasurementData protobuf format.
 * Handles nullable fields with default values for missing measurements.
 */
fun GnssMeasurement.toProto(): DataSync.GNSSMeasurementData =
    DataSync.GNSSMeasurementData.newBuilder().also { data ->
        data.svid = svid ?: -1
        // Each missing optional value is written as a sentinel so the proto field is always set.
        // Most sentinels are -1, but a few defaults differ below.
        data.timeOffsetNanos = timeOffsetNanos ?: -1.0
        data.state = state ?: -1
        data.receivedSvTimeNanos = receivedSvTimeNanos ?: -1
        // This field defaults to 0 rather than the -1 used by its neighbours.
        data.receivedSvTimeUncertaintyNanos = receivedSvTimeUncertaintyNanos ?: 0
        data.cn0DbHz = cn0DbHz ?: -1.0
        data.pseudoRangeRateMetersPerSecond = pseudoRangeRateMetersPerSecond ?: -1.0
        data.pseudoRangeRateUncertaintyMetersPerSecond = pseudoRangeRateUncertaintyMetersPerSecond ?: -1.0
        data.accumulatedDeltaRangeState = accumulatedDeltaRangeState ?: -1
        data.accumulatedDeltaRangeMeters = accumulatedDeltaRangeMeters ?: -1.0
        data.accumulatedDeltaRangeUncertaintyMeters = accumulatedDeltaRangeUncertaintyMeters ?: -1.0
        data.carrierFrequencyHz = carrierFrequencyHz ?: -1.0f
        data.carrierCycles = carrierCycles ?: -1
        data.carrierPhase = carrierPhase ?: -1.0
        data.carrierPhaseUncertainty = carrierPhaseUncertainty ?: -1.0
        data.multipathIndicator = multipathIndicator ?: -1
        data.snrInDb = snrInDb ?: -1.0
        // The fallback applies to the whole let expression. So both a null source value and a
        // number that forNumber does not recognise produce ConstellationType.UNKNOWN.
        data.constellationType =
            constellationType?.let { DataSync.ConstellationType.forNumber(it.toInt()) }
                ?: DataSync.ConstellationType.UNKNOWN
        data.automaticGainControlLevelDb = automaticGainControlLevelDb ?: -1.0
        data.basebandCn0DbHz = basebandCn0DbHz ?: -1.0
        data.fullInterSignalBiasNanos = fullInterSignalBiasNanos ?: -1.0
        data.fullInterSignalBiasUncertaintyNanos = fullInterSignalBiasUncertaintyNanos ?: -1.0
        // A missing code type becomes the empty string.
        data.codeType = codeType ?: ""
    }.build()

/**
 * Converts a list of GNSS measurements to a complete GNSSMeasurementEvent protobuf format.
 * Includes clock information and all individual measurements.
 */
fun List<GnssMeasurement>.toProto(timestamp: Long, group: GnssMeasurement): DataSync.GNSSMeasurementEvent =
    DataSync.GNSSMeasurementEvent.newBuilder().also { evt ->
        evt.timestamp = timestamp
        // Clock fields are read from the separate group argument, not from the list elements. Each
        // missing value becomes -1, or "" for the code type.
        evt.clock = DataSync.GNSSClock.newBuilder().also { clk ->
            clk.timeNanos = group.clockTimeNanos ?: -1L
            clk.leapSecond = group.clockLeapSecond ?: -1
            clk.timeUncertaintyNanos = group.clockTimeUncertaintyNanos ?: -1.0
            clk.fullBiasNanos = group.clockFullBiasNanos ?: -1L
            clk.biasNanos = group.clockBiasNanos ?: -1.0
            clk.biasUncertaintyNanos = group.clockBiasUncertaintyNanos ?: -1.0
            clk.driftNanosPerSecond = group.clockDriftNanosPerSecond ?: -1.0
            clk.driftUncertaintyNanosPerSecond = group.clockDriftUncertaintyNanosPerSecond ?: -1.0
            clk.hardwareClockDiscontinuityCount = group.clockHardwareClockDiscontinuityCount ?: -1
            clk.elapsedRealtimeNanos = group.clockElapsedRealtimeNanos ?: -1
            clk.elapsedRealtimeUncertaintyNanos = group.clockElapsedRealtimeUncertaintyNanos ?: -1.0
            clk.referenceConstellationTypeForIsb = group.clockReferenceConstellationTypeForIsb ?: -1
            clk.referenceCarrierFrequencyHzForIsb = group.clockReferenceCarrierFrequencyHzForIsb ?: -1.0
            clk.referenceCodeTypeForIsb = group.clockReferenceCodeTypeForIsb ?: ""
        }.build()
        // The measurements are converted in list order through the single-measurement converter;
        // an empty list gives an event that has only the timestamp and clock.
        evt.addAllMeasurements(map { it.toProto() })
    }.build()

/**
 * Converts session timestamp data containing a Por to PoR protobuf format.
 */
fun SessionTimestampData<Por>.toProto(): DataSync.PoR =
    data.let { por ->
        DataSync.PoR.newBuilder().also { p ->
            p.type = por.type.let {
                // This when has no else branch, so it must cover every Por.Type. Adding a new type
                // stops compilation here until a mapping is added.
                when(it) {
                    Por.Type.User -> DataSync.PoR.Type.USER
                    Por.Type.Static -> DataSync.PoR.Type.STATIC
                }
            }
            // The timestamp comes from the session wrapper, not from the Por itself.
            p.timestamp = timestamp
            p.latitude = por.point.latitude
            p.longitude = por.point.longitude
            p.mapId = por.mapId
        }.build()
    }

/**
 * Converts nearby device information to NearbyDevice protobuf format.
 */
fun NearbyDevice.toProto(): DataSync.NearbyDevice {
    // The four fields are copied directly, with no defaults or conversions.
    return DataSync.NearbyDevice.newBuilder().also { builder ->
        builder.timestamp = this.timestamp
        builder.address = this.address
        builder.rssi = this.rssi
        builder.id = this.id
    }.build()
}
