/*
 * Meter whose four factory methods each return a shared do-nothing singleton. Instrument code
 * therefore runs unchanged while nothing is stored. DefaultMeterProvider returns this for every
 * scope.
 */
package telemetry.metrics

object NoopMeter : Meter {
    override fun createLongCounter(
        name: String,
        units: String?,
        description: String?
    ): LongRecorder = NoopLongRecorder

    override fun createDoubleHistogram(
        name: String,
        units: String?,
        description: String?
    ): ValueRecorder<Double> = NoopDoubleValueRecorder

    /**
     * The callback is never invoked; NoopStopwatch is returned without using it.
     */
    override fun createObservableGauge(name: String, callback: (Recorder<Long>) -> Unit, units: String?, description: String?): Stopwatch2 = NoopStopwatch

    override fun createLongHistogram(name: String, units: String?, description: String?): ValueRecorder<Long> = NoopLongValueRecorder
}
