/*
 * Shows the user's fixed reporting location and how long it stays in force, and lets the user
 * cancel it. onCreateView gets the shared model and inflates the layout. It wires the cancel
 * button, fills the expiry label and registers two listeners with the model. onViewCreated then
 * resolves the last location, which may request a new one, and shows it as an address. Later
 * location callbacks refresh the address without a new request, and schedule events refresh the
 * expiry label. onDestroyView removes the tagged child fragment and unregisters both listeners, so
 * every registration made at creation is undone.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel.Event
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel.LocationReportType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util2.StringResolver

class FixedLocationFragment : MusSubFragment() {
	/**
	 * Assigned in onCreateView; every later use (button, listeners, onDestroyView) depends on that
	 * assignment having happened.
	 */
	internal lateinit var model: MusScreensModel
	private var onResolvedLocationListener = OnResolvedLocationListener()
	private val scheduleListener = ScheduleListener()

	override fun onCreateView(
		layoutInflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
	): View? {
		// With no host activity the fragment returns no view, and it skips both the model lookup
		// and the listener registration.
		val localContext = activity ?: return null
		model = MusScreensModel.getInstance(localContext)

		// Drops any child fragment left under this tag before the new layout is built;
		// onDestroyView does the same.
		removeChildFragment()
		val layout = layoutInflater.inflate(R.layout.mus_static_layout, parent, false)

		layout.findViewById<View>(R.id.musCancelStaticLocationButton)
				.setOnClickListener {
					// Clears the fixed location first, then switches reporting back to ACTIVE.
					model.clearFixedLocation(true)
					model.setLocationReportType(LocationReportType.ACTIVE)
				}

		setVoidTime(layout)
		// Both registrations are matched by unregistrations in onDestroyView, so callbacks stop
		// once the view is gone.
		model.registerForResolvedLocation(onResolvedLocationListener)
		model.register(Event.SCHEDULED_RETURN_FROM_SOMETHING, scheduleListener)
		return layout
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setFixedLocationAndGetCurrent(true) // on creation, a new location may be requested
	}

	private fun setFixedLocationAndGetCurrent(requestNew: Boolean) {
		// Without a view there is no label to write to, so no lookup is started.
		val layout = view ?: return
		lifecycleScope.launch(Dispatchers.Main) {
			try {
				// Suspends on the main dispatcher. Any exception is swallowed, which leaves the
				// label with its previous text; a null address is still passed to addressToString.
				val address: Address? = model.resolveLastLocation(requestNew)
				layout.findViewById<TextView>(R.id.musCurrentStaticLocationBlock).text = MusScreensModel.addressToString(address)
			} catch (_: Exception) {
			}
		}
	}

	private fun setVoidTime(layout: View?) {
		lifecycleScope.launch(Dispatchers.Main) {
			if (layout == null) return@launch
			val view = layout.findViewById<TextView>(R.id.musCurrentStaticLocationTimeLeft)
			val endTimeStamp = model.returnFromFixedTime
			// A past or current end time hides the label. A future one is shown in "d.M HH:mm"
			// format, so 5 March at 14:07 reads "5.3 14:07".
			if (TimeUtil.isFuture(endTimeStamp)) {
				view.visibility = View.VISIBLE
				view.text = StringResolver.getString(this@FixedLocationFragment, R.string.fixedLocationValidUntil,
				SimpleDateFormat("d.M HH:mm", Locale.getDefault()).format( Date(endTimeStamp)))
			} else {
				view.visibility = View.GONE
			}
		}
	}

	private fun removeChildFragment() {
		try {
			val currentChild = childFragmentManager.findFragmentByTag("FixedLocationAndReturnFragmentAtFixed")
			// Lookup or commit failures are ignored. The commit is not immediate, so the removal
			// is applied later by the fragment manager.
			if (currentChild != null) childFragmentManager.beginTransaction().remove(currentChild).commit()
		} catch (_: Exception) {
		}
	}

	override fun onDestroyView() {
		removeChildFragment()
		model.unregister(Event.SCHEDULED_RETURN_FROM_SOMETHING, scheduleListener)
		model.unregisterForResolvedLocation(onResolvedLocationListener)

		super.onDestroyView()
	}

	private inner class OnResolvedLocationListener: MusScreensModel.OnResolvedLocationAvailable {
		/**
		 * The address passed in is not used; the label is re-read from the model's last location
		 * without asking for a new fix.
		 */
		override fun onResolvedPosition(address: Address) {
			setFixedLocationAndGetCurrent(false)
		}
	}

	private inner class ScheduleListener : MusScreensModel.StateChangeListener {
		override fun onStateChange(event: Event, resultSuccessful: Boolean) {
			// Only the scheduled-return event refreshes the expiry label; every other event is
			// ignored. The current view may be null here, and setVoidTime tolerates that.
			when (event) {
				Event.SCHEDULED_RETURN_FROM_SOMETHING -> {
					setVoidTime(view)
				}
				else -> {
				}
			}
		}
	}
}
