package geometry

import android.graphics.PointF
import android.location.Location
import android.os.Bundle
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.LatLng
import geo.GeometryBundles
import kotlin.math.abs
import kotlin.math.hypot

/** The position a bundle from GeometryBundles.toBundle carries. */
fun Bundle.latLngOf(): LatLng =
    LatLng(getDouble(GeometryBundles.LATITUDE), getDouble(GeometryBundles.LONGITUDE))

/** Whether [other] is a fix within [meters] of this one; false without one. */
fun Location.isCloseTo(other: Location?, meters: Int): Boolean =
    other != null && distanceTo(other) < meters

/**
 * Whether [other] shows about the same region: each corner moved by less than [percent] of the
 * region's height and width. False without one.
 */
fun Projection.isSimilar(other: Projection?, percent: Int): Boolean {
    if (other == null) return false
    val a = visibleRegion.latLngBounds
    val b = other.visibleRegion.latLngBounds
    val latTolerance = abs(a.northeast.latitude - a.southwest.latitude) * percent / 100.0
    val lngTolerance = abs(a.northeast.longitude - a.southwest.longitude) * percent / 100.0
    return abs(a.northeast.latitude - b.northeast.latitude) <= latTolerance &&
        abs(a.southwest.latitude - b.southwest.latitude) <= latTolerance &&
        abs(a.northeast.longitude - b.northeast.longitude) <= lngTolerance &&
        abs(a.southwest.longitude - b.southwest.longitude) <= lngTolerance
}

/** The straight-line distance between two screen points, in pixels. */
fun PointF.distance(other: PointF): Float = hypot(x - other.x, y - other.y)

fun PointF.distanceTo(other: PointF): Float = distance(other)
