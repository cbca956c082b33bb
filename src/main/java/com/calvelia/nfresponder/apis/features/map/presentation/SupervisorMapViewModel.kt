/*
 * Feeds a map screen with markers, circles and polygons, driven by location fixes. Each fix is
 * turned into a projection, the projection is loaded through the repository on the IO dispatcher,
 * and each LiveData gets a Resource: loading first, then success or error. createLocationSource
 * builds the listener that the map's LocationSource adds to the location tracker on activate and
 * removes on deactivate. Selection starts from the map data store's lock marker. While a selection
 * is pinned, location reports are replaced by the marker's position, and marker reloads look the
 * marker up again by class id.
 */
package com.calvelia.nfresponder.apis.features.map.presentation

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.map.model.CircleDataDelta
import com.calvelia.nfresponder.apis.features.map.model.MarkerData
import com.calvelia.nfresponder.apis.features.map.model.MarkerDataDelta
import com.calvelia.nfresponder.apis.features.map.model.NProjection
import com.calvelia.nfresponder.apis.features.map.model.PolygonFeatureDelta
import com.calvelia.nfresponder.apis.features.map.repo.SupervisorMapRepo
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.location3.LocationListener2
import app.location3.LocationRequest2
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import geo.AssetDetailsEffect
import geo.GeometryBundles
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SupervisorMapViewModel(application: Application) : AndroidViewModel(application),
    @Suppress("DEPRECATION") LifecycleObserver,
    KoinComponent {
    /**
     * Koin resolves this lazily on first access, which happens during construction because the two
     * selection fields below read its map data store.
     */
    private val repo: SupervisorMapRepo by inject()

    private val locationTracker = AssetDetailsEffect(application)

    /**
     * Pinned exactly when the data store held a lock marker when the view model was built.
     */
    var selectionPinned = repo.mapDataStore.getLockMarker() != null

    var selectedMarker: MarkerData? = repo.mapDataStore.getLockMarker()
        private set

    /**
     * Clears both the in-memory selection and the stored lock; selectedMarkerData keeps its last
     * value.
     */
    fun reset() {
        selectionPinned = false
        selectedMarker = null
        repo.mapDataStore.resetLock()
    }

    /**
     * Ignored while pinned. A null marker clears selectedMarker but leaves selectedMarkerData
     * unchanged, because only non-null markers are posted.
     */
    fun selectMarker(marker: MarkerData?) {
        if (selectionPinned) return
        selectedMarker = marker
        marker?.let { selectedMarkerData.value = it }
    }

    /**
     * Unpins first, otherwise the pinned guard in selectMarker would drop the null selection.
     */
    fun clearSelection() {
        selectionPinned = false
        selectMarker(null)
    }

    val loading = MutableLiveData(false)
    val selectedMarkerData = MutableLiveData<MarkerData?>()

    /**
     * All three lists show loading with an empty list until their first load finishes.
     */
    val circles = MutableLiveData<Resource<List<CircleDataDelta>>>(Resource.loading(emptyList()))
    val polygons = MutableLiveData<Resource<List<PolygonFeatureDelta>>>(Resource.loading(emptyList()))
    val markers = MutableLiveData<Resource<List<MarkerDataDelta>>>(Resource.loading(emptyList()))

    inner class LocationUpdatesListener(
        private val onChangedAction: (Location) -> NProjection?,
    ) : LocationListener2 {
        var googleListener: OnLocationChangedListener? = null

        // Passes the fix to the map, then runs onChangedAction on the main thread. A non-null
        // projection reloads markers without pausing the tracker. Polygons load only after that,
        // and only if the polygon filter is on, since loadMarkers suspends until it finishes.
        override fun onLocation(location: Location) {
            var reported = location
            // While a selection is pinned, the selected marker's position is reported instead.
            if (selectionPinned) {
                // Falls back to the raw fix when nothing is selected or its geometry yields no
                // location.
                reported = selectedMarker?.markerGeometry
                    ?.let(GeometryBundles::toLocation)
                    ?: location
            }
            googleListener?.onLocationChanged(reported)
            viewModelScope.launch(viewModelScope.coroutineContext + Main) {
                onChangedAction(reported)?.let {
                    viewModelScope.launch {
                        loadMarkers(it, false)

                        if (repo.filtersRepo.isFilterEnabled(R.string.polygonFilter)) {
                            loadPolygons(it)
                        }
                    }
                }
            }
        }

        override fun onLocationReported(location: Location) {
        }
    }

    /**
     * Set by createLocationSource and cleared on deactivate. While it is null, the fixes from
     * refreshLocationNow are dropped.
     */
    private var locationListener: LocationUpdatesListener? = null

    /**
     * Asks once for the current location with a timeout argument of 5000 on IO. A fix goes through
     * the same onLocation path as tracked updates, on the main thread.
     */
    private fun refreshLocationNow() {
        viewModelScope.launch(viewModelScope.coroutineContext.plus(IO)) {
            LocationRequest2.create(getApplication())
                .requestUpdate()
                .getCurrentLocation(5000)
                ?.let { location ->
                    withContext(Main) {
                        locationListener?.onLocation(location)
                    }
                }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        // Resumes the tracker and then starts updates on it.
        locationTracker.resumeUpdates("ViewModel.onStart").apply {
            locationTracker.startUpdates()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        locationTracker.pauseUpdates("ViewModel.onStop")
    }

    override fun onCleared() {
        locationTracker.stopUpdates()
        super.onCleared()
    }

    suspend fun loadCircles(projection: NProjection) = withContext(viewModelScope.coroutineContext.plus(IO)) {
        circles.run {
            viewModelScope.launch(Main) {
                circles.value = Resource.loading(emptyList())
            }
            try {
                // The markers result is discarded here. The call only runs before getCircles,
                // which reads the loading flag and treats a null flag as false.
                repo.getMarkers(projection)
                Resource.success(repo.getCircles(loading.value ?: false))
            } catch (e: Throwable) {
                e.printStackTrace()
                // An exception with no message gives a null result, so circles stays in the
                // loading state.
                e.message?.let { Resource.error(it, emptyList()) }
            }.let { res ->
                viewModelScope.launch(Main) {
                    res?.let { circles.value = it }
                }
            }
        }
    }

    /**
     * reschedule defaults to true. Passing false or null skips both the pause and the resume,
     * which is how onLocation reloads while tracking keeps running.
     */
    suspend fun loadMarkers(projection: NProjection, reschedule: Boolean? = true) =
        withContext(viewModelScope.coroutineContext.plus(IO)) {
            // Tracking updates are paused while the markers load.
            if (reschedule == true) {
                locationTracker.pauseUpdates("ViewModel.getMarkers")
            }
            viewModelScope.launch(Main) {
                markers.value = Resource.loading(emptyList())
            }
            try {
                val res = Resource.success(repo.getMarkers(projection))
                viewModelScope.launch(Main) {
                    markers.value = res
                    // Circles are refreshed from the repository on the main thread, after the new
                    // markers are posted.
                    circles.value = Resource.success(repo.getCircles(loading.value ?: false))

                    // Looks the pinned marker up again by class id. Example: a pinned marker with
                    // id 7 is swapped for the new marker with id 7. If none matches,
                    // selectedMarker becomes null while selectionPinned stays true.
                    if (selectionPinned) {
                        selectedMarker = res.data.find {
                            it.markerData.properties?.clazz?.id == selectedMarker?.properties?.clazz?.id
                        }?.markerData
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                viewModelScope.launch(Main) {
                    e.message?.let { markers.value = Resource.error(it, emptyList()) }
                }
            } finally {
                // The finally block resumes tracking even when loading fails, so each pause is
                // paired with a resume.
                if (reschedule == true) {
                    locationTracker.resumeUpdates("ViewModel.getMarkers")
                }
            }
        }

    /**
     * Same flow as loadCircles: loading first, then success. A failure with no message leaves the
     * loading state in place.
     */
    suspend fun loadPolygons(projection: NProjection) =
        withContext(viewModelScope.coroutineContext.plus(IO)) {
            polygons.run {
                viewModelScope.launch(Main) {
                    polygons.value = Resource.loading(emptyList())
                }
                try {
                    repo.getPolygons(projection)
                        .let {
                            Resource.success(it)
                        }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    val msg = e.message
                    msg?.let { Resource.error(it, emptyList()) }
                }
            }.let { res ->
                viewModelScope.launch(Main) {
                    res?.let { polygons.value = it }
                }
            }
        }

    /**
     * The also block runs as soon as the source is built, before the map calls activate. It
     * replaces locationListener and asks for a current fix.
     */
    fun createLocationSource(
        onChangedAction: (Location) -> NProjection?
    ) =
        object :
            LocationSource {
            override fun activate(onGoogleLocationChangedListener: OnLocationChangedListener) {
                // Does nothing if deactivate already cleared the listener and no new source was
                // created since.
                locationListener?.also {
                    it.googleListener = onGoogleLocationChangedListener
                    locationTracker.addListener(it)
                }
            }

            override fun deactivate() {
                // The tracker's listener is removed before the reference is dropped, so no further
                // fixes reach the old map listener.
                locationTracker.removeListener(locationListener)
                locationListener = null
            }
        }.also {
            locationListener =
                LocationUpdatesListener(onChangedAction)
            refreshLocationNow()
        }
}
