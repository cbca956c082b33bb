/*
 * Factory for named instruments. Each method takes a name plus optional units and description.
 * Three methods return a recorder. The gauge instead takes a callback that receives a
 * Recorder<Long>, and it returns a Stopwatch2 handle.
 */
package telemetry.metrics

interface Meter {
    fun createObservableGauge(
        name: String,
        callback: (Recorder<Long>) -> Unit,
        units: String?,
        description: String?
    ): Stopwatch2

    fun createLongCounter(
        name: String,
        units: String?,
        description: String?
    ): LongRecorder

    fun createDoubleHistogram(
        name: String,
        units: String?,
        description: String?
    ): ValueRecorder<Double>

    fun createLongHistogram(
        name: String,
        units: String?,
        description: String?
    ): ValueRecorder<Long>
}
