/*
 * Supplies Google Maps info-window content for markers whose tag holds MarkerData. getInfoWindow
 * returns null, so the default frame is kept and only getInfoContents builds the inner view. Each
 * call clears the view model's selected marker. It then sets the selection again only for a user
 * marker that is not the signed-in user.
 */
package app.map.marker

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.calvelia.nfresponder.apis.features.map.model.ClassType
import com.calvelia.nfresponder.apis.features.map.model.MarkerData
import com.calvelia.nfresponder.apis.features.map.presentation.SupervisorMapViewModel
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore

class MarkerInfoWindowAdapter(
    private val context: Context,
    private val viewModel: SupervisorMapViewModel
) : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker): View? = null

    override fun getInfoContents(marker: Marker): View {
        // Every marker shown with this adapter must carry MarkerData as its tag, or this cast
        // throws.
        val markerData = marker.tag as MarkerData
        // Clearing first means every marker type other than a non-self user ends with no
        // selection.
        viewModel.selectMarker(null)
        return when (markerData.classType) {
            ClassType.Mission, ClassType.Incident -> incidentView(context, markerData)
            ClassType.Responder -> responderView(context, markerData)
            ClassType.Asset -> assetView(context, markerData)
            ClassType.Unit -> unitView(context, markerData)
            ClassType.User -> userView(context, markerData).also {
                // This uses the same id comparison as inflateUserInfo, so the "me" label and an
                // empty selection always go together.
                val isActiveUser = ConfigurationStore.instance.userId == markerData.properties?.clazz?.id as Long
                viewModel.selectMarker(if (isActiveUser) null else markerData)
            }
            ClassType.POI -> poiView(context, markerData)
            else -> TextView(context).apply { text = markerData.properties?.title ?: "Undefined" }
        }
    }
}
