package com.calvelia.nfresponder.apis.ui.maps

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Holds the map view that a fragment shows in its container, and keeps the view in step with the
 * fragment's lifecycle once registered as its observer. Work asked for before the map is ready
 * waits and runs when it is.
 */
open class EsriMapViewModel(context: Context) : DefaultLifecycleObserver {

    protected val mapView: MapView = MapView(context)
    protected var map: GoogleMap? = null
        private set
    private val pendingActions = ArrayList<(GoogleMap) -> Unit>()
    private var created = false

    /**
     * Puts the map view into [container]: behind the children already there with [atBack], else
     * after them. A view attached elsewhere is moved.
     */
    fun attachTo(container: ViewGroup, atBack: Boolean) {
        (mapView.parent as? ViewGroup)?.removeView(mapView)
        val params = if (container is LinearLayout) {
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        } else {
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        if (atBack) container.addView(mapView, 0, params) else container.addView(mapView, params)
        mapView.getMapAsync { googleMap ->
            map = googleMap
            val actions = ArrayList(pendingActions)
            pendingActions.clear()
            actions.forEach { it(googleMap) }
        }
    }

    /** Runs [action] on the map now, or once it is ready. */
    protected fun withMap(action: (GoogleMap) -> Unit) {
        val current = map
        if (current != null) action(current) else pendingActions.add(action)
    }

    /** Removes every marker from the map. */
    fun clearMarkers() {
        withMap { it.clear() }
    }

    /** Adds a marker made from [options] to the map, now or once it is ready. */
    fun addMarker(options: MarkerOptions) {
        withMap { it.addMarker(options) }
    }

    override fun onCreate(owner: LifecycleOwner) {
        if (!created) {
            mapView.onCreate(null)
            created = true
        }
    }

    override fun onStart(owner: LifecycleOwner) = mapView.onStart()

    override fun onResume(owner: LifecycleOwner) = mapView.onResume()

    override fun onPause(owner: LifecycleOwner) = mapView.onPause()

    override fun onStop(owner: LifecycleOwner) = mapView.onStop()

    override fun onDestroy(owner: LifecycleOwner) {
        pendingActions.clear()
        mapView.onDestroy()
        created = false
        map = null
        owner.lifecycle.removeObserver(this)
    }
}
