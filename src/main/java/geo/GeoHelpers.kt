package geo

import android.location.Location
import android.os.Bundle
import com.calvelia.nfresponder.apis.features.map.model.MarkerGeometry
import com.google.android.gms.maps.model.LatLng
import location.geo.ageMillis
import location.geo.isValid
import location.geo.realTimeStamp
import location.geo.safeExtras
import ws.formatCoordinate

/** The age of this fix in milliseconds. */
fun ageMillis(location: Location): Long = location.ageMillis()

fun isValid(location: Location): Boolean = location.isValid

/** Whether the fix has real coordinates: in range, and not the 0,0 of a missing fix. */
fun validLatLong(location: Location): Boolean =
    location.latitude in -90.0..90.0 && location.longitude in -180.0..180.0 &&
        !(location.latitude == 0.0 && location.longitude == 0.0)

/** The time the fix was really taken, as stored in its extras; -1 when unknown. */
fun Location.getRealTimeStamp(): Long = realTimeStamp

fun formatLatLng(latLng: LatLng, decimals: Int): String =
    "${latLng.latitude.formatCoordinate(decimals)}, ${latLng.longitude.formatCoordinate(decimals)}"

/** The point of a GeoJSON geometry, whose coordinates are longitude then latitude; null without them. */
fun MarkerGeometry.toLatLng(): LatLng? =
    if (coordinates.size < 2) null else LatLng(coordinates[1], coordinates[0])

object LocationUtils {
    private const val ORIGINAL_TIME = "OriginalTime"

    @JvmStatic
    fun ageMillis(location: Location): Long = location.ageMillis()

    /** Whether both are the same fix: same position taken at the same time. */
    @JvmStatic
    fun isSameFix(location: Location, other: Location?): Boolean =
        other != null && location.time == other.time &&
            location.latitude == other.latitude && location.longitude == other.longitude

    /** Keeps the time the fix was first received in its extras, when it is sent again later. */
    @JvmStatic
    fun setOriginalTime(location: Location, timeMs: Long) {
        location.safeExtras.putLong(ORIGINAL_TIME, timeMs)
    }
}

/** Positions of map geometries, and bundles carrying them to actions. */
object GeometryBundles {
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"

    @JvmStatic
    fun toLatLng(geometry: MarkerGeometry): LatLng? = geometry.toLatLng()

    @JvmStatic
    fun toLocation(geometry: MarkerGeometry): Location? = geometry.toLatLng()?.let {
        Location("").apply {
            latitude = it.latitude
            longitude = it.longitude
        }
    }

    /** A bundle with the geometry's latitude and longitude; empty when it has no point. */
    @JvmStatic
    fun toBundle(geometry: MarkerGeometry): Bundle = Bundle().apply {
        geometry.toLatLng()?.let {
            putDouble(LATITUDE, it.latitude)
            putDouble(LONGITUDE, it.longitude)
        }
    }
}
