/*
 * Lets the user pick a fixed location from a spinner and optionally an hour count after which it
 * ends. The spinner lists the current position's address first, then the model's static locations.
 * Pressing send writes the choice to MusScreensModel through setFixedLocation and
 * setReturnFromFixedTime, then asks the model to resolve the last location again. A listener
 * registered in onCreateView and removed in onDestroyView rebuilds the address block on each
 * resolved position and hides the send button while tracking is disabled. Both spinner adapters
 * are created once and kept in fields, so later rebuilds reuse them.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.location.Address
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import app.location3.LocationPolicyHolder
import app.location3.LocationRequest2
import app.time2.TimeUtil
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import util2.StringResolver
import zs.AppVersionInfo

/**
 * For setting a fixed location (non-physical) for the current user
 */
class FixedLocationAndReturnFragment : CustomArgsFragment() {

    /**
     * Created by the first setupStaticAddressBlock call that gets past the location check; later
     * calls only refresh its items.
     */
    private var locationsSpinnerAdapter: LocationsSpinnerAdapter<Address>? = null
    /**
     * Applied on send, where null clears the fixed location. Kept across rebuilds while it has at
     * least one address line.
     */
    private var requestedStaticAddress: Address? = null
    /**
     * The same instance is registered and unregistered, so removal matches registration.
     */
    private val resolvedLocationListener = LastPositionListener()
    private val model: MusScreensModel by lazy {
        MusScreensModel.getInstance(requireContext())
    }
    /**
     * Found once by setHoursDial and enabled only while the checkbox is checked.
     */
    private var hoursDial: Spinner? = null
    private var hoursToOnlineCheckbox: CheckBox? = null
    /**
     * Items are hours as Float values.
     */
    private var activeTimeDialAdapter: LocationsSpinnerAdapter<Float>? = null
    private var staticLocationSendButton: Button? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fixed_location_and_return_layout, container, false)
        // Registration comes before the resolve request below, so a position resolved in response
        // can reach the listener.
        model.registerForResolvedLocation(resolvedLocationListener)

        setupStaticAddressBlock(v, true)
        model.resolveLastLocation(true)

        staticLocationSendButton =  v.findViewById<Button>(R.id.curtainStaticLocationSendButton).also {
            it.setOnClickListener {
                applyStaticLocationFromUi()
            }
        }
        return v
    }

    private fun applyStaticLocationFromUi() {
        val addEtaTime =
            hoursToOnlineCheckbox?.isChecked == true
        var success = true
        // Only the coordinates and time are set on this "Static" location.
        Location("Static").apply {
            if (requestedStaticAddress != null) {
                longitude = requestedStaticAddress!!.longitude
                latitude = requestedStaticAddress!!.latitude
                time = TimeUtil.systemNowMillis()
                // If the model refuses, an error dialog is shown. With no activity, `return`
                // leaves applyStaticLocationFromUi entirely, skipping the return-time and
                // re-resolve steps.
                success = model.setFixedLocation(this)
                if (!success) {
                    Applanga.setPositiveButton(
                        Applanga.setTitle(
                            AlertDialog.Builder(activity ?: return),
                            R.string.error
                        )
                            .setMessage(
                                StringResolver.resolve(
                                    this@FixedLocationAndReturnFragment,
                                    R.string.cannotChangeToFixedLocationWhileActiveInIncident
                                )
                            ),
                        android.R.string.ok
                    ) { di, _ ->
                        di.dismiss()
                    }.show()
                }
            } else {
                // With no address selected, the fixed location is cleared.
                model.setFixedLocation(null)
            }
        }

        // The return time is set only when the checkbox is checked and an hour value is selected;
        // otherwise it is set to -1.
        val selectedHours = hoursDial?.selectedItem as Float?
        if (addEtaTime && selectedHours != null) {
            // For example, 1.5 hours gives 5,400,000 ms, and the debug entry of 0.0666666667 hours
            // gives about 240,000 ms.
            val msInHour = (1000L * 60L * 60L * selectedHours).toLong()
            model.setReturnFromFixedTime(TimeUtil.systemNowMillis() + msInHour)
        } else
            model.setReturnFromFixedTime(-1)

        model.resolveLastLocation(true)
    }


    override fun onDestroyView() {
        model.unregisterForResolvedLocation(resolvedLocationListener)
        super.onDestroyView()
    }

    private inner class LastPositionListener
        :
        MusScreensModel.OnResolvedLocationAvailable {
        override fun onResolvedPosition(address: Address) {
            // Resolutions that arrive after the view is gone or while the fragment is hidden are
            // ignored.
            if (view == null || !isVisible) return
            // The delivered address is not used; the block is rebuilt from model state.
            doNotReportLocations()
            setupStaticAddressBlock(requireView(), true)
        }
    }

    private fun doNotReportLocations() {
        // With no manager, tracking counts as enabled and the button stays visible.
        val reportingDisabled =
            LocationPolicyHolder.getOrCreateInstance().getManager()?.isTrackingDisabled() ?: false

        staticLocationSendButton?.apply {
            visibility = if (reportingDisabled)
                // INVISIBLE keeps the button's layout space.
                View.INVISIBLE
            else
                View.VISIBLE
        }
    }

    fun setupStaticAddressBlock(
        v: View,
        refreshList: Boolean,
    ): Spinner {
        val dial = v.findViewById(R.id.musActiveLocationSelectStaticLocationDial) as Spinner

        // Update the list of static addresses
        val staticAddresses = ArrayList<Address>()

        // Resolve static list addresses by passed/last location
        requestedStaticAddress =
            if ((requestedStaticAddress?.maxAddressLineIndex ?: -1) >= 0) requestedStaticAddress
            else model.resolveLastLocation(false)
        // A fresh fix is forced, falling back to the location stored in the user details.
        val lastUserLocation = LocationRequest2.create(v.context)
            .setForceCurrentLocation(true)
            .fetchLocation()
            ?: model.getLocationFromUserDetails()

        val correctLocation = MusScreensModel.locationIsValid(
            lastUserLocation.latitude,
            lastUserLocation.longitude
        )

        // Abort if no location
        if (!correctLocation) {
            // Returning here skips adapter, checkbox and hours-dial setup, so on a first call none
            // of them exist yet.
            return dial
        }

        staticAddresses.addAll(model.getStaticLocations())

        // Add the address of the current coordinate at the front
        val addressForLastPosition = model.resolveLocation(lastUserLocation) {
            JobManager.runMain {
                if (!isVisible) // don't run after fragment is detatched
                    return@runMain

                staticAddresses[0] = it
                locationsSpinnerAdapter?.set(staticAddresses)
            }
        }
        if (addressForLastPosition != null)
            // An address returned right away is inserted before the static locations.
            staticAddresses.add(0, addressForLastPosition)

        // Update the spinner
        val adapter = this.locationsSpinnerAdapter
        if (adapter != null) {
            // With refreshList false an existing adapter keeps its items.
            if (refreshList) adapter.set(staticAddresses)
        } else {
            val newAdapter = object : LocationsSpinnerAdapter<Address>() {
                override fun captionOf(position: Int, item: Address?): String {
                    // A null item is captioned with the coordinates of the location captured when
                    // the adapter was created.
                    var caption = if (item != null)
                        MusScreensModel.addressToString(item)
                    else
                        ""+lastUserLocation.latitude+", "+lastUserLocation.longitude+")"
                    // Whatever sits at position 0 gets the current-location hint format.
                    if(position == 0)
                        caption = StringResolver.resolve(
                            this@FixedLocationAndReturnFragment,
                            R.string.CurrentLocationHintFormat,
                            caption
                        )
                    return caption
                }
            }
            locationsSpinnerAdapter = newAdapter
            dial.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // The selection is stored and applied only when send is pressed.
                    requestedStaticAddress = locationsSpinnerAdapter?.getItem(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // Keeps an existing choice, else falls back to the model's last resolved
                    // address.
                    requestedStaticAddress = requestedStaticAddress ?: model.resolveLastLocation(false)
                }
            }
            dial.adapter = newAdapter
            locationsSpinnerAdapter?.set(staticAddresses)
            v.findViewById<View>(R.id.musActiveLocationSelectStaticLocationArrow).setOnClickListener {
                dial.performClick()
            }
        }

        // Wired once; toggling reruns setHoursDial with the fragment's view so the dial's enabled
        // state follows the checkbox.
        if (hoursToOnlineCheckbox == null) {
            hoursToOnlineCheckbox =
                v.findViewById<CheckBox?>(R.id.musActiveLocationTimedFixedCheckbox)?.apply {
                    setOnCheckedChangeListener { _, _ ->
                        setHoursDial(view)
                    }
                }
        }
        // While a fixed location is set, the checkbox reflects whether the return time is still
        // ahead.
        if (model.getFixedLocation() != null)
            hoursToOnlineCheckbox?.isChecked =
                TimeUtil.remainingUntil(model.returnFromFixedTime) > 0


        // Set the hours dial for "return to network after hours"
        setHoursDial(v)


        return dial
    }

    private fun setHoursDial(v: View?) {
        if (v == null)
            return

        // The list is rebuilt on every call but reaches the adapter only when the adapter is first
        // created.
        val items = ArrayList<Float>()

        // Add some usual times
        for (i in 1..100)
            items.add(i.toFloat())

        // Add debugging short times
        if (AppVersionInfo.isDebugBuild())
            // 0.0666666667 hours is 4 minutes, offered only in debug builds.
            items.add(0, 0.0666666667f) // = 4 mins


        if (hoursDial == null)
            hoursDial = v.findViewById<Spinner?>(R.id.musActiveLocationForHrsDial)
        val hrsRemainingToOnline =
            TimeUtil.remainingUntil(model.returnFromFixedTime) / (1000f * 60f * 60f)
        if (hrsRemainingToOnline >= 0)
            items.add(0, hrsRemainingToOnline)

        if (activeTimeDialAdapter == null) {
            val newAdapter = object : LocationsSpinnerAdapter<Float>() {
                override fun captionOf(position: Int, item: Float?): String {
                    // A null item counts as 1 hour. 0.0666666667 hours gives 240 seconds.
                    val secs = ((item ?: 1f) * 60.0 * 60.0).toInt()
                    val caption = if (secs in 0..59)
                        "$secs ${StringResolver.resolve(this@FixedLocationAndReturnFragment,R.string.secs)}"
                    else if (60 <= secs && secs < 60 * 60) {
                        // Adding 20 seconds rounds up from 40 seconds past a minute: 240 s becomes
                        // (240 + 20) / 60 = 4 mins.
                        val mins = (secs + 20) / 60
                        "$mins ${StringResolver.resolve(this@FixedLocationAndReturnFragment,R.string.mins)}"
                    } else {
                        // Adding 20 minutes rounds up from 40 minutes past an hour: 1.5 h is (5400
                        // + 1200) / 3600 = 1 hrs, while 1.7 h is (6120 + 1200) / 3600 = 2.
                        val hrs = (secs + 20 * 60) / (60 * 60)
                        "$hrs ${StringResolver.resolve(this@FixedLocationAndReturnFragment,R.string.hrs)}"
                    }
                    return caption
                }
            }.apply { set(items) }

            activeTimeDialAdapter = newAdapter

            hoursDial?.adapter = newAdapter

        }
        hoursDial?.isEnabled = hoursToOnlineCheckbox?.isChecked == true
    }

    companion object {
        // Logging aspects ------------------------------------------>
        @Suppress("unused")
        private const val LOG_TAG = "FixedLocation"

    }
}
