/*
 * Holds late-initialized context, HTTP manager and location service fields, plus a Places client
 * built from the context on first use.
 */
package app.core2

import android.content.Context
import app.location2.LocationService
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient
import com.pelberen.sdk.http.RetrofitManager
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class PlacesManager {
    lateinit var context: Context
    lateinit var retrofitManager: RetrofitManager
    lateinit var repository: LocationService

    private val logger: Logger = LoggerFactory.getLogger("PlacesManager")

    /**
     * Built lazily, so context must be assigned before the first access.
     */
    private val placesClient: PlacesClient by lazy { Places.createClient(context) }
}
