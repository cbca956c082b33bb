package com.calvelia.nfresponder.apis.ui.maps

import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/**
 * The map of the coordinate picker: it opens at a given point and zoom, and the picked coordinate
 * is whatever lies at the centre of the map.
 */
class EsriMapPickerViewModel(context: Context) : EsriMapViewModel(context) {

    private var start: LatLng? = null

    /** The point at the centre of the map; the start point until the map is ready, null before [initialize]. */
    val center: LatLng?
        get() = map?.cameraPosition?.target ?: start

    /** Shows the map behind the picker's own views in [container], centred on [start] at [zoom]. */
    fun initialize(container: ViewGroup, start: LatLng, zoom: Float) {
        this.start = start
        attachTo(container, true)
        withMap { it.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(start, zoom))) }
    }
}
