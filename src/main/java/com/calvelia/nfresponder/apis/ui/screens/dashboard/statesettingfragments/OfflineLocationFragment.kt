/*
 * Shows when the device last reported its location, together with the resolved address, and offers
 * a button that turns location sending back on. onViewCreated fills the text block and wires up
 * the button. While the fragment is resumed, a listener registered with MusScreensModel rebuilds
 * the block whenever a resolved address arrives, and onPause removes it. The button starts
 * LocationPermissionsHelper, which observes the fragment lifecycle from construction; once
 * permissions are granted, onLocationPermissionsSuccess makes the model fix location sending and
 * clear the fixed location.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.location.Address
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import com.calvelia.nfresponder.apis.ui.permissions.LocationPermissionsHelper
import app.time2.TimeFormatter
import time.elapsedSince
import androidx.core.text.HtmlCompat
import java.text.SimpleDateFormat
import java.util.Locale

class OfflineLocationFragment : MusSubFragment() {
    private val onResolvedLocationListener = OnResolvedLocationListener()
    /**
     * The failure callback is empty, so a denied request changes nothing in this fragment.
     */
    private val locationPermissionsHelper = LocationPermissionsHelper(this, ::onLocationPermissionsSuccess, {})
    init {
        // Added in init, so the helper observes every lifecycle event of the fragment.
        lifecycle.addObserver(locationPermissionsHelper)
    }

    private inner class OnResolvedLocationListener : MusScreensModel.OnResolvedLocationAvailable {
        override fun onResolvedPosition(address: Address) {
            // Passes false to resolveLastLocation, unlike the first fill in onViewCreated; after
            // the view is destroyed, view is null and nothing happens.
            setupLastLocationBlock(view, false)
        }
    }

    private fun onLocationPermissionsSuccess() {
        // The location permissions have been granted.
        with(MusScreensModel.getInstance(requireActivity())) {
            // Location sending is fixed first, then the fixed location is cleared with true.
            fixLocationSending(requireActivity())
            clearFixedLocation(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requireActivity() throws when the fragment is not attached to an activity.
        @Suppress("UNUSED_VARIABLE")
        val requireActivity = requireActivity()
        return inflater.inflate(R.layout.mus_offline_location, container, false)
    }

    override fun onPause() {
        super.onPause()
        // When detached, the listener stays registered, because no model instance can be obtained
        // without an activity.
        MusScreensModel.getInstance(activity ?: return).unregisterForResolvedLocation(onResolvedLocationListener)
    }

    override fun onResume() {
        super.onResume()
        MusScreensModel.getInstance(activity ?: return).registerForResolvedLocation(onResolvedLocationListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.musLocationOfflineTurnOnButton).apply {
            // The button is enabled and shown only when isIncommunicado returns true; otherwise it
            // is GONE.
            val network = IncommunicadoManager.isIncommunicado(requireActivity())
            isEnabled = network
            visibility = if (network) View.VISIBLE else View.GONE
        }.setOnClickListener {
            // Flags are set up from the activity before the permission request starts.
            locationPermissionsHelper.initProcessFlags(requireActivity() as AppCompatActivity)
            locationPermissionsHelper.requestPermissions(requireActivity())
        }

        setupLastLocationBlock(view, true)
    }

    private fun setupLastLocationBlock(view: View?, refreshGeoLookup: Boolean) {
        if (view != null) {

            // The fragment might no longer be attached to an activity; abort then.
            val activity =  activity ?: return
            val model = MusScreensModel.getInstance(activity)
            val lastReportTime = model.lastLocationReport()

            // A report time no larger than one year in milliseconds, e.g. 0 when nothing was
            // reported, leaves the clock time empty.
            val timeLastPositionReport = if (lastReportTime > DateUtils.YEAR_IN_MILLIS)
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(lastReportTime)
            else ""

            // Example: lastReportTime 0 gives an elapsed time of decades, so the text shows
            // neverYet instead of a relative time.
            val timeHowLongAgo = if (elapsedSince(lastReportTime) < DateUtils.YEAR_IN_MILLIS)
                "(${TimeFormatter.formatTimeAgo(activity, lastReportTime)})"
            else
                str(R.string.neverYet)

            // Builds the bold clock time and the relative time, a line break, then the address
            // resolved by the model.
            val html = "<b>$timeLastPositionReport</b>$timeHowLongAgo<br/>" +
                    MusScreensModel.addressToString(model.resolveLastLocation(refreshGeoLookup))
            // Flag 0 asks HtmlCompat for its legacy parsing mode.
            view.findViewById<TextView>(R.id.musLocationOfflineLastLocationHtml).text = HtmlCompat.fromHtml(html, 0)
        }
    }

}
