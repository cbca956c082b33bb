package telemetry

/**
 * Unit responsible for vending [Tracer] implementations
 */
public interface TracerProvider {

    /**
     * Get a [Tracer] instance for the given [scope]
     */
    public fun getTracer(scope: String): Tracer

    /**
     * Default is NoOpTracerProvider, so spans created through it record nothing.
     */
    public companion object {
        /**
         * Accessor for getting a default [TracerProvider] instance.
         */
        public val Default: TracerProvider = NoOpTracerProvider
    }
}
