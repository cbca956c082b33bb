/*
 * Lets the user pick a coordinate on a Google map and hands it to coordinateCallback. onCreateView
 * inflates the layout and asks the child map fragment for the map. onMapReady then sets the camera
 * from the fragment arguments and places the marker. Each tap or long press moves that marker, and
 * the info window or the confirm button reports its position. The marker title first shows a
 * generic label and is later replaced by a reverse-geocoded address.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks.mappicker

import android.location.Geocoder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.binding.MapPickerBinding
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import app.dimens.ActivityHelper
import geo.formatLatLng
import kotlinx.coroutines.delay
import app.localization.LocalizedStrings

class MapPicker : AbstractMapPicker() {
    private var binding: MapPickerBinding? = null

    private var marker: Marker? = null
    /**
     * Throws a NullPointerException if called before onCreateView binds the layout or after
     * onDestroyView clears it.
     */
    private fun getBinding(): MapPickerBinding {
        return binding!!
    }

    /**
     * Only assigned in onConfirmClick, so reading it before a confirmation throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedPosition: LatLng

    private fun moveCameraTo(
        map: GoogleMap, coordinates: LatLng, zoomLevel: Float
    ) {
        val update = CameraUpdateFactory.newCameraPosition(
            CameraPosition.fromLatLngZoom(
                coordinates, zoomLevel
            )
        )
        map.moveCamera(update)
    }

    private fun setupMarker(googleMap: GoogleMap, c: LatLng) {
        // Removing the previous marker first keeps at most one marker on the map, so marker always
        // holds the current pick.
        marker?.remove()

        marker = googleMap.addMarker(
            MarkerOptions().position(c).title(LocalizedStrings.getStringFromContext(R.string.coordinate))
                .snippet(formatLatLng(c, 3))
        )
        marker?.showInfoWindow()
        // Captures the marker this call created, so the geocode coroutine can tell whether a newer
        // pick has replaced it.
        val placedMarker = marker

        // Replace the marker title with the reverse-geocoded address once it is available
        launchOnMain {
            // Yields null when the fragment has no activity. An empty list from the Geocoder
            // becomes a null address through firstOrNull.
            val result = JMCoroutines.withContext {
                activity?.let { safeActivity ->
                    Geocoder(safeActivity).getFromLocation(c.latitude, c.longitude, 1)
                }
            }
            // Drops the result if another tap replaced the marker while geocoding ran, so a stale
            // address never lands on the newer marker.
            val address = result?.firstOrNull()?.takeIf { marker === placedMarker }
            address?.let {
                marker?.title = (0..it.maxAddressLineIndex).joinToString("\n") { i -> it.getAddressLine(i) }
                marker?.showInfoWindow()
            }
        }

        googleMap.animateCamera(CameraUpdateFactory.newLatLng(c))

        // Registered again on every placement; each call replaces the previous listener.
        googleMap.setOnInfoWindowClickListener { onInfoWindowClick(it) }
    }

    private fun onMapReady(googleMap: GoogleMap) {
        // Falls back to 0,0 when no LatLon argument was passed.
        val coordinates = arguments?.getParcelable<LatLng>("LatLon") ?: LatLng(0.0, 0.0)

        // With no arguments bundle the zoom is 2. With a bundle that has no Zoom key it is 15.
        val initialZoom = arguments?.getFloat("Zoom", 15f) ?: 2f
        moveCameraTo(googleMap, coordinates, initialZoom)

        setupMarker(googleMap, coordinates)

        googleMap.setOnMapLongClickListener { coordinates ->
            handleMapLongClick(googleMap, coordinates)
        }
        // Plain taps use the same handler as long presses, so both gestures move the marker.
        googleMap.setOnMapClickListener { coordinates ->
            handleMapLongClick(googleMap, coordinates)
        }

        getBinding().applyCoordinateButton?.setOnClickListener {
            onConfirmClick(it)
        }
    }

    private fun handleMapLongClick(map: GoogleMap, coordinates: LatLng) {
        setupMarker(map, coordinates)
    }

    /**
     * Reports this.marker's position instead of the clicked marker argument. Only one marker
     * exists, so the two match.
     */
    private fun onInfoWindowClick(marker: Marker) {
        val callback = coordinateCallback
        this.marker?.position?.let {
            callback(it)
        }
    }

    /**
     * Does nothing while no marker exists.
     */
    private fun onConfirmClick(view: View) {
        marker?.position?.let {
            selectedPosition = it
            coordinateCallback(selectedPosition)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.google_map_picker_layout, container, false)
        binding = MapPickerBinding.bind(view)

        val mapFragment =
            childFragmentManager.findFragmentById(com.calvelia.nfresponder.apis.R.id.map) as SupportMapFragment
        // onMapReady runs later, once the map has loaded, and it calls getBinding, so the binding
        // must still be set at that point.
        mapFragment.getMapAsync(this::onMapReady)

        launchOnMain {
            // Window configuration runs 400 ms after the view is created.
            delay(400)
            ActivityHelper.instance.configureWindow(activity)
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding makes any later getBinding call fail at once.
        binding = null
    }
}
