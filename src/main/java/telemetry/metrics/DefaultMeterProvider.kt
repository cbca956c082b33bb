package telemetry.metrics

/**
 * A default [MeterProvider] that always returns a [NoopMeter].
 */
object DefaultMeterProvider : MeterProvider {

    override fun getMeter(
        scope: String
    ): Meter {
        // The scope is ignored; every caller gets the same NoopMeter.
        return NoopMeter
    }
}
