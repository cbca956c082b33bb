/*
 * Converts Places autocomplete predictions, and asset JSON passed in a Bundle, into AddressResult
 * values. It also formats timestamps and HTML string resources for display. The PlaceAddressUtils
 * object at the end only forwards to the top-level functions, so both call styles give the same
 * results. The date formatter is created once on first use and is then shared by every
 * formatTimestamp call.
 */
package places

import android.content.Context
import android.os.Bundle
import android.text.Spanned
import com.google.android.libraries.places.api.model.PlaceTypes
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.gson.Gson
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import java.text.SimpleDateFormat
import java.util.Date
import app.time2.TimeUtil
import androidx.core.text.HtmlCompat
import wt.getStringResourceWithoutEscape

private val dateFormatter by lazy {
    createDateFormatter()
}

fun toAddressResults(
    findAutocompletePredictionsResponse: FindAutocompletePredictionsResponse
): List<AddressResult> {
    return findAutocompletePredictionsResponse.autocompletePredictions.map { prediction ->
        val type = if (prediction.types.contains(PlaceTypes.ROUTE)) {
            AddressResult.Type.Road
        } else {
            AddressResult.Type.Address
        }

        AddressResult(
            source = AddressResult.Source.Google,
            type = type,
            placeId = prediction.placeId,
            name = prediction.getPrimaryText(null).toString(),
            address = prediction.getSecondaryText(null).toString()
        )
    }.toList()
}

fun formatTimestamp(timeInMillis: Long?): String {
    return dateFormatter.format(
        Date(timeInMillis ?: TimeUtil.nowMillis())
    )
}

fun getHtmlText(
    context: Context,
    resId: Int
): Spanned {
    // 63 = compact HTML mode flags
    return HtmlCompat.fromHtml(getStringResourceWithoutEscape(context, resId), HtmlCompat.FROM_HTML_MODE_COMPACT)
}

fun assetFromBundle(
    gson: Gson,
    arguments: Bundle?
): AddressResult? {
    // A null Bundle, a missing "Asset" key, or JSON that parses to null all return null here.
    // Malformed JSON throws from Gson instead.
    val asset = arguments?.getString("Asset")?.let {
        gson.fromJson(it, AssetLookupDetailsItem::class.java)
    } ?: return null

    val source = AddressResult.Source.Asset
    // An entity id of zero or below marks a plain address, and a positive id marks a POI. For
    // example, 0 gives Address with placeId "0", and 42 gives POI with placeId "42".
    val type = if (asset.assetLocationEntityId <= 0) {
        AddressResult.Type.Address
    } else {
        AddressResult.Type.POI
    }
    val placeId = asset.assetLocationEntityId.toString()
    val name = asset.displayName
    // A missing street, icon URL or comment becomes an empty string, and missing coordinates
    // become 0.0 below.
    val address = asset.street ?: ""
    val iconUrl = asset.assetType?.iconUrl ?: ""
    val comment = asset.comment ?: ""

    return AddressResult(
        source = source,
        type = type,
        placeId = placeId,
        name = name,
        address = address,
        longitude = asset.longitude ?: 0.0,
        latitude = asset.latitude ?: 0.0,
        iconUrl = iconUrl,
        iconCodeId = -1,
        notes = comment,
        comment = comment,
        entrance = asset.entrance,
        family = "${asset.firstName} ${asset.lastName}"
    )
}

private fun createDateFormatter(): SimpleDateFormat {
    // The pattern puts 24-hour time first, then day/month/year. With no locale given, the device's
    // default locale applies.
    return SimpleDateFormat("HH:mm:ss dd/MM/yyyy")
}

/**
 * The helpers above, for callers that name them through PlaceAddressUtils.
 */
object PlaceAddressUtils {
    fun toAddressResults(findAutocompletePredictionsResponse: FindAutocompletePredictionsResponse): List<AddressResult> =
        places.toAddressResults(findAutocompletePredictionsResponse)

    fun formatTimestamp(timeInMillis: Long?): String = places.formatTimestamp(timeInMillis)

    fun getHtmlText(context: Context, resId: Int): Spanned = places.getHtmlText(context, resId)

    fun assetFromBundle(gson: Gson, arguments: Bundle?): AddressResult? = places.assetFromBundle(gson, arguments)
}
