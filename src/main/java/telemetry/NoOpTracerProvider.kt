package telemetry

/**
 * Hands out NoOpTracer for every scope; it is TracerProvider.Default.
 */
public object NoOpTracerProvider : TracerProvider {
    override fun getTracer(scope: String): Tracer = NoOpTracer
}
