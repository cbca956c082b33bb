/*
 * Gauge handle from NoopMeter. stop does nothing, so repeated calls have no effect.
 */
package telemetry.metrics

object NoopStopwatch: Stopwatch2 {
    override fun stop() = Unit
}
