/*
 * Lets the reporter pick or confirm an incident location on a Google map, then reports the outcome
 * to the parent through fragment results. onViewCreated builds the form controller and, after a
 * 500 ms delay, adds the map fragment; once the map is ready, POIs are fetched and on success
 * navigateToLocation resolves an address through the ReporterViewModel shared with the parent.
 * Each resolved address flows through populateFields, moveMapTo and applyLocationResult, which
 * update the header, hide progress, post a location-change result and set the breadcrumb status.
 * The search box, map taps and the center button all feed back into navigateToLocation, and error
 * paths raise ReporterAlert dialogs via the view model. The binding is only valid between
 * onCreateView and onDestroyView.
 */
package com.calvelia.nfresponder.apis.features.reporter.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.features.reporter.presentation.ReporterViewModel
import com.calvelia.nfresponder.apis.features.reporter.utils.isFlag145Enabled
import com.calvelia.nfresponder.apis.features.reporter.utils.isOtherLocationAllowed
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.reporter.form.IncidentFormController
import app.ui.binding.ReporterLocationBinding
import app.dimens.ActivityHelper
import app.incident.ReporterAlert
import places.PlaceAddressUtils
import reporter.AddressResultAdapter
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import util2.StringResolver
import java.util.concurrent.atomic.AtomicBoolean

class ReporterLocationFragment : CustomArgsFragment(), KoinComponent {

    /**
     * Nullable so it can be dropped in onDestroyView; all access goes through requireBinding,
     * which throws once the view is gone.
     */
    private var binding: ReporterLocationBinding? = null
    /**
     * Only the first camera move zooms to level 15; moveMapTo clears this after its first call, so
     * later moves keep the user's zoom.
     */
    private var firstZoom = true
    private val gson by inject<Gson>()
    /**
     * Created in onViewCreated; it must exist before setupMap and any navigation or location
     * callback runs.
     */
    private lateinit var reporterLocationMapHelper: IncidentFormController
    /**
     * Scoped to the parent fragment, so current address, address history and navigation events are
     * shared with the parent rather than owned here.
     */
    private val viewModel by viewModels<ReporterViewModel>(
        ownerProducer = { requireParentFragment() },
    )

