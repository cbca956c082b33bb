@file:JvmName("PolygonsKt")

package com.calvelia.nfresponder.apis.features.map.model

import com.google.android.gms.maps.model.LatLng

// Uses the outer ring only; coordinates are stored as [longitude, latitude]
fun PolygonGeometry.toLatLngList(): List<LatLng> {
    // Empty coordinates give an empty list; a point with fewer than two numbers throws.
    return coordinates.firstOrNull()?.map { LatLng(it[1], it[0]) } ?: emptyList()
}
