package com.calvelia.nfresponder.apis.utils.threading

/**
 * A stopwatch that reports only runs that took longer than a threshold.
 */
class ThresholdStopwatch : Stopwatch() {

    /**
     * Logs message with the elapsed time when more than thresholdMs milliseconds have passed since
     * construction.
     */
    fun printIfOver(thresholdMs: Long, message: String) {
        val elapsed = elapsed()
        if (elapsed > thresholdMs) {
            android.util.Log.w(LOG_TAG, "$message: $elapsed ms")
        }
    }

    companion object {
        private const val LOG_TAG = "ThresholdStopwatch"
    }
}
