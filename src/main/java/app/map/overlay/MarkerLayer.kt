/*
 * Draws icon markers for marker deltas, loading each icon asynchronously through a bitmap cache
 * and adding the marker only when the bitmap arrives. Drawn markers and loads still in flight are
 * both keyed by class id. Removing or updating an id drops its pending load, so a late callback
 * for a superseded load draws nothing.
 */
package app.map.overlay

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.calvelia.nfresponder.apis.features.map.model.BaseDiff
import com.calvelia.nfresponder.apis.features.map.model.MarkerDataDelta
import app.dimens.DpConverter
import image.loader.ImageLoader
import geo.GeometryBundles
import kotlin.math.abs

class MarkerLayer(
    context: Context,
    map: GoogleMap,
    progress: (isLoading: Boolean, message: String?) -> Unit
) : DeltaLayer<BaseDiff>(context, map, progress) {
    private val iconCache: ImageLoader by lazy {
        ImageLoader(context, 1024 * 512) }
    private val markers = mutableMapOf<Long, Marker?>()
    /**
     * The icon load still awaited for each id. A load whose id was removed or updated meanwhile
     * draws nothing.
     */
    private val pendingLoads = mutableMapOf<Long, ImageLoader.BitmapCallback>()

    /**
     * The layer is typed on the base diff, so any delta that is not a marker delta fails this
     * cast.
     */
    override fun addItem(item: BaseDiff) {
        addMarker(item as MarkerDataDelta)
    }

    override fun removeItem(item: BaseDiff) {
        removeMarker(item as MarkerDataDelta)
    }

    override fun ensureItem(item: BaseDiff) {
        ensureMarker(item as MarkerDataDelta)
    }

    protected fun addMarker(delta: MarkerDataDelta){
        val point = delta.markerData.markerGeometry?.let { GeometryBundles.toLatLng(it) } ?: return
        // Skip points whose coordinates are out of range
        if (!(abs(point.latitude) <= 90.0 && abs(point.longitude) <= 180.0)) return
        val url = delta.markerData.style.iconUrl
        val id = delta.markerData.properties?.clazz?.id
        // A load already in flight for this id keeps a repeated new or sustain delta from starting
        // a second one.
        if (id != null && id in pendingLoads) return
        val onLoaded = object: ImageLoader.BitmapCallback {
            override fun onBitmapReady(uri: String, bitmap: Bitmap?) {
                // On an update, removeMarker has dropped this callback and addMarker has stored a
                // new one, so the stale callback returns here. Loads without an id are never
                // tracked and always draw.
                if (id != null && pendingLoads[id] !== this) return
                id?.let { pendingLoads.remove(it) }
                val options = MarkerOptions()
                    .position(point)
                // A null bitmap adds no marker, and its pending entry is already gone, so the next
                // sustain delta starts a fresh load.
                if(bitmap != null) {
                    // Width is fixed at 25 dp in pixels and height keeps the aspect ratio by
                    // integer division, so a 100x200 bitmap at 50 px becomes 50x100.
                    val width = DpConverter.dpToPx(context, 25)
                    options.icon(BitmapDescriptorFactory.fromBitmap(
                        Bitmap.createScaledBitmap(bitmap, width, bitmap.height * width / bitmap.width, false))
                    )
                    val marker = map.addMarker(options)
                    marker?.tag = delta.markerData
                    delta.markerData.properties?.clazz?.id?.let {
                        markers[it] = marker
                    }
                }
            }
        }
        id?.let { pendingLoads[it] = onLoaded }
        iconCache.loadWithCallback(url, onLoaded)
    }

    protected fun ensureMarker(delta: MarkerDataDelta) {
        delta.markerData.properties?.clazz?.id?.let { id ->
            if (id !in markers) addMarker(delta)
        }
    }

    protected fun removeMarker(delta: MarkerDataDelta) {
        delta.markerData.properties?.clazz?.id?.let { id ->
            pendingLoads.remove(id)
            val marker = markers.remove(id)
            marker?.remove()
        }
    }
}
