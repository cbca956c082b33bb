/*
 * Shows a non-interactive Google map that carries markers for mobile users, points of interest and
 * incidents around the device. onCreateView registers a dashboard listener and adds, or on
 * recreation finds, a child SupportMapFragment. Once the map is ready, the camera moves to the
 * current location, and the map projection is captured half a second later. The first capture
 * starts a data fetch for the visible region. Each batch of dashboard data clears the map and adds
 * one marker per item as its icon loads. With location permission, a custom location source passes
 * fixes from LocationRequest2 to the map and recentres the camera.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.dimens.DpConverter
import app.location3.LocationListener2
import app.location3.LocationRequest2
import app.model.json.Incident
import app.model.json.PointOfInterest
import app.model.json.User2
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.dashboard.DashboardDataStore
import com.calvelia.nfresponder.apis.model.dashboard.MapDataFetcher
import com.calvelia.nfresponder.apis.model.dashboard.data_structs.TaskDescriptor
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import image.loader.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.math.abs

/**
 * The projection stays null until the first located camera move, so refreshIncidents and region
 * fetches do nothing before then.
 */
class MapHostFragment : CustomArgsFragment(), KoinComponent {

    /**
     * One callback shape serves both the camera recentring code and the adapter that feeds the
     * map's location source.
     */
    interface LocationCallback2 {

        /**
         * Called on the main thread; [location] is null when no location could be obtained
         */
        fun onLocationRunMain(location: Location?)
    }

    /**
     * Created in setupMap, and addMarker does nothing while it is still null.
     */
    private var imageLoader: ImageLoader? = null

    /**
     *  Google Map
     */
    private var map: GoogleMap? = null

    /**
     * This is the last captured map projection. Its first assignment triggers a fetch, while later
     * assignments only replace it.
     */
    private var projection: Projection? = null

    /**
     * Set by MapLocationSource.activate and cleared by deactivate, so deactivate removes the same
     * instance that activate registered.
     */
    private var locationListener: MapLocationListener? = null

    /**
     * Registered with the DashboardDataStore singleton in onCreateView.
     */
    private var dashboardListener: DashboardListener? = null

    /*
     * Injected dependency
     */
    private val fetcher: MapDataFetcher by inject()

