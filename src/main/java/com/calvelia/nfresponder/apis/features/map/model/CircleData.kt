/*
 * Pairs a marker geometry with its properties, and either one may be null.
 */
package com.calvelia.nfresponder.apis.features.map.model

data class CircleData(
    val markerGeometry: MarkerGeometry?,
    val properties: Properties?
)
