/*
 * Keeps send counts, the last success and failure times, and the min and max gaps between
 * submissions and between successful transmissions, all for the toString debug dump.
 * recordSendResult and recordSubmission update this state. resetGaps clears only the two gap
 * trackers and leaves the counts and times as they are.
 */
package app.location3

import android.location.Location
import app.date.toIsoString
import app.time2.TimeUtil
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates
import location.geo.toDebugString

/**
 * holds metadata of location sending
 */
class LocationStatistics {
    var lastSuccessfulSendTime: Long = -1L
        private set

    private var lastFailedSendTime: Long = -1L

    private var successCount: Int = 0
    private var failureCount: Int = 0

    private val submissionGaps = GapTracker()
    private val transmitGaps = GapTracker()

    var lastSubmittedAt: Long = 0
        private set

    private var lastSentLocation: Location? = null

    private var latestLocationSentTime: LocationSendTime by Delegates.observable(LocationSendTime(0, 0)) { _, old, new ->
        // sample times are only read here
        old.sampleTime
        new.sampleTime
    }

    val latestFixTimeStamp: Long get() = latestLocationSentTime.sampleTime

    fun recordSendResult(success: Boolean, location: Location) {
        // This runs on every result, failed ones too, so latestFixTimeStamp gives the last
        // attempted fix, not the last successful one.
        latestLocationSentTime = LocationSendTime(location)
        val now = TimeUtil.systemNowMillis()
        if (success) {
            // Only successful sends count as transmit gaps. For example, successes at 10 000 and
            // 25 000 ms give min = max = 15 000 ms.
            transmitGaps.recordGap()
            lastSuccessfulSendTime = now
            lastSentLocation = location
            successCount++
        } else {
            lastFailedSendTime = now
            failureCount++
        }
    }

    fun recordSubmission() {
        lastSubmittedAt = TimeUtil.systemNowMillis()
        submissionGaps.recordGap()
    }

    /**
     * Resets the gap tracking
     */
    fun resetGaps() {
        submissionGaps.reset()
        transmitGaps.reset()
    }

    override fun toString(): String {
        return "LocationStatistics:\nlastSuccessfulSendTime=${lastSuccessfulSendTime.toIsoString()}" +
                "\nlastLocationSubmittedForSendingAt=${lastSubmittedAt.toIsoString()}" +
                "\nlastSuccessfulSentLocation=${lastSentLocation?.toDebugString()}" +
                "\nsuccess:failure count $successCount:$failureCount" +
                "\nGaps: Submission=$submissionGaps, Transmitting=$transmitGaps\n"
    }

    companion object

    class GapTracker {
        /**
         * These act as "no gap yet" markers. Until a gap is measured they print as they are, so
         * max shows as -0.001.
         */
        private var minGap = Long.MAX_VALUE
        private var maxGap = -1L
        private var lastTimestamp = -1L

        fun recordGap() {
            val now = TimeUtil.systemNowMillis()
            // The first call after creation or reset only stores the timestamp, because a gap
            // needs two points.
            if (lastTimestamp >= 0L) {
                val gap = now - lastTimestamp
                minGap = min(minGap, gap)
                maxGap = max(maxGap, gap)
            }
            lastTimestamp = now
        }

        fun reset() {
            minGap = Long.MAX_VALUE
            maxGap = -1L
            lastTimestamp = -1L
        }

        override fun toString(): String {
            return "(min=${toSeconds(minGap)}, max=${toSeconds(maxGap)})"
        }

        private fun toSeconds(l: Long): Float {
            // Float division, so 1 500 ms prints as 1.5.
            return l / 1_000f
        }
    }

    data class LocationSendTime(val sampleTime: Long, val sendTime: Long) {
        /**
         * Pairs the fix's own time with the time it was recorded here.
         */
        constructor(location: Location) : this(location.time, TimeUtil.systemNowMillis())
    }
}
