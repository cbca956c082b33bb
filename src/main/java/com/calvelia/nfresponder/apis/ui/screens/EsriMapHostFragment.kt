/*
 * Shows the Esri map in the fragment's inflated container and draws dashboard users, points of
 * interest and incidents on it as markers. onCreateView inflates the layout, creates an image
 * loader for that view and registers a listener with the DashboardDataStore singleton, which
 * onDestroyView removes again. onViewCreated creates the EsriMapViewModel, attaches it to the root
 * view and binds it to the fragment lifecycle. Each data update is posted through
 * JobManager.runMain, clears all markers, then asks the loader for each item's icon; a marker is
 * added when its bitmap arrives, scaled to 25dp wide.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.dashboard.DashboardDataStore
import com.calvelia.nfresponder.apis.model.dashboard.MapDataFetcher
import com.calvelia.nfresponder.apis.model.dashboard.data_structs.TaskDescriptor
import com.calvelia.nfresponder.apis.ui.maps.EsriMapViewModel
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.dimens.DpConverter
import app.model.json.Incident
import app.model.json.User2
import app.model.json.PointOfInterest
import kotlin.math.abs
import image.loader.ImageLoader
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * A fragment that hosts the Esri map view inside its layout container
 * and shows dashboard data on it as markers.
 */
class EsriMapHostFragment : CustomArgsFragment(), KoinComponent {

    /**
     * Resolved lazily through Koin on first use.
     */
    private val mapDataFetcher: MapDataFetcher by inject()

    /**
     * Assigned in onViewCreated; updateMapFromDashboard and the bitmap callbacks read it.
     */
    private lateinit var esriMapViewModel: EsriMapViewModel
    private var dashboardListener: DashboardMapListener? = null


    private var iconLoader: ImageLoader? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.map_container_fragment, container, false)
        // A new icon loader is created for each view.
        iconLoader = ImageLoader(view.context, 1024 * 512)

        // Register as dashboard data listener
        dashboardListener = DashboardMapListener()
        DashboardDataStore.getInstance().addDataReadyListener(dashboardListener!!)

        return view
    }

    override fun onDestroyView() {
        // The listener registered in onCreateView is unregistered with its view.
        dashboardListener?.let { DashboardDataStore.getInstance().removeDataReadyListener(it) }
        super.onDestroyView()
    }

    /**
     * Listener for dashboard data updates.
     * Implements DataReadyListener to receive task, incident, and POI data
     * from the dashboard and convert them for map display.
     */
    private inner class DashboardMapListener : DashboardDataStore.DataReadyListener {
        /**
         * Task data is not drawn on the map.
         */
        override fun onTasksReady(tasks: ArrayList<TaskDescriptor>) {
        }

        override fun onIncidentsAndPoisReady(
            dashboardIncidents: ArrayList<Incident>,
            dashboardMobileUsers: ArrayList<User2>,
            pois: ArrayList<PointOfInterest>
        ) {
            // The marker rebuild is posted through JobManager.runMain instead of running on the
            // calling thread.
            JobManager.runMain {
                updateMapFromDashboard(this@EsriMapHostFragment, dashboardMobileUsers, pois, dashboardIncidents)
            }
        }

        private fun updateMapFromDashboard(
            fragment: EsriMapHostFragment,
            users: ArrayList<User2>?,
            pois: ArrayList<PointOfInterest>,
            incidents: ArrayList<Incident>?
        ) {
            val vm = fragment.esriMapViewModel
            // Clearing first makes each update replace every marker. Icons load asynchronously, so
            // new markers appear one by one as their bitmaps arrive.
            vm.clearMarkers()
            // Users
            users?.forEach { u ->
                fragment.placeMarker(u.iconUrl, u.latitude, u.longitude)
            }

            // POIs
            pois.forEach { poi ->
                fragment.placeMarker(poi.iconUrl, poi.latitude, poi.longitude)
            }

            // Incidents
            incidents?.forEach { inc ->
                fragment.placeMarker(inc.kindIconUrl, inc.latitude, inc.longitude)
            }
        }
    }
    private fun placeMarker(iconUrl: String, lat: Double, lon: Double) {
        // Without an activity or a loader, no marker is placed.
        val act = activity ?: return
        val loader = iconLoader ?: return

        // Coordinates with |lat| above 90, or |lon| above 180, are dropped without a marker.
        if (abs(lat) <= 90.0 && abs(lon) <= 180.0) {
            loader.loadWithCallback(iconUrl, object : ImageLoader.BitmapCallback {
                override fun onBitmapReady(uri: String, bitmap: Bitmap?) {
                    val markerOptions = MarkerOptions().position(LatLng(lat, lon))
                    if (bitmap != null) {
                        // Height keeps the aspect ratio in integer math. For example, if 25dp is
                        // 75px and the bitmap is 64x96, the height is 96*75/64 = 112.
                        val scaledWidth = DpConverter.dpToPx(act, 25)
                        val scaledHeight = bitmap.height * scaledWidth / bitmap.width
                        val scaledIcon = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false)
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(scaledIcon))
                        // A marker is added only when a bitmap was delivered, so an icon that
                        // fails to load leaves its item off the map.
                        esriMapViewModel.addMarker(markerOptions)
                    }
                }
            })
        }
    }

    private fun setupEsriMapViewModel(fragmentView: View) {
        val ctx = requireContext()
        val vm = EsriMapViewModel(ctx)
        // The root of map_container_fragment must be a ViewGroup, or this cast throws.
        val container = fragmentView as ViewGroup
        vm.attachTo(container, false)
        // Registered as an observer so the view model receives this fragment's lifecycle events.
        lifecycle.addObserver(vm)
        esriMapViewModel = vm
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupEsriMapViewModel(view)
    }

    companion object
}
