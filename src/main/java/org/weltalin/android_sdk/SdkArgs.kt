/*
 * Carries one session's settings, from keys and endpoint targets to sensor and recording switches,
 * as a value that can be passed in an Android Parcel or encoded with kotlinx.serialization.
 * getLocation turns locationId into a ServerLocation using the database that WeltalinSdk supplies,
 * and fromRunningSession rebuilds the arguments from an active session.
 */
package org.weltalin.android_sdk

import android.content.Context
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import org.weltalin.android_sdk.db.SensorDatabase

@Parcelize
@Serializable
data class SdkArgs(
    val uuid: String? = null,
    val apiKey: String,
    val deviceId: String,
    val locationId: String,
    val authTarget: String,
    val ingesterTarget: String,
    val streamerTarget: String,
    val sensorRate: Int = 100,
    val sensorCalibrated: Boolean = true,
    val sensorWakeup: Boolean = true,
    val recordVideo: Boolean = false,
    val recordArcore: Boolean = false,
    val collectBluetooth: Boolean = false,
    val por: Por? = null
): Parcelable {
    /**
     * Looks up the SDK database for this context and hands it to the private overload below.
     */
    suspend fun getLocation(ctx: Context): ServerLocation = getLocation(WeltalinSdk.getDb(ctx))

    // The built-in "no location" entry is used when its id matches; otherwise the stored one is loaded.
    private suspend fun getLocation(db: SensorDatabase): ServerLocation = ServerLocation.noLocation().let {
        // When the ids differ, null reaches the elvis, and a missing stored row makes the !!
        // throw.
        if (it.id == locationId) it else null
    } ?: ServerLocation(db.sessionLocationDao().get(apiKey, locationId)!!)

    companion object {
        // por is not copied from the session, so the result always has por = null.
        internal fun fromRunningSession(rs: WeltalinSdk.RunningSession): SdkArgs = SdkArgs(
            uuid = rs.uuid,
            apiKey = rs.apiKey,
            deviceId = rs.deviceId,
            locationId = rs.locationId,
            authTarget = rs.authTarget,
            ingesterTarget = rs.ingesterTarget,
            streamerTarget = rs.streamerTarget,
            sensorRate = rs.rate,
            sensorCalibrated = rs.calibrated,
            sensorWakeup = rs.wakeup,
            recordVideo = rs.recordVideo,
            recordArcore = rs.recordArcore,
            collectBluetooth = rs.collectBluetooth
        )
    }
}