    /**
     * Main-looper handler for the delayed map setup; its pending callbacks are removed in
     * onDestroyView so setupMap never runs without a binding.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only in the getMapAsync callback; onResume checks isInitialized first, while the other
     * map methods assume the map is already there.
     */
    private lateinit var googleMap: GoogleMap
    /**
     * Stays true until applyLocationResult runs once, which keeps onResume from refetching before
     * the initial location has been applied.
     */
    private var isFirstStep = true
    /**
     * Gates searchWatcher: false while setSearchText writes text itself, so those writes never
     * start a search. It starts false, so typed text is ignored until the first setSearchText call
     * sets it to true.
     */
    private val searchEnabled = AtomicBoolean(false)
    /**
     * Created in setupSearch; setSearchText reattaches it after every programmatic text change, so
     * it must exist before setSearchText is first called.
     */
    private lateinit var locationAdapter: AddressResultAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = ReporterLocationBinding.inflate(inflater, container, false)
        // The template type label in the shared header is hidden for this step.
        binding!!.headerSection.topHeaderSection.templateTypeTextView.visibility = View.GONE

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the pending setupMap post so it cannot run against a null binding after the view
        // is destroyed.
        handler.removeCallbacksAndMessages(null)
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Refetches only after an initial location was applied and the map exists, that is, when
        // the user comes back to this step.
        if (!isFirstStep && ::googleMap.isInitialized) {
            // With isFlag145Enabled on and an empty address history nothing is fetched, leaving
            // the no-POI state in place.
            if(!isFlag145Enabled() || !viewModel.addressHistory.isEmpty()) {
                // A complete current address is kept; otherwise the progress overlay is made fully
                // opaque and the location is resolved again, preferring an asset passed in the
                // arguments.
                if (!viewModel.isCurrentAddressComplete()) {
                    requireBinding().progressContainer.alpha = 1f
                    requireBinding().progressContainer.visibility = View.VISIBLE
                    requireBinding().locationProgress.visibility = View.VISIBLE
                    navigateToLocation(PlaceAddressUtils.assetFromBundle(gson, arguments) ?: viewModel.currentAddress, true)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The lambda handed to the controller hides the keyboard and performs a back press.
        reporterLocationMapHelper = IncidentFormController(requireContext(), requireBinding(), viewModel) {
            ActivityHelper.hideKeyboard(requireActivity())
            requireActivity().onBackPressed()
        }
        updateTitle()
        // Next starts disabled; it is enabled only by animateHeaderFadeIn once a location has been
        // applied.
        postNavigationResult(false)
        // Map setup runs 500 ms later; onDestroyView cancels it if the view goes away first.
        handler.postDelayed({
            setupMap(savedInstanceState)
        }, 500)
    }

    private fun setupMap(savedInstanceState: Bundle?) {
        val tag = "MapReporterLocationFragmentTag"
        // After recreation the child fragment manager may already hold the map fragment under this
        // tag, so it is reused rather than adding a second one; a fresh start always adds a new
        // one.
        val mapFragment = if (savedInstanceState != null) {
            childFragmentManager.findFragmentByTag(tag) as? SupportMapFragment
                ?: SupportMapFragment().also {
                    childFragmentManager.beginTransaction()
                        .add(R.id.mapContainerLayout, it, tag)
                        .commit()
                }
        } else {
            SupportMapFragment().also {
                childFragmentManager.beginTransaction()
                    .add(R.id.mapContainerLayout, it, tag)
                    .commit()
            }
        }
        reporterLocationMapHelper.initialize()
        // The details icon activates the header styling, then expands the details if they are
        // already visible or reveals them for the current address otherwise.
        requireBinding().headerSection.addressResultDetailsImageView.setOnClickListener {
            requireBinding().headerSection.searchAutoCompleteLayout.isActivated = true
            requireBinding().headerSection.addressResultDetailsLayout.isActivated = true
            if (requireBinding().detailsSection.detailsSectionLayout.visibility == View.VISIBLE) {
                reporterLocationMapHelper.expandDetails()
            } else {
                reporterLocationMapHelper.revealDetails(viewModel.currentAddress)
            }
        }
        // The free-address container shows only when other locations are allowed and no asset was
        // passed.
        requireBinding().headerSection.reporterDynamicAddressContainer.visibility =
            if (isOtherLocationAllowed() && !isAssetMode()) View.VISIBLE else View.GONE
        // Everything that needs googleMap is wired inside this callback, because the field is
        // unset until it runs.
        mapFragment.getMapAsync { map ->
            googleMap = map
            configureMap()
            setupCenterButton()
            setupSearch()
            val asset = PlaceAddressUtils.assetFromBundle(gson, arguments)
            // POIs must load before any location is resolved; observeNavigation is attached only
            // once loading ends in success or error, so earlier navigation events are not handled
            // here.
            viewModel.fetchPois().observe(viewLifecycleOwner) { poisResource ->
                when (poisResource.status) {
                    Resource.Status.LOADING -> Unit
                    Resource.Status.SUCCESS -> {
                        observeNavigation()
                        // With isFlag145Enabled on and an empty POI list, the no-POI alert
                        // replaces location resolution; otherwise the argument asset or the
                        // current address is resolved without the change-location spinner.
                        if (isFlag145Enabled() && poisResource.data!!.isEmpty()) {
                            showNoPois()
                        } else {
                            navigateToLocation(asset ?: viewModel.currentAddress, true)
                        }
                    }
                    Resource.Status.ERROR -> {
                        observeNavigation()
                        showMapError()
                    }
                    else -> {}
                }
            }
        }
    }

    private fun showMapError(message: String? = null) {
        parentFragmentManager.addOnBackStackChangedListener {

        }
        // Hides both progress indicators, keeps Next disabled and posts a map-error alert through
        // the view model.
        requireBinding().progressContainer.visibility = View.GONE
        requireBinding().changeLocationProgress.visibility = View.GONE
        postNavigationResult(false)
        viewModel.postReporterError(
            app.incident.ReporterAlert(
                R.string.mapErrorTitle,
                R.string.mapErrorBody,
                R.string.ok,
                R.string.cancel,
                R.drawable.ic_map_error,
                hasNoButton = false,
                hasCloseButton = false,
                hasRedTitle = true,
                yesAction = {
                },
            )
        )
    }

    private fun showNoPois() {
        // Applies an undefined empty address as an error result, so the header is cleared and the
        // breadcrumb receives the error status before the alert appears.
        applyLocationResult(
            Resource.error(
                "No Pois in organization",
                AddressResult.createUndefined(AddressResult.Source.Empty)
            ),
            false,
        )
        requireBinding().progressContainer.visibility = View.GONE
        requireBinding().changeLocationProgress.visibility = View.GONE
        postNavigationResult(false)
        // Confirming and dismissing the alert both skip ahead to the type step through
        // navigateSkip.
        viewModel.postReporterError(
            app.incident.ReporterAlert(
                R.string.noPoisInOrgTitle,
                R.string.noPoisInOrgBody,
                R.string.ok,
                R.string.cancel,
                R.drawable.ic_no_poi,
                hasNoButton = false,
                hasCloseButton = true,
                hasRedTitle = false,
                yesAction = {
                    navigateSkip()
                },
                dismissAction = {
                    navigateSkip()
                }
            )
        )
    }


    private fun configureMap() {
        // Zoom is limited to levels 5 through 20.
        googleMap.setMinZoomPreference(5f)
        googleMap.setMaxZoomPreference(20f)
        // The my-location layer is turned on only if the controller reports location permission.
        googleMap.isMyLocationEnabled = reporterLocationMapHelper.hasLocationPermission(requireContext())
        googleMap.uiSettings.apply {
            isMapToolbarEnabled = false
            isCompassEnabled = false
            isMyLocationButtonEnabled = false
        }
        // Map taps are handled only when other locations are allowed and no asset is set; a tap
        // builds an undefined LatLong-source address with the tapped coordinates and resolves it
        // with the spinner shown, since byPassFadeOut is false.
        if (isOtherLocationAllowed() && !isAssetMode()) {
            googleMap.setOnMapClickListener { latLng ->
                requireBinding().reporterLocationDoneTextView.isEnabled = true
                val address = AddressResult.createUndefined(AddressResult.Source.LatLong)
                address.apply {
                    latitude = latLng.latitude
                    longitude = latLng.longitude
                }
                navigateToLocation(address, false)
            }
        }
        // The view model supplies the location source for the my-location layer and passes each
        // update to onLocationChanged.
        googleMap.setLocationSource(
            viewModel.startLocationUpdates { location -> onLocationChanged(location) })
    }

    // Location updates are not acted upon here.
    private fun onLocationChanged(location: Location) {
    }

    /**
     * Handles (tag, state) pairs posted on the shared view model; state is cast to
     * ReporterFragment.Navigation, so any other type there throws ClassCastException.
     */
    fun observeNavigation() {
        viewModel.navigation.observe(viewLifecycleOwner) { (tag, state) ->
                if (tag == ReporterFragment.Tag.LOCATION) {
                    when (state as ReporterFragment.Navigation) {
                        ReporterFragment.Navigation.NEXT -> {
                            // Next on this step makes the controller collect the form inputs.
                            reporterLocationMapHelper.collectInputs()
                        }
                        ReporterFragment.Navigation.UNDEFINED -> {
                            // UNDEFINED on this step, like NEXT from the type step below, reshows
                            // the no-POI alert when isFlag145Enabled is on and the address history
                            // is empty.
                            if (isFlag145Enabled() && viewModel.addressHistory.isEmpty()) {
                                showNoPois()
                            }
                        }
                        else -> Unit
                    }
                } else if (tag == ReporterFragment.Tag.TYPE) {
                    when (state as ReporterFragment.Navigation) {
                        ReporterFragment.Navigation.NEXT -> {
                            if(isFlag145Enabled() && viewModel.addressHistory.isEmpty()) {
                                showNoPois()
                            }
                        }
                        else -> Unit
                    }
            }
        }
    }

    private fun setupCenterButton() {
        requireBinding().reporterCenterMapImageView.setOnClickListener {
            // Passes null as the address, leaving the view model to choose the position; the
            // spinner shows while it resolves.
            navigateToLocation(null, false)
        }
    }

    private fun setupSearch() {
        val headerBinding = requireBinding().headerSection
        headerBinding.searchClearImageView.isEnabled = isOtherLocationAllowed()
        // Picking a suggestion writes its text without starting a new search, enables Done, hides
        // the keyboard and resolves that address with the spinner.
        headerBinding.searchAutoCompleteTextView.setOnItemClickListener { adapterView, view, position, id ->
            val address = adapterView.getItemAtPosition(position) as AddressResult
            setSearchText(address.displayText)
            requireBinding().reporterLocationDoneTextView.isEnabled = true
            ActivityHelper.hideKeyboard(requireActivity())
            navigateToLocation(address, false)
        }

        headerBinding.searchAutoCompleteTextView.apply {
            isEnabled = isOtherLocationAllowed()
            dropDownHeight =
                resources.getDimension(R.dimen.searchLocationDropdownHeight).toInt()
            // Suggestions start after one typed character.
            threshold = 1

            locationAdapter = AddressResultAdapter(
                requireContext(),
                viewModel,
                viewLifecycleOwner,
                arrayListOf<AddressResult>()
            )
            setAdapter(
                locationAdapter
            )
            addTextChangedListener(searchWatcher)
        }

        headerBinding.searchClearLayout.isEnabled = isOtherLocationAllowed()
        // Clearing goes through setSearchText, so no search starts and the watcher leaves the
        // clear icon unchanged.
        headerBinding.searchClearLayout.setOnClickListener {
            setSearchText("")
            reporterLocationMapHelper.expandDetails()
        }

        // The header's activated styling follows the search field's focus.
        headerBinding.searchAutoCompleteTextView.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                headerBinding.searchAutoCompleteLayout.isActivated = hasFocus
                headerBinding.addressResultDetailsLayout.isActivated = hasFocus
            }

        // Only the Done action is consumed, hiding the keyboard; returning false for other actions
        // leaves them to default handling.
        headerBinding.searchAutoCompleteTextView.setOnEditorActionListener { _, actionId, _ ->
            val returnValue: Boolean

            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    ActivityHelper.hideKeyboard(requireActivity())
                    returnValue = true
                }

                else -> returnValue = false
            }
            returnValue
        }
    }

    private fun setClearIcon(isClear: Boolean) {
        requireBinding().headerSection.searchClearImageView.setImageResource(
            when (isClear) {
                true -> R.drawable.ic_close
                else -> R.drawable.ic_search_blue
            },
        )
    }

    /**
     * Asset mode means the arguments hold any string under "Asset", even an empty one.
     */
    private fun isAssetMode(): Boolean {
        return arguments?.getString("Asset") != null
    }

    /**
     * Disables the watcher and detaches the adapter while text is set, so neither a search nor the
     * dropdown filter reacts; both are restored after the text is in place.
     */
    private fun setSearchText(text: String) {
        searchEnabled.set(false)
        requireBinding().headerSection.searchAutoCompleteTextView.setAdapter(null)
        requireBinding().headerSection.searchAutoCompleteTextView.setText(text)
        requireBinding().headerSection.searchAutoCompleteTextView.setAdapter(locationAdapter)
        searchEnabled.set(true)
    }


    /**
     * Tells the parent, under the NAVIGATION_RESULTS key, whether Next should be enabled for this
     * step.
     */
    private fun postNavigationResult(isNextEnabled: Boolean) {
        parentFragmentManager.setFragmentResult(
            "NAVIGATION_RESULTS",
            bundleOf(
                "navigationAction" to "nextAction",
                "isNextEnabled" to isNextEnabled,
                "from" to "ReporterLocationFragment",
            ),
        )
    }

    private val searchWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            charSequence: CharSequence?,
            start: Int,
            count: Int,
            after: Int,
        ) {
        }

        override fun onTextChanged(
            charSequence: CharSequence?,
            start: Int,
            before: Int,
            count: Int,
        ) {
        }

        // Ignored while searchEnabled is false; non-empty text starts a view-model search and
        // shows the close icon, while empty text shows the search icon.
        override fun afterTextChanged(editable: Editable?) {
            if (!searchEnabled.get()) return
            val isEmpty = editable.isNullOrEmpty()
            if (!isEmpty) {
                viewModel.search(editable.toString())
            }
            setClearIcon(!isEmpty)
        }
    }

    /**
     * Used when the address cannot be edited: the fixed card shows only if the address has
     * coordinates, and tapping it pans the camera back to them without changing zoom.
     */
    private fun showFixedAddress(addressResult: AddressResult) {
        val mapCoordinates = LatLng(addressResult.latitude, addressResult.longitude)
        val container = requireBinding().reporterFixedAddressContainer
        container.visibility = if (addressResult.hasCoordinates()) View.VISIBLE else View.GONE
        val update = CameraUpdateFactory.newLatLng(mapCoordinates)
        container.setOnClickListener {
            googleMap.animateCamera(update)
        }
        requireBinding().fixeLocationTitleTextView.text = addressResult.name
        requireBinding().fixeAddressTitleTextView.text = addressResult.address
    }

    private fun updateTitle() {
        // Precedence runs asset mode, then allowed other locations (split by isFlag145Enabled),
        // then isFlag145Enabled alone. For example, with no asset, other locations not allowed and
        // the flag on, the title is closestPoi.
        requireBinding().locationTitleTextView.text = when {
            isAssetMode() -> {
                StringResolver.resolve(this, R.string.assetLocation)
            }
            isOtherLocationAllowed() -> {
                if (isFlag145Enabled()) {
                    StringResolver.resolve(this, R.string.selectPoi)
                } else {
                    StringResolver.resolve(this, R.string.selectLocation)
                }
            }
            isFlag145Enabled() -> {
                StringResolver.resolve(this, R.string.closestPoi)
            }
            else -> StringResolver.resolve(this, R.string.currentLocation)
        }
    }

    private fun updateHeader(addressResult: AddressResult) {
        // Editable mode writes the address into the search box and sets the icon by whether that
        // text is empty; otherwise the fixed card is filled.
        if (isOtherLocationAllowed() && !isAssetMode()) {
            setSearchText(addressResult.displayText)
            setClearIcon(addressResult.displayText.isNotEmpty())
        } else {
            showFixedAddress(addressResult)
        }
    }

    private fun updateFadeOut(byPassFadeOut: Boolean) {

        // True means the initial full-screen progress path, where the header fades in and Next is
        // enabled; false fades the change-location spinner out over 500 ms and hides it at the
        // end, without changing Next.
        if (byPassFadeOut) {
            animateHeaderFadeIn()
        } else {
            requireBinding().changeLocationProgress.apply {
                animate().alpha(0f).setDuration(500).setListener(object :
                    AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        this@apply.visibility = View.GONE
                    }
                })
            }
        }
    }

    private fun applyLocationResult(
        addressResult: Resource<AddressResult>,
        byPassFadeOut: Boolean,
    ) {
        // Runs for success and error results alike, so data must be non-null or this throws.
        updateHeader(addressResult.data!!)
        updateFadeOut(byPassFadeOut)
        // isLocationChanged true tells the parent that a result has landed, after the false posted
        // when navigateToLocation started.
        parentFragmentManager.setFragmentResult(
            "NAVIGATION_RESULTS",
            bundleOf(
                "locationFragment" to "ReporterFormFragment",
                "navigationAction" to "locationChangeAction",
                "isLocationChanged" to true,
            ),
        )
        // The resource status, success or error, is forwarded to the breadcrumb for this step.
        viewModel.postTagStatus(
            ReporterFragment.Tag.BREADCRUMB,
            ReporterFragment.Tag.LOCATION,
            addressResult.status
        )

        isFirstStep = false
    }

    private fun navigateToLocation(addressResult: AddressResult?, byPassFadeOut: Boolean = true) {
        // Posts isLocationChanged false first, so the parent sees a pending change before the
        // result arrives.
        parentFragmentManager.setFragmentResult(
            "NAVIGATION_RESULTS",
            bundleOf(
                "locationFragment" to "ReporterFormFragment",
                "navigationAction" to "locationChangeAction",
                "isLocationChanged" to false,
            ),
        )
        // For user-driven changes any view animation is cleared and alpha reset to 1, because an
        // earlier fade-out leaves the spinner at alpha 0.
        if (!byPassFadeOut) {
            requireBinding().changeLocationProgress.animation = null
            requireBinding().changeLocationProgress.alpha = 1f
            requireBinding().changeLocationProgress.visibility = View.VISIBLE
        }

        viewModel.fetchLocation(addressResult).observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.LOADING -> viewModel.postTagStatus(
                    ReporterFragment.Tag.BREADCRUMB,
                    ReporterFragment.Tag.LOCATION,
                    it.status
                )
                Resource.Status.SUCCESS -> {
                    // The resolved address becomes the shared current address before the fields,
                    // map and header are updated.
                    viewModel.currentAddress = it.data!!
                    reporterLocationMapHelper.populateFields(it.data!!)
                    requireBinding().reporterCenterMapImageView.visibility =
                        if (isAssetMode()) View.GONE else View.VISIBLE
                    moveMapTo(it.data!!)
                    applyLocationResult(it, byPassFadeOut)
                }
                Resource.Status.ERROR -> {
                    // On error the shared address is reset to an undefined empty one, and the
                    // result is still applied so the header and breadcrumb reflect it.
                    viewModel.currentAddress =
                        AddressResult.createUndefined(AddressResult.Source.Empty)
                    applyLocationResult(it, byPassFadeOut)
                    // A data source of Error shows the map error; otherwise, with isFlag145Enabled
                    // on and no asset, a POI-not-found alert offers a retry with the original
                    // address, and any remaining case shows the map error.
                    if (it.data!!.source == AddressResult.Source.Error) {
                        showMapError(it.message)
                    } else if (isFlag145Enabled() && !isAssetMode()) {
                        showPoiNotFound(addressResult, false)
                    } else {
                        showMapError(it.message)
                    }
                }
                else -> {}
            }
        }
    }

    private fun showPoiNotFound(addressResult: AddressResult?, byPassFadeOut: Boolean) {
        // The search text is cleared before the alert; the editable variant offers search,
        // focusing the field and forcing the soft keyboard, or retry, while the fixed variant
        // offers retry only.
        setSearchText("")
        viewModel.postReporterError(
            if (isOtherLocationAllowed()) {
                app.incident.ReporterAlert(
                    R.string.poiNotFoundErrorTitle,
                    R.string.poiNotFoundErrorCanEditErrorBody,
                    R.string.search,
                    R.string.retry,
                    R.drawable.ic_no_poi,
                    hasCloseButton = true,
                    hasRedTitle = false,
                    value = getPoiRangeText(requireContext()),
                    yesAction = {
                        if (isOtherLocationAllowed()) {
                            requireBinding().headerSection.searchAutoCompleteTextView.requestFocus()
                            val imm = requireActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE,
                            ) as InputMethodManager
                            imm.toggleSoftInput(
                                InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY
                            )
                        }
                    },
                    noAction = {
                        navigateToLocation(addressResult, byPassFadeOut)
                    }
                )
            } else {
                app.incident.ReporterAlert(
                    R.string.poiNotFoundErrorTitle,
                    R.string.poiNotFoundErrorErrorBody,
                    R.string.retry,
                    R.string.backToReport,
                    R.drawable.ic_no_poi,
                    hasCloseButton = true,
                    hasRedTitle = false,
                    value = getPoiRangeText(requireContext()),
                    yesAction = {
                        navigateToLocation(addressResult, byPassFadeOut)
                    }
                )
            }
        )
    }

    /**
     * Asks the parent, via SKIP_RESULTS, to jump to the type step by its index.
     */
    private fun navigateSkip() {
        parentFragmentManager.setFragmentResult(
            "SKIP_RESULTS",
            bundleOf(
                "from" to "ReporterLocationFragment",
                "skipToAction" to ReporterFragment.Tag.TYPE.index,
            ),
        )
    }

    private fun animateHeaderFadeIn() {
        // Hides the spinner, fades the incident header in from alpha 0 to 1 over 500 ms, enables
        // Next, and fades the progress overlay out, hiding it when the fade ends.
        requireBinding().locationProgress.visibility = View.INVISIBLE
        requireBinding().incidentHeaderLayout.apply {
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(1f).setDuration(500).setListener(null)
        }
        postNavigationResult(true)
        requireBinding().progressContainer.animate().alpha(0f).setDuration(500)
            .setListener(object :
                AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    requireBinding().progressContainer.visibility = View.GONE
                }
            })
    }

    private fun moveMapTo(addressResult: AddressResult) {
        val mapCoordinates = LatLng(addressResult.latitude, addressResult.longitude)
        // The first call uses newLatLngZoom at 15; later calls use newLatLng and keep the current
        // zoom.
        val update = when (firstZoom) {
            true -> CameraUpdateFactory.newLatLngZoom(mapCoordinates, 15f)
            else -> CameraUpdateFactory.newLatLng(mapCoordinates)
        }
        // Clearing first leaves exactly one marker, titled with the address name.
        googleMap.clear()
        googleMap.animateCamera(update)
        googleMap.addMarker(MarkerOptions().position(mapCoordinates).title(addressResult.name))
        firstZoom = false
    }

    private fun requireBinding(): ReporterLocationBinding {
        // Throws IllegalStateException when called outside the view lifecycle.
        return checkNotNull(binding)
    }

    override fun getKoin(): Koin {
        // Resolves getKoin explicitly to the KoinComponent default.
        return super<KoinComponent>.getKoin()
    }

    companion object

    fun getPoiRangeText(context: Context): String {
        return try {
            // Reads entry 84 of the org configuration; a missing entry or a RuntimeException from
            // the store falls back to the undefined POI range string.
            ConfigurationStore.getInstance().orgConfigs[84]
                ?: StringResolver.resolve(context, R.string.undefinedPoiRange)
        } catch (e: java.lang.RuntimeException) {
            e.printStackTrace()
            StringResolver.resolve(context, R.string.undefinedPoiRange)
        }
    }
}
