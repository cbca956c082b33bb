/*
 * Shows one of three child fragments, chosen by the model's location report type. The child is
 * swapped whenever duty mode or GPS state changes. Listeners for both events are registered in
 * onCreateView and removed in onDestroyView. A successful event re-reads the type from the model,
 * and a failed one shows a connection error toast. switchToScreen skips null or unchanged types
 * and records the new type only after the transaction commits.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel.Event
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel.LocationReportType
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import util2.StringResolver

class MusLocationSettingsFragment : MusSubFragment() {
	/**
	 * The type whose child fragment is shown. It stays null until the first successful replace.
	 */
	private var currentFragmentIsFor: LocationReportType? = null
	private var model: MusScreensModel? = null
	private lateinit var stateChangeListener: StateChangeListener

	private inner class StateChangeListener : MusScreensModel.StateChangeListener {
		override fun onStateChange(event: Event, resultSuccessful: Boolean) {
			// Runs on the main thread through JobManager. It rechecks that the fragment is
			// attached and visible, because that may change before the job runs.
			JobManager.runMain(Runnable {
				if (activity != null && isVisible) {
					if (resultSuccessful) {
						switchToScreen(model?.getLocationReportType())
					} else {
						Toast.makeText(activity, StringResolver.getString(this@MusLocationSettingsFragment, R.string.connectionError), Toast.LENGTH_LONG).show()
					}
				}
			})
		}
	}

	/**
	 * A null type, or the type already shown, leaves the current child in place.
	 */
	private fun switchToScreen(type: LocationReportType?) {
		if (type == null) {
			return
		} else if (type == currentFragmentIsFor) {
			return
		}
		val newFragment: MusSubFragment = when (type) {
			LocationReportType.NONE -> OfflineLocationFragment()
			LocationReportType.STATIC -> FixedLocationFragment()
			LocationReportType.ACTIVE -> ActiveLocationFragment()
		}
		// Replaces the child only when the view and its container exist. Otherwise the type is not
		// recorded, so a later call tries again.
		if (activity != null && view != null && view!!.findViewById<View?>(R.id.musLocationSubFragmentContainer) != null) {
			try {
				// On an exception the recorded type stays unchanged, so the same type can be
				// retried.
				childFragmentManager.beginTransaction().replace(R.id.musLocationSubFragmentContainer, newFragment, newFragment.name).commit()
				currentFragmentIsFor = type
			} catch (e: Exception) {
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val act = activity ?: return null
		model = MusScreensModel.getInstance(act)
		val res = inflater.inflate(R.layout.mus_location_layout, container, false)
		stateChangeListener = StateChangeListener()
		// The same listener instance is used for both events so that onDestroyView can unregister
		// it.
		model?.register(Event.DUTY_MODE_CHANGE, stateChangeListener)
		model?.register(MusScreensModel.Event.GPS_STATE_CHANGE, stateChangeListener)
		MusScreensModel.bootLog(MusLocationSettingsFragment::class.java.simpleName + " onCreate")
		return res
	}

	override fun onDestroyView() {
		model?.unregister(Event.DUTY_MODE_CHANGE, stateChangeListener)
		model?.unregister(Event.GPS_STATE_CHANGE, stateChangeListener)
		super.onDestroyView()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val act = activity ?: return
		super.onViewCreated(view, savedInstanceState)
		val model = MusScreensModel.getInstance(act)
		// Picks the first child from the model's current type, since no event may arrive until the
		// state changes.
		this.switchToScreen(model.getLocationReportType())
		MusScreensModel.bootLog(MusLocationSettingsFragment::class.java.simpleName + " onViewCreated")
	}
}
