package httpengine

import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import io.ktor.client.engine.HttpClientEngineConfig

/**
 * Configuration for the ktor [AndroidClientEngine]
 */
class AndroidEngineConfig : HttpClientEngineConfig() {

    /**
     * Specifies the timeout value (in milliseconds) when connecting to the resource.
     */
    public var connectTimeoutMillis: Int = 100_000

    /**
     * Same unit as connectTimeoutMillis, and the default 100_000 is 100 seconds.
     */
    public var socketTimeoutMillis: Int = 100_000

    /**
     * Allows the assigning of a lambda that configures the Android [java.net.HttpURLConnection].
     */
    public var httpsConfigurer: (HttpsURLConnection) -> Unit = {}
    /**
     * Receiver lambda for plain HTTP connections. Both configurers default to doing nothing.
     */
    public var httpConfigurer: HttpURLConnection.() -> Unit = {}

}
