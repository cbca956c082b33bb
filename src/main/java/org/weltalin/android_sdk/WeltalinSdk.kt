package org.weltalin.android_sdk

import android.content.Context
import android.hardware.SensorManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build

import org.weltalin.android_sdk.db.SessionInfo
import org.weltalin.android_sdk.util.Utils

import alrenix.DataSync
import alrenix.sessionConfig

/**
 * Returns a readable name for the transport of the given network capabilities.
 * * @param cap The [NetworkCapabilities] object to analyze.
 * @return "WIFI", "CELL", "ETHERNET", "UNKNOWN", or "null" if [cap] is null.
 */
internal fun getNetworkType(cap: NetworkCapabilities?): String {
    return when(cap) {
        null -> "null"
        else ->
            when {
                // Order matters: a network with several transports is reported by the first match,
                // so Wi-Fi wins over cellular and ethernet.
                cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
                cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> "UNKNOWN"
            }
    }
}

/**
 * Builds the session config from stored session data and passes it to the config-based overload.
 */
internal suspend fun GrpcClient.syncStartSession(data: SessionInfo
                                        , wifiManager: WifiManager, ctx: Context): DataSync.SessionStart {
    val config = sessionConfig {
        uuid = data.uuid
        sensorRate = data.sensorRate
        sensorCalibrated = data.sensorCalibrated
        sensorWakeup = data.sensorWakeup
        // A blank location ID leaves the field at its default instead of sending whitespace.
        if (data.locationID.isNotBlank()) {
            locationId = data.locationID
        }
        startTime = data.startTime
        // isScanThrottleEnabled exists only from API 30, so older devices report THROTTLE_UNKNOWN.
        wifiThrottlingState = if (Build.VERSION.SDK_INT >= 30) {
            if (wifiManager.isScanThrottleEnabled) {
                DataSync.WiFiScanThrottleState.THROTTLE_ON
            } else {
                DataSync.WiFiScanThrottleState.THROTTLE_OFF
            }
        } else {
            DataSync.WiFiScanThrottleState.THROTTLE_UNKNOWN
        }

        clientVersion = Utils.getAppVersion(ctx)
    }

    return syncStartSession(config)
}

/**
 * Converts Android Sensor Manager delay constants into microsecond intervals.
 * * @param sensorReportingDelay One of [SensorManager.SENSOR_DELAY_FASTEST], [SensorManager.SENSOR_DELAY_GAME], etc.
 * @return Delay in microseconds; unknown values are returned unchanged.
 */
internal fun getSensorDelay(sensorReportingDelay: Int): Int {
    return when(sensorReportingDelay) {
        SensorManager.SENSOR_DELAY_FASTEST -> 0
        // 20000 µs is 50 Hz, 66667 µs about 15 Hz, 200000 µs 5 Hz; FASTEST maps to 0, meaning no
        // delay.
        SensorManager.SENSOR_DELAY_GAME -> 20000
        SensorManager.SENSOR_DELAY_UI -> 66667
        SensorManager.SENSOR_DELAY_NORMAL -> 200000
        else -> sensorReportingDelay
    }
}
