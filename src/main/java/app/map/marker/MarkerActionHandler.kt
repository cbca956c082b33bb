/*
 * Turns a tap on a map marker into an action chosen by the marker's class type. Mission and
 * incident markers pass an incident bundle under the "SelectDashItem" key to the caller's
 * callback. Asset markers pass their class id with an empty bundle. Responder, user and unit
 * markers dial the marker's phone number. POI markers pass their title with a geometry bundle. The
 * object keeps no state, and any other class type does nothing.
 */
package app.map.marker

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import app.phone.PhoneDialer
import com.calvelia.nfresponder.apis.features.map.model.ClassType
import com.calvelia.nfresponder.apis.features.map.model.MarkerData
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper
import geo.GeometryBundles

object MarkerActionHandler {

    /**
     * The callback gets a key and a Bundle, and its Boolean result is never read here. Incident
     * markers reuse the mission handler, so both open the same dashboard item.
     */
    fun dispatch(context: Context, markerData: MarkerData, action: (String, Bundle) -> Boolean) {
        when (markerData.classType) {
            ClassType.Mission -> handleMission(context, markerData, action)
            ClassType.Incident -> handleMission(context, markerData, action)
            ClassType.Responder -> handleResponder(context, markerData, action)
            ClassType.User -> handleUser(context, markerData, action)
            ClassType.Unit -> handleUnit(context, markerData, action)
            ClassType.Asset -> handleAsset(context, markerData, action)
            ClassType.POI -> handlePoi(context, markerData, action)
            else -> {}
        }
    }

    private fun handleMission(
        context: Context,
        markerData: MarkerData,
        action: (String, Bundle) -> Boolean
    ) {
        val clazz = markerData.properties?.clazz
        // If properties or clazz is null, no callback is made.
        clazz?.let {
            val id = it.id
            // The org and user ids are read from ConfigurationStore at tap time, so the bundle
            // reflects whoever is signed in when the marker is tapped.
            val orgId = ConfigurationStore.instance.orgId
            val userId = ConfigurationStore.instance.userId
            val bundle = IntentHelper.createIncidentBundle(orgId, userId, id)
            // The key is the fully qualified class name of HubKeys, not a short constant.
            bundle.putString(HubKeys::class.java.name, "RESPONDER")
            action("SelectDashItem", bundle)
        }
    }

    private fun handleAsset(
        context: Context,
        markerData: MarkerData,
        action: (String, Bundle) -> Boolean
    ) {
        val assetClass = markerData.properties?.clazz
        if (assetClass != null) {
            // The id itself is the callback key, e.g. id 42 gives action("42", empty Bundle).
            action(assetClass.id.toString(), Bundle())
        }
    }

    private fun handleResponder(
        context: Context,
        markerData: MarkerData,
        action: (String, Bundle) -> Boolean
    ) {
        val phoneNumber = markerData.properties?.phoneNumber
        phoneNumber?.let {
            // A null or empty number is skipped, so the dialer never opens with nothing to call.
            if (!TextUtils.isEmpty(it)) {
                PhoneDialer.callNumber(context, it)
            }
        }
    }

    private fun handleUser(
        context: Context,
        markerData: MarkerData,
        action: (String, Bundle) -> Boolean
    ) {
        markerData.properties?.phoneNumber?.let {
            if (!TextUtils.isEmpty(it)) PhoneDialer.callNumber(context, it)
        }
    }

    private fun handleUnit(
        context: Context,
        markerData: MarkerData,
        action: (String, Bundle) -> Boolean
    ) {
        markerData.properties?.phoneNumber?.let {
            if (!TextUtils.isEmpty(it)) PhoneDialer.callNumber(context, it)
        }
    }

    private fun handlePoi(
        context: Context,
        markerData: MarkerData,
        action: (String, Bundle) -> Boolean
    ) {
        val markerGeometry = markerData.markerGeometry
        // Without geometry the callback is not made, even if a title exists.
        markerGeometry?.let { geometry ->
            val title = markerData.properties?.title ?: "Undefined"
            action(title, GeometryBundles.toBundle(geometry))
        }
    }
}
