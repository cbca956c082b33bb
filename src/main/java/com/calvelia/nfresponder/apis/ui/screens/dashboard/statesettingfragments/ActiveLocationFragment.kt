/*
 * Shows a responder's location-sharing state: work status, GPS accuracy, update interval and
 * retention, the active policy with a colour dot, optional Bluetooth contact settings, the last
 * reported address and time with a health LED, and a child fragment for picking a fixed location.
 * onCreateView gets the shared MusScreensModel, builds the Holder and fills the view through
 * createOnlineView. A successful policy load while resumed runs createOnlineView again. GPS state
 * events and onResume call refresh, which redraws only the location parts, and resolved-location
 * callbacks update just the address text. The listeners given to the model are removed in
 * onDestroyView.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.policies.presentation.PolicyViewModel
import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.utils.resource.Resource

import color.parseColor
import app.dimens.DpConverter
import app.drawing.CircleDrawer
import app.location3.LocationPolicyHolder
import app.time2.TimeFormatter
import app.time2.TimeUtil
import html.HtmlText
import util2.StringResolver

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ActiveLocationFragment : MusSubFragment() {
    /**
     * Shared screen model set in onCreateView; it stays null if there is no activity, and every
     * getter below then falls back to a default.
     */
    private var model: MusScreensModel? = null
    /**
     * Assigned in onCreateView before createOnlineView runs, and read by setupLastSentLocation,
     * setupLocationHealth and doNotReportLocations, so none of them may run before onCreateView.
     */
    private lateinit var holder: Holder
    /**
     * Created on first access, which also adds the view model as an observer of this fragment's
     * lifecycle.
     */
    private val viewModel:PolicyViewModel by lazy { ViewModelProvider(this)[PolicyViewModel::class.java].also { lifecycle.addObserver(it) } }

    /**
     * One instance is kept so the object passed to register in createOnlineView is the same one
     * passed to unregister in onDestroyView.
     */
    private val onGpsStateChange = OnGpsStateChange()

    /**
     * Holds the view lifecycle the tracking observer was attached for. An identity check means a
     * recreated view gets a new observer, while rebuilds of the same view add none.
     */
    private var trackingObserverOwner: LifecycleOwner? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rebuilds every field on each successful policy result, but only while RESUMED. Results
        // that arrive in other states are dropped, and onResume then refreshes only the location
        // parts.
        viewModel.policyLiveData.observe(viewLifecycleOwner) {
            if (it.status == Resource.Status.SUCCESS) {
                if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                    createOnlineView(view)
                }
            }
        }
    }

    /**
     * Kept as a field so the same instance is registered in onCreateView and unregistered in
     * onDestroyView.
     */
    private val resolvedLocationListener = LastPositionListener()
    private inner class OnGpsStateChange : MusScreensModel.StateChangeListener {
        override fun onStateChange(
            event: MusScreensModel.Event,
            resultSuccessful: Boolean
        ) {
            // Every GPS state event, successful or not, leads to a full location refresh.
            refresh()
        }
    }

    private inner class LastPositionListener: MusScreensModel.OnResolvedLocationAvailable {
        override fun onResolvedPosition(address: Address) {
            // Callbacks that arrive after the view is gone or while it is hidden are ignored.
            // Passing false means resolveLastLocation is called with andRefresh false here, while
            // refresh passes true.
            if (view != null && isVisible) {
                setupLastSentLocation(false)
            }
        }
    }

    /**
     * Fills every field from the model and the current global state, then returns the same view it
     * was given. It runs from onCreateView and again from the policy observer in onViewCreated.
     */
    private fun createOnlineView(view: View): View {
        generateStatusField(
            view,
            R.id.musLocationWorkStatusHtml,
            R.string.empty,
            statusName
        )
        generateStatusField(
            view,
            R.id.musLocationAccuracyHtml,
            R.string.empty,
            gpsAccuracyName()
        )
        generateStatusField(
            view,
            R.id.musLocationUpdateFrequencyHtml,
            R.string.empty,
            gpsFrequencyName()
        )
        generateStatusField(
            view,
            R.id.musLocationRetentionDaysHtml,
            R.string.empty,
            gpsRetentionDays()
        )
        run {
            val includeShareTracking = view.findViewById<LinearLayout>(R.id.include_share_tracking)
            // The share-tracking row uses the same hasPolicy test as the policy block below.
            includeShareTracking.visibility = if (hasPolicy()) View.VISIBLE else View.GONE
        }
        if (hasPolicy()) {
            run {
                val locationTrackingTitleTextView = view.findViewById<TextView>(R.id.locationTrackingTitleTextView)
                locationTrackingTitleTextView.text = "${StringResolver.resolve(this,R.string.locationSharing)}:"
                // A value of true for locationTracking.disabled shows "off". A null policy, null
                // tracking or false shows "on".
                // Observed once per view, not on every rebuild.
                if (trackingObserverOwner !== viewLifecycleOwner) {
                    trackingObserverOwner = viewLifecycleOwner
                    viewModel.policyLiveData.observe(viewLifecycleOwner) {
                        if (it.status == Resource.Status.SUCCESS) {
                            val locationTrackingValueTextView = view.findViewById<TextView>(R.id.locationTrackingValueTextView)
                            val text = if (it.data.asNullOrPolicy?.locationTracking?.disabled == true)
                                StringResolver.resolve(this,R.string.off)
                            else StringResolver.resolve(this,R.string.on)
                            locationTrackingValueTextView.text = text
                        }
                    }
                }
            }
            // 18 dp in pixels, used as the width and height of both policy colour dots.
            val iconSize = DpConverter.dpToPx(requireContext(), 18)
            generateStatusField(
                view,
                R.id.musUserPolicyName,
                R.string.empty,
                policyName
            )
            // Looked up as nullable, so a layout without this indicator skips the dot instead of
            // throwing.
            val drawable = view.findViewById<ImageView?>(R.id.musUserPolicyIndicator)
            if (drawable != null) {
                // A null result from parseColor hides the dot. That includes the case where the
                // model or its colour code is null.
                val color = policyColorCode?.parseColor
                if (color == null) {
                    drawable.visibility = View.GONE
                } else {
                    drawable.visibility = View.VISIBLE

                    drawable.setImageBitmap(
                        CircleDrawer(
                            drawable.context,
                            width = iconSize,
                            height = iconSize,
                            color
                        ).drawCircle().bitmap
                    )

                }
            }
            view.findViewById<LinearLayout>(R.id.policyContainer).visibility = View.VISIBLE
            // The contact-policy row reuses the same policy name and colour as the user-policy
            // row.
            if (hasBTSpecific()) {
                generateStatusField(
                    view,
                    R.id.musContactPolicyName,
                    R.string.empty,
                    policyName
                )
                val drawable2 = view.findViewById<ImageView>(R.id.musContactPolicyIndicator)
                val color = policyColorCode?.parseColor
                if (color == null) {
                    drawable2.visibility = View.GONE
                } else {
                    drawable2.visibility = View.VISIBLE
                    drawable2.setImageBitmap(
                        CircleDrawer(
                            drawable2.context,
                            width = iconSize,
                            height = iconSize,
                            color
                        ).drawCircle().bitmap
                    )
                }
                generateStatusField(
                    view,
                    R.id.musBluetoothDistanceMetersHtml,
                    R.string.empty,
                    bluetoothDistanceMeters
                )
                generateStatusField(
                    view,
                    R.id.musBluetoothDurationInMinutesHtml,
                    R.string.empty,
                    bluetoothDurationInMinutes
                )
                generateStatusField(
                    view,
                    R.id.musBluetoothDetentionDaysHtml,
                    R.string.empty,
                    bluetoothDetentionDays
                )
                view.findViewById<LinearLayout>(R.id.bluetoothContainer).visibility = View.VISIBLE
            }
        } else {
            // INVISIBLE keeps the policy area's space in the layout, whereas GONE collapses the
            // Bluetooth area.
            view.findViewById<LinearLayout>(R.id.policyContainer).visibility = View.INVISIBLE
            view.findViewById<LinearLayout>(R.id.bluetoothContainer).visibility = View.GONE
        }
        // Subscribes to GPS state changes, which route to refresh.
        model?.register(MusScreensModel.Event.GPS_STATE_CHANGE,onGpsStateChange)
        setupLocationHealth()
        setupLastSentLocation(true)
        // The permission profile decides whether the fixed-location picker appears. When it is not
        // allowed, a picker added by an earlier build is removed from the child fragments.
        val isStaticLocationAllowed =
            PermissionProfileResolver().isStaticLocationAllowed
        holder.staticLocationSelectContainer.visibility =
            if (isStaticLocationAllowed) View.VISIBLE else View.GONE
        if (!isStaticLocationAllowed) {
            val fragMinusLocation = getFixedBlockFragment(this)
            if (fragMinusLocation != null) {
                childFragmentManager.beginTransaction()
                    .remove(fragMinusLocation)
                    .commit()
            }
        } else if (getFixedBlockFragment(this) == null) {
            // "Set location": the fixed-location block, in its container, under the tag that
            // refresh finds it by.
            childFragmentManager.beginTransaction()
                .replace(R.id.musStaticLocationSelectContainer, FixedLocationAndReturnFragment(), FRAG_TAG)
                .commit()
        }
        // Runs after setupLocationHealth, so the red LED it sets when tracking is disabled
        // replaces the colour chosen there.
        doNotReportLocations()
        return view
    }

    private fun doNotReportLocations() {
        // A missing manager counts as reporting, so the refresh button stays visible and the LED
        // keeps its health colour.
        val isNotReporting = LocationPolicyHolder.getOrCreateInstance().getManager()?.isTrackingDisabled() ==true
        // INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift.
        holder.staticRefreshButton.visibility = if (isNotReporting) View.INVISIBLE else View.VISIBLE
        if (isNotReporting) holder.locationHealthLed.setImageResource(R.drawable.location_red_curtain)
        view?.invalidate()
    }

    /**
     * Joins the resolved title with cellText and parses the result as HTML, so markup inside
     * cellText is rendered as styled text.
     */
    private fun generateStatusField(view: View, item: Int, cellTitleId: Int, cellText: String) {
        val text = view.findViewById<TextView>(item)
        val source =
            "${StringResolver.resolve(this, cellTitleId)}$cellText"
        text.text = HtmlText(source).toSpanned()
    }

    /**
     * This and the next two getters each put a model value into a format resource, using 0 when
     * the model is null.
     */
    private val bluetoothDetentionDays: String
        get() = StringResolver.resolve(
            this, R.string.nDaysFormat, model
                ?.bluetoothDetentionDays ?: 0
        )

    private val bluetoothDistanceMeters: String
        get() = StringResolver.resolve(this, R.string.meters, (
                model?.bluetoothDistanceMeters ?: 0.0f).toInt())

    private val bluetoothDurationInMinutes: String
        get() = StringResolver.resolve(
            this, R.string.nMinutesFormat, model
                ?.bluetoothDurationInMinutes ?: 0
        )

    private val policyColorCode: String?
        get() = model.let { it?.policyColorCode }

    private val policyName: String
        get() = model.let { it?.policyName ?: StringResolver.resolve(this, R.string.empty) }

    private val statusName: String
        get() = when (SystemState.currentWorkStatus) {
            SystemState.WorkStatus.AWAY -> StringResolver.resolve(this, R.string.offline)
            SystemState.WorkStatus.ROUTINE -> StringResolver.resolve(this, R.string.routine)
            SystemState.WorkStatus.EN_ROUTE -> StringResolver.resolve(this, R.string.enRoute)
            SystemState.WorkStatus.ON_SCENE -> StringResolver.resolve(this, R.string.onScene)
            SystemState.WorkStatus.PANIC -> StringResolver.resolve(this, R.string.inPanic)
            else -> StringResolver.resolve(this, android.R.string.unknownName)
        }

    private fun gpsAccuracyName(): String {
        // A null model or null accuracy takes the else branch, which shows the same text as NONE.
        return when (model?.gpsAccuracy) {
            LocationPolicyData.AccuracyType.NONE -> StringResolver.resolve(this, R.string.gpsLocationOff)
            LocationPolicyData.AccuracyType.LOW -> StringResolver.resolve(this, R.string.lowGpsAccuracy)
            LocationPolicyData.AccuracyType.BALANCED -> StringResolver.resolve(this,R.string.balancedGpsAccuracy)
            LocationPolicyData.AccuracyType.HIGH -> StringResolver.resolve(this,R.string.highGpsAccuracy)
            else -> StringResolver.resolve(this,R.string.gpsLocationOff)
        }
    }

    private fun gpsFrequencyName(): String {
        // The value is taken as seconds and shown as whole minutes using integer division. For
        // example, 90 shows as 1 and 59 shows as 0.
        val seconds = model?.gpsUpdateFrequency?.toInt() ?: 0
        return StringResolver.resolve( this,R.string.nMinFormat, seconds / 60)
    }

    private fun gpsRetentionDays(): String {
        val retentionDays = model?.gpsRetentionDays
        // A null or empty retention string shows R.string.None. Otherwise the string is put into
        // sDaysFormat as it is.
        return if (retentionDays?.isNotEmpty() == true)
            StringResolver.resolve(this,R.string.sDaysFormat,retentionDays)
            else StringResolver.resolve(this,R.string.None)
    }

    private fun hasBTSpecific(): Boolean {
        // A null model counts as having no Bluetooth settings.
        return model?.hasBTSpecific ?: false
    }

    private fun hasPolicy(): Boolean {
        // A null model counts as no policy, which hides the policy block.
        return model?.hasPolicy == true
    }

    private fun refresh() {
        // Launched on the main dispatcher because it touches views. Any exception is swallowed, so
        // a failure partway leaves the later fields unchanged.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val view = getView()
                // getView and isVisible are checked inside the coroutine because the view can be
                // gone by the time it runs.
                if ((view != null) && isVisible) {
                    model?.resolveLastLocation(true)
                    val fragMinusLocation: FixedLocationAndReturnFragment? =
                        getFixedBlockFragment(this@ActiveLocationFragment)
                    // The picker's setupStaticAddressBlock receives this fragment's whole view.
                    fragMinusLocation?.setupStaticAddressBlock(view, true)
                    setupLastSentLocation(true)
                    setupLocationHealth()
                    doNotReportLocations()
                }
            } catch (ignored: Exception) {
            }
        }
    }

    private fun setupLastSentLocation(andRefresh: Boolean) {
        val lastSentLocationText = holder.musStaticLastReportedLocation
        lastSentLocationText.text =
            if (!TimeUtil.isInvalidTimestamp(model?.lastLocationReport() ?: -1L)) {
                val address = model?.resolveLastLocation(andRefresh)
                MusScreensModel.addressToString(address)
            } else ""
    }

    private fun setupLocationHealth() {
        val activity: FragmentActivity = activity ?: return
        // -1 stands for no model or no report, and it selects the unknownTime text below.
        val lastLocationTimeInMillis = model?.lastLocationReport()?:-1L
        // older than 364 days counts as no valid report
        val isInvalidTime: Boolean =
            TimeUtil.elapsedSince(lastLocationTimeInMillis) > 31_449_600_000L
        val time: String
        if (!isInvalidTime) {
            val format = SimpleDateFormat("HH:mm", Locale.getDefault())
            time = format.format(Date(lastLocationTimeInMillis))
            holder.locationHealthLed.setImageResource(R.drawable.location_green_curtain)
        } else {
            holder.locationHealthLed.setImageResource(R.drawable.location_red_curtain)
            time = ""
        }
        // The relative time is only formatted for a non-negative timestamp.
        val howManyTimeAgo =
            if (lastLocationTimeInMillis < 0) "" else TimeFormatter
                .formatTimeAgo(activity, lastLocationTimeInMillis)
        // A report older than 364 days still has a non-negative time, so it shows an empty bold
        // time followed by the relative age, with a red LED.
        if (lastLocationTimeInMillis >= 0) {
            holder.lastLocationSentTime.text = HtmlText("<b>$time</b> ($howManyTimeAgo)").toSpanned()
            holder.staticRefreshButton
                .setOnClickListener {
                    // The click asks the model to fix location sending, using the activity
                    // captured when this method ran.
                    model?.fixLocationSending(activity)
                }
        } else {
            // With no report, the refresh button's click listener is not set by this call.
            holder.lastLocationSentTime.text = StringResolver.resolve(this, R.string.unknownTime )
        }
    }

    /**
     * Caches the views, found once per inflated layout; a new Holder is built on each
     * onCreateView.
     */
    private class Holder(view: View) {
        val staticLocationSelectContainer: View = view.findViewById(R.id.musStaticLocationSelectContainer)
        val lastLocationSentTime: TextView = view.findViewById(R.id.lastLocationSentTime)
        val locationHealthLed: ImageView = view.findViewById(R.id.locationHealthLed)
        val musStaticLastReportedLocation: TextView = view.findViewById(R.id.musStaticLastReportedLocation)
        val staticRefreshButton: View = view.findViewById(R.id.musStaticRefreshLocation)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val activity: FragmentActivity? = activity
        // Without an activity no view is created, so the model and holder stay unset.
        if (activity == null) return null
        model = MusScreensModel.getInstance(activity)
        // Registered before the first build so address updates can reach setupLastSentLocation.
        model?.registerForResolvedLocation(resolvedLocationListener)
        val contentView: View = inflater.inflate(R.layout.mus_dynamic_location_layout, container, false)
        holder = Holder(contentView)
        return createOnlineView(contentView)
    }

    override fun onDestroyView() {
        // Both model listeners are removed here, so the model stops calling into this fragment's
        // view after it is destroyed.
        model?.unregister(MusScreensModel.Event.GPS_STATE_CHANGE,onGpsStateChange)
        model?.unregisterForResolvedLocation(resolvedLocationListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // refresh checks for a live, visible view itself, so calling it here needs no guard.
        refresh()
    }

    companion object {
        private const val FRAG_TAG: String = "FixedLocationAndReturnFragment"
        /**
         * Searches only this fragment's child fragments by FRAG_TAG. The nullable cast returns
         * null when no fragment has that tag.
         */
        private fun getFixedBlockFragment(fragment: Fragment): FixedLocationAndReturnFragment? {
            val fragMinusLocation: FixedLocationAndReturnFragment? =
                fragment.childFragmentManager.findFragmentByTag(FRAG_TAG) as FixedLocationAndReturnFragment?
            return fragMinusLocation
        }
    }
}
