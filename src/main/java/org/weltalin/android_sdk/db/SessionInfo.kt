/*
 * Room entity for one recording session's row, holding sensor settings, location, service targets,
 * credentials, timing and an optional token. The secondary constructor builds a session that has
 * just started.
 */
package org.weltalin.android_sdk.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The uuid string is the primary key, so inserting a row with an existing uuid hits that key.
 */
@Entity
data class SessionInfo(
    @PrimaryKey
    val uuid: String,
    val token: String?,
    val sensorRate: Int,
    val sensorCalibrated: Boolean,
    val sensorWakeup: Boolean,
    val locationID: String,
    val startTime: Long,
    val endTime: Long?,
    val ingesterTarget: String,
    val authTarget: String,
    val streamerTarget: String,
    val apiKey: String,
    val deviceId: String,
    val recordVideo:Boolean = false,
    val arcore:Boolean = false,
    val defunct:Boolean = false
)
{

    /**
     * Converts the UUID to its string form. Leaves token and endTime null, takes startTime from
     * the current wall-clock milliseconds and keeps defunct false.
     */
    constructor(
        session: UUID,
        rate: Int,
        calibrated: Boolean,
        wakeup: Boolean,
        locationId: String,
        ingesterTarget: String,
        authTarget: String,
        streamerTarget: String,
        apiKey: String,
        deviceId:String,
        recordVideo:Boolean,
        arcore:Boolean
    ):this(session.toString(),null ,rate,calibrated,wakeup,locationId,System.currentTimeMillis(),null,ingesterTarget,authTarget,streamerTarget, apiKey,deviceId,recordVideo,arcore)

}
