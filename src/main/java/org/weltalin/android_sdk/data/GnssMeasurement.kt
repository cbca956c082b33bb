/*
 * Turns an Android GNSS measurements event into one flat row per satellite measurement. getList
 * walks the event's measurements and calls the secondary constructor for each one. That
 * constructor passes the event-wide clock values and that measurement's own values into the
 * primary constructor's nullable fields. Every row built from one event therefore repeats the same
 * clock values, session and timestamp.
 */
package org.weltalin.android_sdk.data

import android.location.GnssMeasurementsEvent
import android.os.Build
import java.util.UUID

/**
 * Overrides session and timestamp from SessionTimestampEntity, then lists the clock fields, then
 * the per-satellite fields. The secondary constructor fills these by position, not by name, so
 * reordering or inserting a field here means changing its argument list to match.
 */
data class GnssMeasurement(
    override val session: String,
    override val timestamp: Long,

    val clockTimeNanos: Long?,
    val clockLeapSecond: Int?,
    val clockTimeUncertaintyNanos: Double?,
    val clockFullBiasNanos: Long?,
    val clockBiasNanos: Double?,
    val clockBiasUncertaintyNanos: Double?,
    val clockDriftNanosPerSecond: Double?,
    val clockDriftUncertaintyNanosPerSecond: Double?,
    val clockHardwareClockDiscontinuityCount: Int?,
    val clockElapsedRealtimeNanos: Long?,
    val clockElapsedRealtimeUncertaintyNanos: Double?,
    val clockReferenceConstellationTypeForIsb: Int?,
    val clockReferenceCarrierFrequencyHzForIsb: Double?,
    val clockReferenceCodeTypeForIsb: String?,

    val svid: Int?,
    val timeOffsetNanos: Double?,
    val state: Int?,
    val receivedSvTimeNanos: Long?,
    val receivedSvTimeUncertaintyNanos: Long?,
    val cn0DbHz: Double?,
    val pseudoRangeRateMetersPerSecond: Double?,
    val pseudoRangeRateUncertaintyMetersPerSecond: Double?,
    val accumulatedDeltaRangeState: Int?,
    val accumulatedDeltaRangeMeters: Double?,
    val accumulatedDeltaRangeUncertaintyMeters: Double?,
    val carrierFrequencyHz: Float?,
    val carrierCycles: Long?,
    val carrierPhase: Double?,
    val carrierPhaseUncertainty: Double?,
    val multipathIndicator: Int?,
    val snrInDb: Double?,
    val constellationType: Int?,
    val automaticGainControlLevelDb: Double?,

    val basebandCn0DbHz: Double?,
    val fullInterSignalBiasNanos: Double?,
    val fullInterSignalBiasUncertaintyNanos: Double?,
    val codeType: String?
) : SessionTimestampEntity {
    // Stores the session UUID as its string form. Fields that exist only from Android R onward are
    // read only when the device runs R or later. Older devices get -1, -1.0 or the text "null"
    // instead, so those columns hold these markers rather than Kotlin null. For example, on an API
    // 29 device basebandCn0DbHz is stored as -1.0 and referenceCodeTypeForIsb as "null".
    constructor(
        session: UUID,
        timestamp: Long,
        data: GnssMeasurementsEvent,
        measurement: android.location.GnssMeasurement
    ) : this(
        session.toString(),
        timestamp,
        data.clock.timeNanos,
        data.clock.leapSecond,
        data.clock.timeUncertaintyNanos,
        data.clock.fullBiasNanos,
        data.clock.biasNanos,
        data.clock.biasUncertaintyNanos,
        data.clock.driftNanosPerSecond,
        data.clock.driftUncertaintyNanosPerSecond,
        data.clock.hardwareClockDiscontinuityCount,
        data.clock.elapsedRealtimeNanos,
        data.clock.elapsedRealtimeUncertaintyNanos,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) data.clock.referenceConstellationTypeForIsb else -1,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) data.clock.referenceCarrierFrequencyHzForIsb else -1.0,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) data.clock.referenceCodeTypeForIsb else "null",
        measurement.svid,
        measurement.timeOffsetNanos,
        measurement.state,
        measurement.receivedSvTimeNanos,
        measurement.receivedSvTimeUncertaintyNanos,
        measurement.cn0DbHz,
        measurement.pseudorangeRateMetersPerSecond,
        measurement.pseudorangeRateUncertaintyMetersPerSecond,
        measurement.accumulatedDeltaRangeState,
        measurement.accumulatedDeltaRangeMeters,
        measurement.accumulatedDeltaRangeUncertaintyMeters,
        measurement.carrierFrequencyHz,
        measurement.carrierCycles,
        measurement.carrierPhase,
        measurement.carrierPhaseUncertainty,
        measurement.multipathIndicator,
        measurement.snrInDb,
        measurement.constellationType,
        measurement.automaticGainControlLevelDb,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) measurement.basebandCn0DbHz else -1.0,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) measurement.fullInterSignalBiasNanos else -1.0,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) measurement.fullInterSignalBiasUncertaintyNanos else -1.0,
        measurement.codeType
    ) {
    }
    companion object {
        /**
         * Returns one entry per measurement, in the order the event's measurement collection
         * iterates. An event with no measurements gives an empty list. Every entry shares the
         * passed session and timestamp, which come from the caller and not from the event's clock.
         */
        fun getList(
            session: UUID,
            timestamp: Long,
            data: GnssMeasurementsEvent
        ): List<GnssMeasurement> {
            return data.measurements.map {
                GnssMeasurement(session, timestamp, data, it)
            }
        }
    }
}
