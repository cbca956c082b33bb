/*
 * Builds the view shown inside a marker's info window. The public *View functions are the entry
 * points, and each one delegates to a private builder. Asset, incident, POI and other users'
 * markers inflate a layout with an underlined resource title, fill its text views and show "-" for
 * missing values. Responder and unit markers, and the signed-in user's own marker, get a bare
 * TextView instead. formatAddress is shared by the inflated layouts.
 */
package app.map.marker

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.map.model.MarkerData
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import util2.StringResolver
import androidx.core.text.HtmlCompat

fun incidentView(context: Context, markerData: MarkerData): View {
    return inflateIncidentInfo(context, markerData)
}

fun responderView(context: Context, markerData: MarkerData): View {
    return createTitleView(context, markerData)
}

fun assetView(context: Context, markerData: MarkerData): View {
    return inflateAssetInfo(context, markerData)
}

fun unitView(context: Context, markerData: MarkerData): View {
    return createUnitTitleView(context, markerData)
}

fun userView(context: Context, markerData: MarkerData): View {
    return inflateUserInfo(context, markerData)
}

fun poiView(context: Context, markerData: MarkerData): View {
    return inflatePoiInfo(context, markerData)
}

/**
 * Joins street, house, neighborhood and city, skipping empty parts, e.g. "Main", "5", "Old Town",
 * "Rome" gives "Main 5, Old Town Rome". A part's separator is added even when later parts are
 * absent, so street alone gives "Main ". When addressDetails is null the result is "-". When
 * addressDetails exists but every part is empty, the result is an empty string.
 */
fun formatAddress(markerData: MarkerData): String {
    var addressText = ""
    if (markerData.properties?.addressDetails != null) {
        if (!TextUtils.isEmpty(markerData.properties?.addressDetails?.street)) {
            addressText += markerData.properties?.addressDetails?.street + " "
        }
        if (!TextUtils.isEmpty(markerData.properties?.addressDetails?.house)) {
            addressText += markerData.properties?.addressDetails?.house + ", "
        }
        if (!TextUtils.isEmpty(markerData.properties?.addressDetails?.neighborhood)) {
            addressText += markerData.properties?.addressDetails?.neighborhood + " "
        }
        if (!TextUtils.isEmpty(markerData.properties?.addressDetails?.city)) {
            addressText += markerData.properties?.addressDetails?.city
        }
    } else {
        addressText = "-"
    }
    return addressText
}

private fun inflateAssetInfo(context: Context, markerData: MarkerData): View {
    val view: View =
        LayoutInflater.from(context).inflate(R.layout.supervisor_map_asset_info, null)
    val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
    // The <u> tags underline the resolved title. Flag 0 is HtmlCompat's legacy mode.
    titleTextView.text = HtmlCompat.fromHtml(
        "<u>" + StringResolver.resolve(
            context,
            R.string.asset
        ) + "</u>", 0
    )
    val nameTextView = view.findViewById<TextView>(R.id.nameTextView)
    nameTextView.text = markerData.properties?.title ?: "-"
    val aliasTextView = view.findViewById<TextView>(R.id.aliasTextView)
    aliasTextView.text = markerData.properties?.aliasName ?: "-"
    val addressTextView = view.findViewById<TextView>(R.id.addressTextView)
    addressTextView.text = formatAddress(markerData)
    return view
}

private fun inflateIncidentInfo(context: Context, markerData: MarkerData): View {
    val view: View =
        LayoutInflater.from(context).inflate(R.layout.supervisor_map_incident_info, null)
    val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
    titleTextView.text = HtmlCompat.fromHtml(
        "<u>" + StringResolver.resolve(
            context,
            R.string.incident
        ) + "</u>", 0
    )
    val nameTextView = view.findViewById<TextView>(R.id.nameTextView)
    nameTextView.text = markerData.properties?.title ?: "-"
    val addressTextView = view.findViewById<TextView>(R.id.addressTextView)
    addressTextView.text = formatAddress(markerData)
    val idTextView = view.findViewById<TextView>(R.id.idTextView)
    // This shows clazz.assignId, not clazz.id, and falls back to "-".
    idTextView.text = markerData.properties?.clazz?.assignId ?: "-"
    return view
}

private fun inflatePoiInfo(context: Context, markerData: MarkerData): View {
    val view: View =
        LayoutInflater.from(context).inflate(R.layout.supervisor_map_poi_info, null)
    val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
    titleTextView.text =
        HtmlCompat.fromHtml("<u>" + StringResolver.resolve(context, R.string.poi) + "</u>", 0)
    val nameTextView = view.findViewById<TextView>(R.id.nameTextView)
    nameTextView.text = markerData.properties?.title ?: "-"
    val addressTextView = view.findViewById<TextView>(R.id.addressTextView)
    addressTextView.text = formatAddress(markerData)
    return view
}

/**
 * No layout is inflated here, and only the title is shown. "Undefined" is used when it is missing.
 */
private fun createTitleView(context: Context, markerData: MarkerData): View {
    val titleView = TextView(context)
    titleView.text = markerData.properties?.title ?: "Undefined"
    return titleView
}

private fun createUnitTitleView(context: Context, markerData: MarkerData): View {
    val titleView = TextView(context)
    titleView.text = markerData.properties?.title ?: "Undefined"
    return titleView
}

private fun inflateUserInfo(context: Context, markerData: MarkerData): View {
    // The cast needs properties, clazz and a Long id to be present. It throws when the id is null
    // or is not a Long.
    val userId = markerData.properties?.clazz?.id as Long
    val isActiveUser = ConfigurationStore.instance.userId == userId
    // The signed-in user's own marker only shows a short label
    if (isActiveUser) {
        val view = TextView(context)
        view.text = StringResolver.resolve(context, R.string.me)
        return view
    }
    val view: View = LayoutInflater.from(context).inflate(R.layout.supervisor_map_user_info, null)
    val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
    titleTextView.text = HtmlCompat.fromHtml(
        "<u>" + StringResolver.resolve(
            context,
            R.string.user
        ) + "</u>", 0
    )
    val nameTextView = view.findViewById<TextView>(R.id.fullNameTextView)
    // properties cannot be null here, because a null properties would already have failed the cast
    // above, so these !! checks do not throw.
    nameTextView.text = markerData.properties!!.title ?: "-"
    val aliasTextView = view.findViewById<TextView>(R.id.aliasTextView)
    aliasTextView.text = markerData.properties!!.aliasName ?: "-"
    val phoneNumberTextView = view.findViewById<TextView>(R.id.phoneNumberTextView)
    phoneNumberTextView.text = markerData.properties!!.phoneNumber ?: "-"
    return view
}
