/*
 * Shows a supervisor map that, once location permission is granted, binds its overlay panels,
 * loads a Google map, and draws markers, polygons and circles from a view model. Layout binding
 * runs in onCreateView, while the layers, map settings, camera listeners and LiveData observers
 * are set up only in onMapReady. Camera moves pass through two throttled wrappers and request
 * reloads for the new projection. Location fixes recenter the camera only while the map is locked.
 * Lock state is shared between the mapLocked field, the lock switch and the repository's data
 * store, and the lock panel, info banner and selected-marker state update one another through
 * these.
 */
package com.calvelia.nfresponder.apis.features.map

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.map.model.CircleDataDelta
import com.calvelia.nfresponder.apis.features.map.model.ClassType
import com.calvelia.nfresponder.apis.features.map.model.MarkerData
import com.calvelia.nfresponder.apis.features.map.model.MarkerDataDelta
import com.calvelia.nfresponder.apis.features.map.model.NProjection
import com.calvelia.nfresponder.apis.features.map.model.PolygonFeatureDelta
import com.calvelia.nfresponder.apis.features.map.presentation.SupervisorMapViewModel
import com.calvelia.nfresponder.apis.features.map.repo.SupervisorMapRepo
import com.calvelia.nfresponder.apis.features.map.util.throttleLatest
import com.calvelia.nfresponder.apis.ui.arguments.ScreenArguments
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.calvelia.nfresponder.apis.utils.legacy.LegacyUtils
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.location3.LocationRequest2
import app.map.marker.MarkerActionHandler
import app.map.marker.MarkerInfoWindowAdapter
import app.map.overlay.CircleLayer
import app.map.overlay.MarkerLayer
import app.map.overlay.PolygonLayer
import geometry.isCloseTo
import geometry.isSimilar
import geometry.latLngOf
import geo.toLatLng
import util2.resolve
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SupervisorMapFragment: CustomArgsFragment(), KoinComponent {

    /**
     * Resolved through Koin on first access; every repository read in this class goes through it
     * via the supervisorMapRepo getter.
     */
    private val repoLazy by inject<SupervisorMapRepo>()

    /**
     * Set only at the end of onMapReady; until then every map?. call in this class is skipped,
     * including refreshes, camera moves, traffic and map type changes.
     */
    private var map: GoogleMap? = null

    private lateinit var infoLayout: View
    private lateinit var infoTextView: TextView
    private lateinit var mapSettingsImageView: ImageView
    private lateinit var lockMapImageView: ImageView
    private lateinit var lockMapSettingSwitchCompat: SwitchCompat
    private lateinit var mapFilterImageView: ImageView
    private lateinit var centerMapImageView: ImageView
    private lateinit var progressLayout: View
    private lateinit var progressBar: ProgressBar

    /**
     * Created in setupRepos from onMapReady; the LiveData handlers write into these, which is why
     * observeLiveData runs after setupRepos.
     */
    private lateinit var markersRepo: MarkerLayer
    private lateinit var polygonsRepo: PolygonLayer
    private lateinit var circlesRepo: CircleLayer

    /**
     * Null until the first location update moves the camera, and that update zooms to 15;
     * onCameraMoved later replaces it with an empty Location, so later updates only pan.
     */
    private var lastLocation: Location? = null
    /**
     * Baseline for the non-forced similarity check in refreshMarkers and refreshPolygons.
     */
    private var lastProjection: Projection? = null
    /**
     * Three states: null until the first eligible location update reads the stored value or the
     * lock switch sets it; true lets location updates move the camera; false leaves the camera to
     * the user. setMapLocked acts only on false, so it does nothing while this is null.
     */
    private var mapLocked: Boolean? = null

    private val supervisorMapRepo get() = repoLazy

    private fun hasLocationPermission(): Boolean {
        // A grant for either fine or coarse location counts; onCreateView binds the map only when
        // this holds.
        return if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            false
        }
    }

    /**
     * Shown in place of the map when permission is missing; its button calls finishFragment.
     */
    private fun showPermissionsPrompt(view: View) {
        val permissionsView = view.findViewById<View>(R.id.supervisorMapPermissionsInclude)
        permissionsView.visibility = View.VISIBLE
        permissionsView.findViewById<Button>(R.id.locationPermissionButton).setOnClickListener(::onPermissionButtonClicked)
    }

    /**
     * The first access needs the view lifecycle and must come after onCreateView. Since this is
     * lazy, it is created only on the first access. The filter observers are registered in
     * bindViews for each new view.
     */
    private val viewModelLazy = lazy {
        val model = ViewModelProvider(this).get(SupervisorMapViewModel::class.java)
        lifecycle.addObserver(model)
        model
    }

    private val viewModel by viewModelLazy

    /**
     * The progress bar itself is always hidden; only the overlay layout toggles. While loading,
     * the lock, settings, filter and center buttons are disabled, so their panels cannot be
     * opened. A non-null message is shown as a long snackbar whether loading starts or ends.
     */
    private fun setLoading(progress: Boolean, string: String? = null) {
        progressBar.visibility = View.INVISIBLE
        progressLayout.visibility = if (progress) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        lockMapImageView.isEnabled = !progress
        mapSettingsImageView.isEnabled = !progress
        lockMapImageView.isEnabled = !progress
        mapFilterImageView.isEnabled = !progress
        centerMapImageView.isEnabled = !progress

        if (string != null) {
            Snackbar.make(progressBar, string, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun bindMapViews(view: View) {
        progressBar = view.findViewById(R.id.progressBar)
        // Taps on the overlay while it is visible show the map-is-updating snackbar.
        progressLayout = view.findViewById<View>(R.id.progressLayout).apply {
            setOnClickListener {
                showUpdatingSnackbar(it)
            }
        }
        infoLayout = view.findViewById(R.id.infoLayout)
        infoTextView = view.findViewById(R.id.infoTextView)
        mapSettingsImageView = view.findViewById(R.id.mapSettingsImageView)
        // The icon reflects the stored lock state, while mapLocked stays null until a location
        // update or the switch sets it.
        lockMapImageView = view.findViewById<ImageView>(R.id.lockMapImageView).apply {
            if (supervisorMapRepo.mapDataStore.isMapLocked()) {
                setImageResource(R.drawable.ic_lock)
            } else {
                setImageResource(R.drawable.ic_unlock)
            }
        }
        mapFilterImageView = view.findViewById(R.id.mapFilterImageView)
        centerMapImageView = view.findViewById<ImageView>(R.id.centerMapImageView).apply {
            setOnClickListener(::onCenterClicked)
        }
        // The overlay stays up until a layer passes false to the loading callback from setupRepos,
        // or centerMap finishes.
        setLoading(true)
    }

    /**
     * Order matters: bindMapViews assigns the lateinit toolbar views that the later binders attach
     * click listeners to.
     */
    private fun bindViews(root: View) {
        bindMapViews(root)
        bindFilters(root)
        bindSettings(root)
        bindLockPanel(root)
        // Observing delivers each current value once the view starts, and every later checkbox
        // write, to refreshForFilter; a null value counts as false.
        supervisorMapRepo.filtersRepo.filtersMap.forEach {
            it.value.observe(viewLifecycleOwner) { observe ->
                refreshForFilter(it.key, observe ?: false)
            }
        }
    }

    private fun setupMapFragment(view: View, savedInstanceState: Bundle?) {
        // reuse the map fragment restored with the saved state, else add a new one
        val mapFragment: SupportMapFragment =
            savedInstanceState?.let {
                // as? yields null when no fragment with the tag was restored, which falls through
                // to creating a new one.
                childFragmentManager.findFragmentByTag(MAP_FRAGMENT_TAG) as? SupportMapFragment
            } ?: SupportMapFragment().also {
                childFragmentManager.beginTransaction()
                    .replace(R.id.mapContainerLayout, it, MAP_FRAGMENT_TAG)
                    .commit()
            }
        // The map arrives later in onMapReady, so no map-dependent setup can run in onCreateView.
        mapFragment.getMapAsync(::onMapReady)
    }

    private fun setupRepos(map: GoogleMap) {
        // Every layer gets this same callback, so any of them can show or hide the shared overlay
        // and post a snackbar.
        val loading: (Boolean, String?) -> Unit = {
            load, msg -> setLoading(load, msg)
        }
        markersRepo = MarkerLayer(requireContext(), map, loading)
        polygonsRepo = PolygonLayer(requireContext(), map, loading)
        circlesRepo = CircleLayer(requireContext(), map, loading)
    }

    private fun setupCameraListeners(map: GoogleMap) {
        // Camera moves go through notifyCameraMoved's throttle chain instead of reloading
        // directly; updateCameraProjection detaches this listener during its own moves.
        map.setOnCameraMoveListener { notifyCameraMoved() }
        // onCameraIdle is empty; updateCameraProjection later replaces this listener with one that
        // restores the move listener.
        map.setOnCameraIdleListener(::onCameraIdle)
    }

    private fun setupMapSettings(map: GoogleMap) {
        // Map type and traffic come from the stored settings, so the map matches the settings
        // panel bound earlier.
        applyMapType(map, supervisorMapRepo.syncRepo.checkedButtonId)
        map.isTrafficEnabled = supervisorMapRepo.syncRepo.isSettingEnabled(R.string.trafficSetting)
        // Zoom is clamped to 5..20, so the zoom of 15 used for the first fix lies inside that
        // range.
        map.setMinZoomPreference(5f)
        map.setMaxZoomPreference(20f)
        // Reached only when hasLocationPermission held in onCreateView, since the map fragment is
        // added only then.
        map.isMyLocationEnabled = true
        map.uiSettings.apply {
            isMapToolbarEnabled = false
            isCompassEnabled = false
            isMyLocationButtonEnabled = false
        }
        // The source gets provideProjection, which moves the camera for a Location and returns the
        // current projection.
        map.setLocationSource(viewModel.createLocationSource(::provideProjection))
    }

    private fun setupInfoWindow(map: GoogleMap) {
        map.setInfoWindowAdapter(MarkerInfoWindowAdapter(requireContext(), viewModel))
        map.setOnInfoWindowClickListener {
            // The marker tag must be MarkerData or the cast throws. Class types other than asset,
            // POI, mission and incident get a handler that does nothing and returns true.
            MarkerActionHandler.dispatch(requireContext(), it.tag as MarkerData,
                when ((it.tag as MarkerData).classType) {
                    ClassType.Asset -> this::openAssetSearch
                    ClassType.POI -> this::openPoi
                    ClassType.Mission, ClassType.Incident -> this::openMissionOrIncident
                    else -> { _, _ -> true }
                }
            )
        }
    }

    private fun openPoi(key: String, value: Bundle): Boolean {
         return openNavigation(key, value)
    }

    /**
     * Registered from onMapReady after the layers exist; the loading LiveData carries the circles
     * setting, so each change to it reloads circles.
     */
    private fun observeLiveData() {
        viewModel.loading.observe(viewLifecycleOwner, ::onCirclesToggled)
        viewModel.polygons.observe(viewLifecycleOwner, ::onPolygonsUpdated)
        viewModel.circles.observe(viewLifecycleOwner, ::onCirclesUpdated)
        viewModel.markers.observe(viewLifecycleOwner, ::onMarkersUpdated)
    }

    /**
     * Filter keys are string resource ids: they label the checkboxes through resolve, and
     * refreshForFilter compares them with R.string.polygonFilter.
     */
    private fun bindFilters(view: View) {
        val filtersView = view.findViewById<View>(R.id.supervisorMapFiltersInclude).also { filtersPanel ->
            filtersPanel.findViewById<View>(R.id.filterMapHeaderView).setOnClickListener { hideFilters(filtersPanel) }
        }
        filtersView.findViewById<TextView>(R.id.filterMapTextView).apply {
            text = resolve(R.string.filterMapTitle)
        }
        val filtersListView = filtersView.findViewById<ListView>(R.id.filtersListView).apply {
            adapter = object: ArrayAdapter<Int>(requireContext(),
                R.layout.supervisor_map_filter_item,
                supervisorMapRepo.filtersRepo.filtersMap.keys.toList()
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // A recycled row is reused when given; otherwise a fresh row is inflated
                    // without a parent.
                    val filterView = convertView?:
                    LayoutInflater.from(requireContext()).inflate(R.layout.supervisor_map_filter_item, null)
                    getItem(position)?.also { filterId ->
                        val checkbox = filterView.findViewById<CheckBox>(R.id.filterCheckbox).apply {
                            text = resolve(filterId)
                            // A missing key or a null value shows unchecked.
                            isChecked = supervisorMapRepo.filtersRepo.filtersMap[filterId]?.value ?: false
                            setOnClickListener {
                                // Writing the LiveData triggers the forced refresh registered in
                                // bindViews.
                                supervisorMapRepo.filtersRepo.filtersMap[filterId]?.value = isChecked
                            }
                        }
                    }?: return super.getView(position, convertView, parent)
                    return filterView
                }
            }
        }
        mapFilterImageView.setOnClickListener { showFilters(filtersView) }
    }

    /**
     * Opened from lockMapImageView. The switch sets the lock state; the two text rows lock the map
     * on the user or on the selected marker.
     */
    private fun bindLockPanel(view: View) {
        val panel = view.findViewById<View>(R.id.supervisorMapLockInclude).also { lockPanel ->
            lockPanel.findViewById<View>(R.id.mapLockHeaderView).setOnClickListener { hideLockPanel(lockPanel) }
        }
        panel.findViewById<TextView>(R.id.mapLockTextView).apply {
            text = resolve(R.string.mapLockTitle)
        }
        panel.findViewById<TextView>(R.id.lockMapSettingTextView).apply {
            text = resolve(R.string.mapLockTitle)
        }
        lockMapSettingSwitchCompat = panel.findViewById<SwitchCompat>(R.id.lockMapSettingSwitchCompat).apply {
            // The stored state is applied before the listener is attached, so restoring it does
            // not run onLockSwitchChanged; later programmatic changes, as in setMapLocked, do.
            isChecked = supervisorMapRepo.mapDataStore.isMapLocked()
            setOnCheckedChangeListener { button, lock -> onLockSwitchChanged(panel, button, lock) }
        }
        panel.findViewById<TextView>(R.id.lockOnMeTextView).apply {
            text = resolve(R.string.lockOnMe)
            setOnClickListener { onLockOnMeClicked(panel) }
        }
        panel.findViewById<TextView>(R.id.lockOnSelectedTextView).apply {
            text = supervisorMapRepo.mapDataStore.getLockOnText()
            // Each selection change rewrites the stored lock text and lock marker, and enables
            // this row only while something is selected.
            viewModel.selectedMarkerData.observe(viewLifecycleOwner) {
                onLockTargetChanged(this, it)
            }
            setOnClickListener { onLockOnSelectedClicked(panel) }
        }
        lockMapImageView.setOnClickListener { showLockPanel(panel) }
    }

    private fun bindSettings(view: View) {
        val panel = view.findViewById<View>(R.id.supervisorMapSettingsInclude).also { settingsPanel ->
            settingsPanel.findViewById<View>(R.id.mapSettingsHeaderView).setOnClickListener { hideSettings(settingsPanel) }
        }
        panel.findViewById<TextView>(R.id.mapSettingsTextView).apply {
            text = resolve(R.string.mapSettingsTitle)
        }
        panel.findViewById<TextView>(R.id.trafficSettingTextView).apply {
            text = resolve(R.string.trafficSetting)
        }
        panel.findViewById<SwitchCompat>(R.id.trafficSwitchCompat).apply {
            isChecked = supervisorMapRepo.syncRepo.isSettingEnabled(R.string.trafficSetting)
            setOnCheckedChangeListener(::onTrafficToggled)
        }
        panel.findViewById<TextView>(R.id.circlesSettingTextView).apply {
            text = resolve(R.string.circlesSetting)
        }
        panel.findViewById<SwitchCompat>(R.id.circlesSwitchCompat).apply {
            isChecked = supervisorMapRepo.syncRepo.isSettingEnabled(R.string.circlesSetting)
            // Seeds the loading LiveData with the stored circles setting; observeLiveData later
            // routes it to onCirclesToggled.
            viewModel.loading.postValue(isChecked)
            // Attached after isChecked, so restoring the stored value does not write it back.
            setOnCheckedChangeListener(::onCirclesSettingToggled)
        }
        panel.findViewById<RadioButton>(R.id.streetsRadioButton).apply {
            text = resolve(R.string.streets)
        }
        panel.findViewById<RadioButton>(R.id.hybridRadioButton).apply {
            text = resolve(R.string.hybrid)
        }
        panel.findViewById<RadioButton>(R.id.satelliteRadioButton).apply {
            text = resolve(R.string.satellite)
        }
        panel.findViewById<RadioGroup>(R.id.mapSettingRadioGroupButton).apply {
            // check runs before the listener is attached, so restoring the id neither persists it
            // again nor reapplies the map type.
            check(supervisorMapRepo.syncRepo.checkedButtonId)
            setOnCheckedChangeListener(::onMapTypeChanged)
        }
        mapSettingsImageView.setOnClickListener { showSettings(panel) }
    }

    /**
     * When the map was unlocked, setMapLocked flips the lock switch, which shows the locked-on-me
     * banner; showLockedMarkerInfo then replaces the text and moves to the selected marker, if
     * there is one.
     */
    private fun onLockOnSelectedClicked(panel: View) {
        panel.visibility = View.INVISIBLE
        setMapLocked()
        showLockedMarkerInfo()
    }

    /**
     * The stored text becomes the lockOn string, a space and the title, or lockOnSelected when
     * there is no title. Example: a marker titled North Gate yields lockOn followed by North Gate.
     * The lock marker is stored only when the data has a clazz, while the row is enabled for any
     * non-null data.
     */
    private fun onLockTargetChanged(view: TextView, data: MarkerData?) {
        data?.properties?.title?.also {
            supervisorMapRepo.mapDataStore.setLockOnText(
                "${resolve(R.string.lockOn)} $it")
        }?: run {
            supervisorMapRepo.mapDataStore.setLockOnText(
                resolve(R.string.lockOnSelected)
            )
        }
        data?.properties?.clazz?.also { clazz ->
            clazz.id
            supervisorMapRepo.mapDataStore.setLockMarker(data)
        }?: run {
            supervisorMapRepo.mapDataStore.setLockMarker(null)
        }
        view.isEnabled = data != null
        view.text = supervisorMapRepo.mapDataStore.getLockOnText()
        view.setTextColor(view.resources.getColor(
            if (view.isEnabled) R.color.colorPrimary else R.color.greyish,
            null)
        )
    }

    /**
     * When the map was unlocked, setMapLocked already runs onLockSwitchChanged, which shows the
     * locked-on-me banner; below, it is shown again unless a selection is pinned, in which case
     * hideLockedInfo clears that selection.
     */
    private fun onLockOnMeClicked(panel: View) {
        panel.visibility = View.INVISIBLE
        setMapLocked()
        centerMap()
        if (!viewModel.selectionPinned) {
            showLockedInfoForMe()
        } else {
            hideLockedInfo()
        }
        refreshLockOnSelectedText(panel)
    }

    /**
     * Resets the view model and greys the selected-marker row whatever its enabled state.
     */
    private fun refreshLockOnSelectedText(view: View) {
        viewModel.reset()
        view.findViewById<TextView>(R.id.lockOnSelectedTextView).apply {
            text = supervisorMapRepo.mapDataStore.getLockOnText()
            setTextColor(resources.getColor(R.color.greyish, null))
        }
    }

    /**
     * Persists the switch state and mirrors it in mapLocked and the toolbar icon. Locking shows
     * the locked-on-me banner; unlocking calls hideLockedInfo, which acts only while a selection
     * is pinned.
     */
    private fun onLockSwitchChanged(panel: View, button: CompoundButton, lock: Boolean) {
        mapLocked = lock
        supervisorMapRepo.mapDataStore.setMapLocked(lock)
        lockMapImageView.setImageResource(
            if (mapLocked == true) {
                R.drawable.ic_lock
            } else {
                R.drawable.ic_unlock
            }
        )
        panel.visibility = View.INVISIBLE
        if (lock) {
            showLockedInfoForMe()
        } else {
            hideLockedInfo()
        }
    }

    /**
     * The location fetch runs on the IO dispatcher; the camera move and the overlay hide switch
     * back to Main because both touch the map and views. The view lifecycle scope cancels the
     * fetch when the view is destroyed.
     */
    private fun centerMap() {
        setLoading(true)
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // After a null fetch the camera stays put, but the loading overlay is still cleared.
            LocationRequest2.create(requireContext())
                .fetchLocation(10000)?.also { location ->
                withContext(Dispatchers.Main) {
                    // The elvis branch below runs only when fetchLocation returns null, since also
                    // returns the non-null location.
                    map?.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            LatLng(location.latitude, location.longitude)))
                    setLoading(false)
                }
            } ?: withContext(Dispatchers.Main) { setLoading(false) }
        }
    }

    private fun onTrafficToggled(button: CompoundButton, toggled: Boolean) {
        // Applied at once when the map is loaded; the setting is persisted in either case.
        map?.isTrafficEnabled = toggled
        supervisorMapRepo.syncRepo.setSettingEnabled(R.string.trafficSetting, toggled)
    }

    private fun onCirclesSettingToggled(button: CompoundButton, toggled: Boolean) {
        // Setting the value reloads circles through the observer in observeLiveData.
        viewModel.loading.value = toggled
        supervisorMapRepo.syncRepo.setSettingEnabled(R.string.circlesSetting, toggled)
    }

    private fun onMapTypeChanged(radioGroup: RadioGroup, id: Int) {
        map?.also { applyMapType(it, id) }
        supervisorMapRepo.syncRepo.setCheckedButtonId(id)
    }

    /**
     * Ids other than the three radio buttons leave the map type unchanged.
     */
    private fun applyMapType(map: GoogleMap, id: Int) {
        when(id) {
            R.id.streetsRadioButton -> {
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
            }
            R.id.hybridRadioButton -> {
                map.mapType = GoogleMap.MAP_TYPE_HYBRID
            }
            R.id.satelliteRadioButton -> {
                map.mapType = GoogleMap.MAP_TYPE_SATELLITE
            }
        }
    }

    /**
     * Forced calls always request markers; other calls request only when the projection is not
     * similar to lastProjection with a tolerance of 5. The launch uses the fragment's own
     * lifecycleScope, not the view's.
     */
    private fun refreshMarkers(force: Boolean) {
        map?.projection?.also { mapProjection ->
            val lastProjection = lastProjection
            if (force || !mapProjection.isSimilar(lastProjection, 5)) {
                lifecycleScope.launchWhenCreated { viewModel.loadMarkers(NProjection(mapProjection)) }
            }
        }
    }

    private fun refreshPolygons(force: Boolean) {
        map?.projection?.also { mapProjection ->
            val lastProjection = lastProjection
            if (force || !mapProjection.isSimilar(lastProjection, 5)) {
                lifecycleScope.launchWhenCreated { viewModel.loadPolygons(NProjection(mapProjection)) }
            }
        }
    }

    /**
     * The toggle value is ignored; every change requests circles for the current projection.
     */
    private fun onCirclesToggled(it: Boolean) {
        map?.projection?.also { mapProjection ->
            lifecycleScope.launchWhenCreated { viewModel.loadCircles(NProjection(mapProjection)) }
        }
    }

    /**
     * enabled is unused; polygonFilter forces a polygon reload, and every other key forces a
     * marker reload.
     */
    private fun refreshForFilter(id: Int, enabled: Boolean) {
        if (id == R.string.polygonFilter) { refreshPolygons(true) } else { refreshMarkers(true) }
    }

    /**
     * Each update is a Resource of deltas, handed whole to the matching layer's applyResource.
     */
    private fun onPolygonsUpdated(resource: Resource<List<PolygonFeatureDelta>>) {
        polygonsRepo.applyResource(resource)
    }

    private fun onCirclesUpdated(resource: Resource<List<CircleDataDelta>>) {
        circlesRepo.applyResource(resource)
    }

    private fun onMarkersUpdated(resource: Resource<List<MarkerDataDelta>>) {
        markersRepo.applyResource(resource)
    }

    /**
     * The key is unused; coordinates come from the bundle via latLngOf, and navigation always uses
     * GMAPS.
     */
    private fun openNavigation(key: String, value: Bundle): Boolean {
        val latLng = value.latLngOf()
        LegacyUtils.startNavigation(LegacyUtils.NavigationApp.GMAPS, latLng.latitude, latLng.longitude, requireContext())
        return true
    }

    private fun openAssetSearch(key: String, value: Bundle): Boolean {
        return openAssetLookup(key)
    }

    private fun openMissionOrIncident(key: String, value: Bundle): Boolean {
        return callInteractionListener(key, value)
    }

    /**
     * Last step of the throttle chain; the timestamp is ignored, and both overlays reload unforced
     * for the new view.
     */
    private fun onCameraMoved(value: Long) {
        // an empty location keeps the next location update from counting as a repeat
        lastLocation = Location("")
        refreshPolygons(false)
        refreshMarkers(false)
    }

    /**
     * Moves the camera only when mapLocked is null or true and the fix is not close to
     * lastLocation within 5. Example: the first fix with mapLocked null zooms to 15, then
     * mapLocked is read from the store; if it is stored as false, later fixes leave the camera
     * alone. The projection is returned whenever the map exists, whether it moved or not.
     */
    private fun updateCameraProjection(location: Location): NProjection? {
        map?.also { map ->
            if ((mapLocked == null || mapLocked!!) && !location.isCloseTo(lastLocation, 5)) {
                if (mapLocked == null) {
                    mapLocked = supervisorMapRepo.mapDataStore.isMapLocked()
                }
                // Detaching the move listener keeps this programmatic move out of the throttle
                // chain, so it neither triggers reloads nor resets lastLocation through
                // onCameraMoved.
                map.setOnCameraMoveListener(null)
                val update = if (lastLocation == null) { // Zoom to initial location
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(location.latitude, location.longitude),
                        15f
                    )
                } else {
                    CameraUpdateFactory.newLatLng(
                        LatLng(location.latitude, location.longitude)
                    )
                }
                // Restores the move listener once the move settles; this also replaces the
                // onCameraIdle listener set in setupCameraListeners.
                map.setOnCameraIdleListener {
                    map.setOnCameraMoveListener { notifyCameraMoved() }
                }
                map.moveCamera(update)
                // Stored only after a move, so fixes close to the last point moved to are skipped.
                lastLocation = location
            }
            map.projection?.also {
                return NProjection(it)
            }
        }
        return null
    }

    /**
     * Layers come before observers because the handlers write into them; the map field is assigned
     * last.
     */
    private fun onMapReady(map: GoogleMap) {
        setupRepos(map)
        setupMapSettings(map)
        setupCameraListeners(map)
        setupInfoWindow(map)
        observeLiveData()
        this.map = map
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without permission the map fragment is never added, so onMapReady and all map setup are
        // skipped for this view.
        return inflater.inflate(R.layout.supervisor_map_fragment, container, false)
            .also { view ->
                if (hasLocationPermission()) {
                    bindViews(view)
                    setupMapFragment(view, savedInstanceState)
                } else {
                    showPermissionsPrompt(view)
                }
            }
    }

    override fun onStart() {
        super.onStart()
        // Shows the pinned-marker banner again each time the fragment starts; it does nothing
        // without a selected marker.
        showLockedMarkerInfo()
    }

    /**
     * Pins the selection, fades in over 300 ms a banner naming the marker, and moves the camera to
     * the marker geometry when it has one. fillAfter keeps the banner opaque after the animation.
     */
    private fun showLockedMarkerInfo() {
        viewModel.selectedMarker?.also { data ->
            viewModel.selectionPinned = true
            val anim = AlphaAnimation(0.0f, 1.0f).also {
                it.duration = 300
                it.fillAfter = true
                it.startOffset = 0
                it.setAnimationListener(object: Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) { infoLayout.visibility = View.VISIBLE }

                })
            }
            infoTextView.text = StringBuilder()
                .append(resolve(R.string.map_is_locked_on))
                .append(' ')
                .append(data.properties?.title).toString()
            infoLayout.startAnimation(anim)
            data.markerGeometry?.toLatLng()?.also {
                map?.moveCamera(CameraUpdateFactory.newLatLng(it))
            }
            infoLayout.invalidate()
        }
    }

    /**
     * Fades in over 300 ms, then after a further 1500 ms delay fades out over 1500 ms and hides,
     * about 3.3 s in all.
     */
    private fun showLockedInfoForMe() {
        val anim = AlphaAnimation(0.0f, 1.0f).also {
            it.duration = 300
            it.fillAfter = true
            it.startOffset = 0
            it.setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    infoLayout.visibility = View.VISIBLE
                    val fadeOutAnim = AlphaAnimation(1.0f, 0.0f).also {
                        it.duration = 1500
                        it.fillAfter = true
                        it.startOffset = 1500
                        it.setAnimationListener(object: Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {}
                            override fun onAnimationStart(animation: Animation?) {}
                            override fun onAnimationEnd(animation: Animation?) { infoLayout.visibility = View.INVISIBLE }

                        })
                    }
                    infoLayout.startAnimation(fadeOutAnim)
                }

            })
        }
        infoTextView.text = "${resolve(R.string.map_is_locked_on_me)}"
        infoLayout.startAnimation(anim)
    }

    /**
     * Acts only while a selection is pinned: it clears the selection, resets the stored lock and
     * fades the banner out over 1500 ms after a 1500 ms delay. If the map is still locked, the
     * text switches to locked-on-me and the camera recenters on the user.
     */
    private fun hideLockedInfo() {
        if (viewModel.selectionPinned) {
            viewModel.clearSelection()
            val anim = AlphaAnimation(1.0f, 0.0f).also {
                it.duration = 1500
                it.fillAfter = true
                it.startOffset = 1500
                it.setAnimationListener(object: Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) { infoLayout.visibility = View.INVISIBLE }

                })
            }
            if (mapLocked == true) {
                infoTextView.text = resolve(R.string.map_is_locked_on_me)
            }
            supervisorMapRepo.mapDataStore.resetLock()
            infoLayout.startAnimation(anim)
            if (mapLocked == true) {
                centerMap()
            }
        }
    }

    /**
     * Anchored to progressBar, as in setLoading, not to the tapped overlay.
     */
    private fun showUpdatingSnackbar(it: View) {
        Snackbar.make(progressBar, resolve(R.string.map_is_updating), Snackbar.LENGTH_SHORT).show()
    }

    private fun showFilters(filtersPanel: View) {
        filtersPanel.visibility = View.VISIBLE
    }

    private fun hideFilters(filtersPanel: View) {
        filtersPanel.visibility = View.INVISIBLE
    }

    /**
     * Acts only when mapLocked is false: checking the switch fires onLockSwitchChanged, which
     * persists the lock and shows the banner. When mapLocked is null or already true, nothing
     * happens.
     */
    private fun setMapLocked() {
        if (mapLocked == false) {
            mapLocked = true
            lockMapImageView.setImageResource(R.drawable.ic_lock)
            lockMapSettingSwitchCompat.isChecked = true
        }
    }

    private fun showLockPanel(lockPanel: View) {
        lockPanel.visibility = View.VISIBLE
    }

    private fun hideLockPanel(lockPanel: View) {
        lockPanel.visibility = View.INVISIBLE
    }

    private fun onPermissionButtonClicked(it: View) {
        finishFragment()
    }

    private fun openAssetLookup(key: String): Boolean {
        navigateToScreen(ScreenNames.EXPLICIT_ASSET_LOOKUP_SEARCH, ScreenArguments.AssetSearch(key))
        return true
    }

    private fun onCameraIdle() {

    }

    /**
     * Handed to the view model's location source in setupMapSettings.
     */
    private fun provideProjection(location: Location): NProjection? {
        return updateCameraProjection(location)
    }

    private fun onCenterClicked(it: View) {
        centerMap()
    }

    /**
     * Both wrappers use 1000 and the fragment's lifecycleScope. notifyCameraMoved feeds the outer
     * one, which forwards to this inner one, which calls onCameraMoved.
     */
    private val throttledCameraMoved = throttleLatest(1000, lifecycleScope, ::onCameraMoved)
    private val throttledCameraMovedChain = throttleLatest(1000, lifecycleScope, throttledCameraMoved)

    private fun showSettings(settingsPanel: View) {
        settingsPanel.visibility = View.VISIBLE
    }

    private fun hideSettings(settingsPanel: View) {
        settingsPanel.visibility = View.INVISIBLE
    }

    private fun notifyCameraMoved() {
        // The millisecond timestamp is the value passed through both throttles; onCameraMoved
        // ignores it.
        throttledCameraMovedChain(System.currentTimeMillis())
    }

    companion object {
        /**
         * Used both to add the SupportMapFragment and to find it again after state restore.
         */
        private const val MAP_FRAGMENT_TAG = "MapFragmentTag"
    }
}
