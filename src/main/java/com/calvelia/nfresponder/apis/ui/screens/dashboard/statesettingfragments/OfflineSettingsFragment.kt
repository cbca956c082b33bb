/*
 * Lets the user pick, in hours, how long an offline state lasts before switching to on-call, and
 * stores the resulting absolute due time in the shared MusScreensModel. onCreateView resets the
 * one-time setup flags, then builds the due-time label, fills the hour spinner and wires the
 * checkbox. The spinner and checkbox setup is launched on the main dispatcher through
 * lifecycleScope, so it runs after the view is returned. Spinner picks and checkbox ticks both go
 * through setupDueBySpinner, which stores now plus the chosen hours, while unticking stores -1.
 * Every change ends by refreshing the label, whose visibility follows isReturnToOnlineTimePending.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.ui.utils.spinner.FilterableSpinnerAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import zs.AppVersionInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OfflineSettingsFragment : MusSubFragment() {

	/**
	 * Set in onCreateView; while it is null, setters are skipped and the due time is read as -1.
	 */
	internal var model: MusScreensModel? = null

	/**
	 * Built once per inflated view in setupTimeSpinner; its items are hour counts held as Float.
	 */
	internal var timeSpinnerAdapter: FilterableSpinnerAdapter<Float>? = null
	/**
	 * Guards setupTimeSpinner so the adapter and selection listener are attached only once per
	 * inflated view.
	 */
	internal var timeSpinnerIsSet: Boolean = false

	/**
	 * Pending means TimeUtil.remainingUntil reports time left before the stored due time; with no
	 * model, -1 is passed as the due time.
	 */
	internal fun isReturnToOnlineTimePending() : Boolean {
		val dueTime = (model?.getReturnFromOfflineTime() ?: -1L)
		val salves = TimeUtil.remainingUntil(dueTime)
		return salves > 0
	}

	/**
	 * Turns the spinner's current pick into an absolute due time: picking 2 adds 2 × 3,600,000 =
	 * 7,200,000 ms to now, and a missing adapter falls back to 48 hours. Only spinner-driven calls
	 * re-sync the checkbox, because the checkbox's own listener passes false and already holds the
	 * new state.
	 */
	internal fun setupDueBySpinner(parent: View, fromSpinnerUi: Boolean) {
		val spinner = parent.findViewById<Spinner>(R.id.offlineEffectiveForSpinner)
		val positionHours = spinner.selectedItemPosition

		val caption = timeSpinnerAdapter?.getItem(positionHours) ?: 48f

		// Selected value is in hours
		val millisSystemZone = (caption.toFloat() * 3600000L).toLong()
		model?.setReturnFromOfflineTime(TimeUtil.systemNowMillis() + millisSystemZone)

		setupEffectiveToLine(parent)

		if (fromSpinnerUi) {
			setupDueCheckbox(parent)
		}
	}

	/**
	 * Set the first time setupDueCheckbox runs for a view, so the click listener is attached once;
	 * onCreateView clears it for each new view.
	 */
	internal var checkboxIsInitialised = false

	private fun setupDueCheckbox(parent: View?) {
		parent ?: return
		lifecycleScope.launch(Dispatchers.Main) {
			val checkbox = parent.findViewById<android.widget.CheckBox>(R.id.offlineEffectiveForCheckbox)
			// The ticked state mirrors whether a due time is still ahead, not the last click.
			checkbox.isChecked = isReturnToOnlineTimePending()

			if (!checkboxIsInitialised) {
				checkboxIsInitialised = true

				checkbox.setOnClickListener {
					if (checkbox.isChecked) {
						setupDueBySpinner(parent, false)
					}
					else {
						// -1 marks that no return time is set, which hides the due block below.
						model?.setReturnFromOfflineTime(-1)
					}
					setupEffectiveToLine(parent)
				}
			}
		}
	}

	/**
	 * Shows the due block with the time formatted like "5-Mar 3:40" only while the due time is
	 * still ahead; otherwise the whole block is hidden.
	 */
	internal fun setupEffectiveToLine(parent: View?) {
		val model = model ?: return
		parent ?: return

		val lblDue = parent.findViewById<TextView>(R.id.offlineCurrentPendingStatusText)
		val fmt = SimpleDateFormat("d-MMM h:mm", Locale.getDefault())
		val dueTime = model.getReturnFromOfflineTime()
		val toShow = Date(dueTime)

		if (isReturnToOnlineTimePending()) {
			parent.findViewById<View>(R.id.settingOfflineDueTimeBlock).visibility = View.VISIBLE
			lblDue.text = str(R.string.offlineCurrentPendingStatusDueFormat, fmt.format(toShow))
		}
		else {
			parent.findViewById<View>(R.id.settingOfflineDueTimeBlock).visibility = View.GONE
		}
	}

	private fun setupTimeSpinner(parent: View?) {
		parent ?: return
		lifecycleScope.launch(Dispatchers.Main) {
			val view = parent.findViewById<Spinner>(R.id.offlineEffectiveForSpinner)
			if (!timeSpinnerIsSet) {
				timeSpinnerIsSet = true

				timeSpinnerAdapter = object : FilterableSpinnerAdapter<Float>(activity!!) {
					// Whole hours show as a plain number; the debug-only fractions show as
					// seconds, so 1/3600 gives "1S" and 1/30 gives "120S".
					override fun getMainCaption(item: Float): String {
						return if (item >= 1) {
							"${item.toInt()}"
						}
						else {
							"${String.format(Locale.getDefault(), "%.0fS", item * 3600)}"
						}
					}
				}
				val items = ArrayList<Float>().also {
					// Debug builds get one-second and two-minute entries ahead of the 1..99 hour
					// list, which shifts every hour's position by two.
					if (AppVersionInfo.SecurityChecks.isDebugBuild()) {
						it.add(1f/3600)
						it.add(1f/30)
					}
					for(i in 1..99) {
						val v = i
						it.add(v.toFloat())
					}
				}
				timeSpinnerAdapter?.setDataSet(items)

				view.adapter = timeSpinnerAdapter

				if (view.selectedItemPosition == -1) {
					// Select zero as default
					view.setSelection(0)
				}

				// Start time for the guard below: selections reported within 1.5 s of this moment
				// are treated as setup noise and leave the due time unchanged.
				val c = TimeUtil.systemNowMillis()
				view.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
					override fun onNothingSelected(adapterView: AdapterView<*>) {}

					override fun onItemSelected(adapterView: AdapterView<*>, selectedView: View, position: Int, id: Long) {
						// Ignore the selection fired while the spinner is being set up
						val elapsed = TimeUtil.elapsedSince(c)
						if (elapsed > 1500.0) {
							setupDueBySpinner(parent, true)
						}
					}
				}
			}
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// No view is built while the fragment has no activity.
		val context = activity ?: return null

		model = MusScreensModel.getInstance(context)

		val view = inflater.inflate(R.layout.offline_settings_layout, container, false)

		val then = "${str(R.string.thenSwitchTo)} ${str(R.string.onCall)}"
		view.findViewById<TextView>(R.id.offlineEffectiveThenText).also {
			it.text = then
		}

		// A freshly inflated view has no adapter or listeners yet.
		timeSpinnerIsSet = false
		checkboxIsInitialised = false

		setupEffectiveToLine(view)
		setupTimeSpinner(view)
		setupDueCheckbox(view)

		return view
	}

}