    /**
     * The listener is registered before the map exists, and onIncidentsAndPoisReady skips drawing
     * while map is null. A null savedInstanceState marks first creation, so setupMap adds a new
     * map fragment rather than looking up the restored one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ret = inflater.inflate(R.layout.map_container_fragment, container, false)

        dashboardListener = DashboardListener().apply {
            DashboardDataStore.getInstance().addDataReadyListener(this)
        }

        setupMap(ret, savedInstanceState == null)

        return ret
    }

    /**
     * Coordinates outside ±90 latitude or ±180 longitude are dropped before any icon load starts.
     * The marker is created inside the load callback, so markers appear in the order their icons
     * finish loading.
     */
    private fun addMarker(iconUrl: String, latitude: Double, longitude: Double) {
        activity?.let { hostActivity ->
            imageLoader?.let { imageLoader ->
                // Skip coordinates that are out of range
                if (abs(latitude) <= 90 && abs(longitude) <= 180) {
                    imageLoader.loadWithCallback(iconUrl, object : ImageLoader.BitmapCallback {
                        override fun onBitmapReady(uri: String, bitmap: Bitmap?) {
                            val markerOptions = MarkerOptions()
                                .position(LatLng(latitude, longitude))
                            if (bitmap != null) {
                                // The icon is scaled to 25 dp wide and keeps its aspect ratio. For
                                // example, if 25 dp is 50 px, a 100x60 bitmap becomes 50x30,
                                // because 60*50/100 = 30 in integer math.
                                val width = DpConverter.dpToPx(hostActivity, 25)
                                markerOptions.icon(
                                    BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
                                        bitmap,
                                        width,
                                        bitmap.height * width / bitmap.width,
                                        false
                                    ))
                                )

                                // When the bitmap is null, no marker is added at all for that
                                // item.
                                map!!.addMarker(markerOptions)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * The blocking getCurrentLocation call runs on the IO dispatcher, and the result is posted
     * back to Main so callbacks can touch the map. A null context means the callback is never
     * invoked.
     */
    private fun asyncRequestLocation(context: Context?, callback: LocationCallback2) {
        context?.let { ctx ->
            lifecycleScope.launch(Dispatchers.IO) {
                LocationRequest2.create(ctx).requestUpdate()
                    .getCurrentLocation(5000).let { location ->

                        lifecycleScope.launch(Dispatchers.Main) {
                            callback.onLocationRunMain(location)
                        }

                    }
            }
        }
    }

    /**
     * Called before every redraw so markers from the previous data batch do not accumulate.
     */
    private fun clearMap() {
        map?.clear()
    }

    /**
     * The visible region's farRight and nearLeft corners serve as the top-right and bottom-left
     * bounds of the fetch.
     */
    private fun fetchDataInRegion(context: Context?, projection: Projection?) {
        context?.let {
            // Without permission to use the map projection, data is only fetched while in SOS
            val isPermissionForbidden = !PermissionProfileResolver().allowedToUseMapProjection()
            // A null result from PanicModel.getOrCreate would throw here, but this is only
            // evaluated when the projection permission is denied.
            if (isPermissionForbidden && !PanicModel.getOrCreate(context)!!.isInSos()) {
                return
            }

            // The projection must be non-null, and both callers pass a value they have already
            // checked or just assigned.
            val visibleRegion = projection!!.visibleRegion
            val topRight = visibleRegion.farRight
            val bottomLeft = visibleRegion.nearLeft

            fetcher.fetchMapData(topRight.latitude, topRight.longitude, bottomLeft.latitude, bottomLeft.longitude)
        }
    }

    /**
     * Zoom is fixed at 15. A null location leaves the camera where it is and captures no
     * projection.
     */
    private fun moveMapCameraToCentre(context: Context?, map: GoogleMap) {
        asyncRequestLocation(context, object : LocationCallback2 {
            override fun onLocationRunMain(location: Location?) {
                location?.let {
                    val latLng = LatLng(location.latitude, location.longitude)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f))

                    // Wait before setting projection
                    launchOnMain {
                        // The projection is read 500 ms after the camera move rather than
                        // immediately, matching the existing comment above.
                        delay(500)
                        activity?.let {
                            this@MapHostFragment.updateProjection(map, it)
                        }
                    }
                }
            }
        })
    }

    /**
     * For example, the first call with projection null stores it and fetches. Every later call
     * only replaces it, so later camera moves do not fetch by themselves.
     */
    private fun updateProjection(map: GoogleMap, hostActivity: Activity) {
        val firstProjection = projection == null
        projection = map.projection

        if (firstProjection) {
            fetchDataInRegion(hostActivity, projection)
        }
    }

    /**
     * Does nothing if the fragment is detached or no projection has been captured yet.
     */
    private fun refreshIncidents() {
        activity?.let { hostActivity ->
            projection?.let {
                fetchDataInRegion(hostActivity, it)
            }
        }
    }

    /**
     * The map fragment is tracked by the tag "MapFragmentTag". If a recreated fragment cannot be
     * found under that tag, the map is never set up.
     */
    private fun setupMap(container: View, firstTime: Boolean) {
        val context = container.context

        imageLoader = ImageLoader(context, 1024 * 512)

        val hostActivity = activity

        val fragment = if (firstTime) SupportMapFragment().also {
            childFragmentManager.beginTransaction()
                .add(container.id, it, "MapFragmentTag")
                .commit()
        }
        else childFragmentManager.findFragmentByTag("MapFragmentTag") as? SupportMapFragment

        fragment?.let {
            it.getMapAsync { map ->
                if (hostActivity != null && !hostActivity.isFinishing) {
                    // The map is stored only while the host activity is alive, which keeps the
                    // other methods' null checks meaningful.
                    this@MapHostFragment.map = map

                    // Disable gestures and zoom controls
                    map.uiSettings.setScrollGesturesEnabled(false)
                    // Scroll, rotate, tilt and zoom gestures are all off, so the camera moves only
                    // through this code.
                    map.uiSettings.setRotateGesturesEnabled(false)
                    map.uiSettings.setTiltGesturesEnabled(false)
                    map.uiSettings.setZoomGesturesEnabled(false)
                    map.uiSettings.setZoomControlsEnabled(false)

                    // One request object is shared by the location source and the my-location
                    // button handler.
                    val mapLocationRequest = LocationRequest2.create(hostActivity)
                    moveMapCameraToCentre(hostActivity, map)

                    val context = hostActivity.applicationContext
                    when {
                        // The when has a single branch. Without either location permission there
                        // is no location layer, source or button handler, but the camera move
                        // above was already requested.
                        ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ->
                        {
                            map.isMyLocationEnabled = true
                            // The map calls the source's activate once the my-location layer is
                            // enabled, and deactivate when it is turned off.
                            map.setLocationSource(MapLocationSource(this, map, mapLocationRequest, context))
                            map.run {
                                isMyLocationEnabled = true
                            }
                            map.run {
                                setOnMyLocationButtonClickListener {
                                    // fetchLocation is called synchronously on the main thread. A
                                    // null result skips the camera move, but the refresh below
                                    // still runs.
                                    val location: Location? = mapLocationRequest.fetchLocation()

                                    location?.let {
                                        val coordinates = LatLng(location.latitude, location.longitude)
                                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 15.0f))
                                        launchOnMain {
                                            delay(500)
                                            this@MapHostFragment.updateProjection(map, hostActivity)
                                        }
                                    }

                                    // This runs before the delayed updateProjection, so the fetch
                                    // uses the previously captured projection.
                                    refreshIncidents()

                                    // Returning true consumes the click, so the map's default
                                    // recentring does not also run.
                                    true
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bridges LocationRequest2 updates into the GoogleMap LocationSource contract and stores its
     * listener on the owning fragment.
     */
    private class MapLocationSource(
        private val fragment: MapHostFragment,
        private val map: GoogleMap,
        private val mapLocationRequest: LocationRequest2,
        private val context: Context
    ) : LocationSource {

        /**
         * Null locations are dropped, so the map only ever receives real fixes.
         */
        private class LocationCallbackAdapter(private val listener: LocationSource.OnLocationChangedListener) : LocationCallback2 {

            override fun onLocationRunMain(location: Location?) {
                location?.let {
                    listener.onLocationChanged(it)
                }
            }
        }

        /**
         * The listener registration covers ongoing updates, while the one-off asynchronous request
         * supplies an immediate first fix.
         */
        override fun activate(listener: LocationSource.OnLocationChangedListener) {
            fragment.locationListener = fragment.MapLocationListener(map, listener)
            mapLocationRequest.addListener(this.fragment.locationListener)

            fragment.asyncRequestLocation(context, LocationCallbackAdapter(listener))
        }

        override fun deactivate() {
            LocationRequest2.removeListener(this.fragment.locationListener)
            this.fragment.locationListener = null
        }

    }

    /**
     * onLocationReported is deliberately empty, and only onLocation drives the map.
     */
    private inner class MapLocationListener(private val googleMap: GoogleMap, private val listener: LocationSource.OnLocationChangedListener) : LocationListener2 {
        override fun onLocationReported(location: Location) {
        }

        override fun onLocation(location: Location) {
            activity?.let {
                JobManager.runMain {
                    listener.onLocationChanged(location)
                    // Each fix starts another asynchronous location request and camera move. After
                    // the first projection, that move no longer triggers a fetch.
                    moveMapCameraToCentre(it, googleMap)
                }
            }
        }
    }

    /**
     * Receives dashboard data and redraws the markers, while ignoring tasks.
     */
    private inner class DashboardListener : DashboardDataStore.DataReadyListener {
        override fun onTasksReady(tasks: ArrayList<TaskDescriptor>) {
            // Tasks are not shown on the map
        }

        override fun onIncidentsAndPoisReady(dashboardIncidents: ArrayList<Incident>, dashboardMobileUsers: ArrayList<User2>, pois: ArrayList<PointOfInterest>) {

            JobManager.runMain {
            map?.let {
                // The map is cleared first, then marker loads are queued for users, then POIs,
                // then incidents.
                clearMap()

                dashboardMobileUsers?.let {
                    for (mobileUser in dashboardMobileUsers) {
                        addMarker(mobileUser.iconUrl, mobileUser.latitude, mobileUser.longitude)
                    }
                }
                for (poi in pois) {
                    addMarker(poi.iconUrl, poi.latitude, poi.longitude)
                }

                dashboardIncidents?.let {
                    for (incident in dashboardIncidents) {
                        addMarker(incident.kindIconUrl, incident.latitude, incident.longitude)
                    }
                }
            }}
        }
    }

    companion object
}
