/*
 * Tallies sensor samples by type in shared singleton counters and logs each tally once a sample
 * lands more than 1000 timestamp units after its window began.
 */
package org.weltalin.android_sdk.util

import org.weltalin.android_sdk.data.SensorData

object RateStats {

    data class Stats(val name: String, var ts: Long, var count: Int)

    private val accel = Stats("ACCEL",0L,0)
    private val gyro = Stats("GYRO",0L,0)
    private val magnet = Stats("MAGNET",0L,0)
    private val gamevs = Stats("GAME",0L,0)

    private fun push(stat: Stats, data: SensorData) {
        /**
         * Zero ts means no window yet, so the first sample opens one.
         */
        if (stat.ts == 0L) {
            stat.ts = data.timestamp
            stat.count = 0
        } else if (data.timestamp - stat.ts > 1000) {
            log("RATE ${stat.name}: ${stat.count} hz")
            stat.ts = data.timestamp
            stat.count = 0
        }
        /**
         * Runs in every branch, so the sample that closes a window counts as the next window's
         * first.
         */
        stat.count++
    }

    fun collect(data: List<SensorData>) {
        for (r in data) {
            when (r.sensor) {
                "gyroscope" -> push(gyro, r)
                "accelerometer" -> push(accel, r)
                "magnetic_field" -> push(magnet, r)
                "gamevector" -> push(gamevs, r)
            }
        }
    }
}
