/*
 * global always resolves to DefaultMeterProvider, so every meter obtained through it is NoopMeter.
 */
package telemetry.metrics

interface MeterProvider {
    fun getMeter(scope: String): Meter

    companion object {
        private val provider: MeterProvider = DefaultMeterProvider

        val global: MeterProvider
            get() = provider
    }
}
