package app.text2

/**
 * Tells whether char buffer pooling is switched off, by the system property
 * "ktor.internal.cio.disable.chararray.pooling" set to true; then charBufferPool hands out fresh
 * arrays instead of pooled ones.
 */
internal object PlatformCheck {
    fun isSupported(): Boolean =
        System.getProperty("ktor.internal.cio.disable.chararray.pooling")?.toBoolean() ?: false
}
