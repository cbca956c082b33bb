/*
 * Flattens one Android GnssStatus snapshot into a list of rows, one per satellite, each tagged
 * with the session id as a string and a caller-supplied timestamp. The companion's getList walks
 * indices 0 until satelliteCount and builds each row with the secondary constructor, which reads
 * every per-satellite getter at that index and repeats the total count in every row.
 */
package org.weltalin.android_sdk.data

import android.location.GnssStatus
import android.os.Build
import java.util.UUID

data class GnssStatusData(
    override val session: String,
    override val timestamp: Long,

    val satelliteCount: Int,
    val satelliteIndex: Int,
    val constellationType: Int,
    val svid: Int,
    val carrierFrequencyHz: Float,
    val cn0DbHz: Float,
    val azimuthDegrees: Float,
    val elevationDegrees: Float,
    val usedInFix: Boolean,
    val hasAlmanacData: Boolean,
    val hasEphemerIsData: Boolean,
    val basebandCn0DbHz: Float
) : SessionTimestampEntity {
    companion object {

        fun getList(
            session: UUID, timestamp: Long, data: GnssStatus
        ): List<GnssStatusData> {
            // A status reporting zero satellites yields an empty list.
            return (0 until data.satelliteCount).map { idx ->
                GnssStatusData(idx, session, timestamp, data)
            }
        }
    }

    /**
     * satIdx must lie in 0 until data.satelliteCount, as getList ensures. Baseband C/N0 is read
     * only on API level R or newer, and older devices store -1.0f instead.
     */
    constructor(satIdx: Int, session: UUID, timestamp: Long, data: GnssStatus) : this(
        session = session.toString(),
        timestamp = timestamp,
        satelliteCount = data.satelliteCount,
        satelliteIndex = satIdx,
        constellationType = data.getConstellationType(satIdx),
        svid = data.getSvid(satIdx),
        carrierFrequencyHz = data.getCarrierFrequencyHz(satIdx),
        cn0DbHz = data.getCn0DbHz(satIdx),
        azimuthDegrees = data.getAzimuthDegrees(satIdx),
        elevationDegrees = data.getElevationDegrees(satIdx),
        usedInFix = data.usedInFix(satIdx),
        hasAlmanacData = data.hasAlmanacData(satIdx),
        hasEphemerIsData = data.hasEphemerisData(satIdx),
        basebandCn0DbHz = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) data.getBasebandCn0DbHz(
            satIdx
        ) else -1.0f
    )

}
