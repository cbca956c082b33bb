/*
 * Handle returned by Meter.createObservableGauge, exposing only stop.
 */
package telemetry.metrics

interface Stopwatch2 {
    fun stop()
}
