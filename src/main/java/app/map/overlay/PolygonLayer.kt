/*
 * Draws filled polygons for polygon deltas and tracks them by feature id, so that remove, update
 * and sustain deltas can find them.
 */
package app.map.overlay

import android.content.Context
import android.graphics.Color
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.calvelia.nfresponder.apis.features.map.model.PolygonFeatureDelta
import com.calvelia.nfresponder.apis.features.map.model.toLatLngList

class PolygonLayer(
    context: Context,
    map: GoogleMap,
    progress: (isLoading: Boolean, message: String?) -> Unit
) : DeltaLayer<PolygonFeatureDelta>(context, map, progress) {
    private val polygons = mutableMapOf<Long, Polygon>()

    override fun addItem(item: PolygonFeatureDelta) {
        // A feature with no geometry or no point list is skipped, and a missing fill colour falls
        // back to half-transparent black.
        item.polygonFeature.geometry?.toLatLngList()?.let { latLngList ->
            PolygonOptions().addAll(latLngList).apply {
                val color = item.polygonFeature.properties?.getFillArgb() ?: Color.argb(128, 0, 0, 0)
                this.fillColor(color)
            }
        }?.let { options ->
            val polygon = map.addPolygon(options)
            polygons[item.polygonFeature.id] = polygon
        }
    }

    /**
     * Returns null when no polygon is stored under the id.
     */
    override fun removeItem(item: PolygonFeatureDelta): Unit? {
        val removed = polygons[item.polygonFeature.id]?.remove()
        polygons.remove(item.polygonFeature.id)
        return removed
    }

    /**
     * A sustain delta leaves a stored polygon alone and adds the polygon only when none is stored.
     */
    override fun ensureItem(item: PolygonFeatureDelta) {
        if (item.polygonFeature.id !in polygons) addItem(item)
    }
}
