/*
 * Feeds the repository's amplitude flow with levels from 0 to 1. It first uses peaks read from the
 * record. If that loop ends while the scope is still active, it switches to a synthetic waveform
 * emitted every 50 ms until cancellation. The record is stopped and released on exit.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import android.media.AudioRecord
import com.calvelia.nfresponder.apis.utils.logcat.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.sin

private class AmplitudeLoop(
  private val record: AudioRecord?,
  private val repo: ChannelsRepoImpl,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // First attempt: real AudioRecord
    if (record != null) {
      val buf = ShortArray(1024)
      var consecutiveSilence = 0
      var anyRealSignal = false
      try {
        while (scope.isActive) {
          val read = record.read(buf, 0, buf.size)
          // A negative count is an AudioRecord error code; it ends real capture and leads to the
          // generated fallback.
          if (read < 0) break
          if (read == 0) continue
          var peak = 0
          for (j in 0 until read) {
            val v = buf[j].toInt().let { if (it < 0) -it else it }
            if (v > peak) peak = v
          }
          if (peak < 80) {
            consecutiveSilence++
            if (!anyRealSignal && consecutiveSilence >= 20) {
              Log.infoLog("ChannelsRepoImpl", "AudioRecord silenced by SDK \u2014 switching to generated waveform")
              break
            }
          } else {
            anyRealSignal = true
            consecutiveSilence = 0
          }
          // A peak of 375 gives 0.5, and peaks of 750 and above clip to 1.
          val normalized = (peak / 750f).coerceIn(0f, 1f)
          repo.amplitudeMutable.tryEmit(normalized)
        }
      } finally {
        try { record.stop() } catch (_: Exception) {}
        record.release()
      }
    }

    if (!scope.isActive) return

    // Fallback: synthetic voice-like waveform
    Log.infoLog("ChannelsRepoImpl", "Using generated waveform animation")
    val startTime = System.currentTimeMillis()
    while (scope.isActive) {
      val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
      // The sum peaks at 0.80 and can dip to -0.18, so only the 0.05 floor ever clamps.
      val amp = (
        0.25 +
        sin(elapsed * 2.8) * 0.20 +
        sin(elapsed * 4.9 + 0.7) * 0.15 +
        sin(elapsed * 7.1 + 2.3) * 0.08 +
        Math.random() * 0.12
      ).toFloat().coerceIn(0.05f, 0.85f)
      repo.amplitudeMutable.tryEmit(amp)
      delay(50)
    }
  }
}
