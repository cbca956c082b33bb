/*
 * Draws an accuracy circle on the map for each circle delta and keeps the drawn circles keyed by
 * their class id. The base layer routes each delta here by its change type, so a later delta for
 * the same id can remove or re-create its circle.
 */
package app.map.overlay

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.map.model.CircleDataDelta
import geo.GeometryBundles

class CircleLayer(
    context: Context,
    map: GoogleMap,
    progress: (isLoading: Boolean, message: String?) -> Unit
) : DeltaLayer<CircleDataDelta>(context, map, progress) {
    private val circles = mutableMapOf<Long, Circle>()

    override fun addItem(item: CircleDataDelta) {
        val point = item.circleData.markerGeometry?.let {
            GeometryBundles.toLatLng(it)
        } ?: return
        // A delta without geometry or accuracy draws nothing, and the accuracy value is used
        // directly as the radius in meters.
        val meters = item.circleData.properties?.accuracy ?: return
        val options = CircleOptions()
            .fillColor(ContextCompat.getColor(context, R.color.accuracyCircle))
            .center(point)
            .radius(meters)
            .strokeWidth(2f)
            .strokeColor(ContextCompat.getColor(context, R.color.tealish))
            .zIndex(0.1f)
        val circle = map.addCircle(options)
        circles[item.circleData.properties.clazz.id] = circle
    }

    /**
     * Returns null when the delta has no id or no circle is stored for it; otherwise it removes
     * the circle from the map and from the table.
     */
    override fun removeItem(item: CircleDataDelta): Unit? =
        item.circleData.properties?.clazz?.id?.let { id ->
            val removed = circles[id]?.remove()
            circles.remove(id)
            removed
        }

    override fun ensureItem(item: CircleDataDelta) {
        item.circleData.properties?.clazz?.id?.let { id ->
            if (id !in circles)
                addItem(item)
        }
    }
}
