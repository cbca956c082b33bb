/*
 * Shows a row of duty-state tabs and puts the matching settings child fragment into a container
 * below them. onCreateView builds the tabs and records each one in dutyTypeTabEnumMap by duty
 * type. It also registers onDutyStateChange with the shared MusScreensModel, and onDestroyView
 * unregisters it. onResume selects the tab for the model's current duty state and then attaches a
 * single TabListener. A user tap asks the model to change state and starts the busy indicator; the
 * model's DUTY_MODE_CHANGE callback stops the indicator, reselects the tab for the resulting state
 * and shows a toast. setupTab uses currentTabId so the same child fragment is not replaced twice.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.applanga.android.Applanga
import com.google.android.material.tabs.TabLayout
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.location3.LocationRequest2
import util2.StringResolver
import java.util.EnumMap

/**
 * Manages the three status fragments:
 *
 * * [OnCallSettingsFragment]
 * * [OnDutySettingsFragment]
 * * [OfflineSettingsFragment]
 *
 */
class MusStatusSettingsFragment : MusSubFragment() {
    /**
     * Tab whose child fragment was last put in the container; null until the first setupTab call,
     * and compared there to skip a repeated replace.
     */
    private var currentTabId: TabIds? = null
    /**
     * Assigned in onCreateView; any method that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: MusScreensModel

    /**
     * Kept in a field so the same listener object is passed to both register and unregister.
     */
    private val onDutyStateChange = OnDutyStateChange()

    /**
     * Tabs
     */
    private enum class TabIds(val dutyType: MusScreensModel.DutyType) {
        /** custom tab -  on call */
        ON_CALL(MusScreensModel.DutyType.ON_CALL),

        /** custom tab - on duty */
        ON_DUTY(MusScreensModel.DutyType.ON_DUTY),

        /** custom tab -  offline */
        OFFLINE(MusScreensModel.DutyType.OFFLINE);

        // Maps a duty type back to its tab id by linear search; a null type, or one no constant
        // uses, gives null.
        companion object {
            fun valueOf(type: MusScreensModel.DutyType?): TabIds? {
                for (id in TabIds.values()) {
                    if (id.dutyType == type) return id
                }
                return null
            }
        }

    }

    /**
     * Filled only by addTab; onCreateView adds ON_CALL and, with the offline permission, OFFLINE,
     * so a lookup for any other duty type gives null and no tab is selected.
     */
    private val dutyTypeTabEnumMap = EnumMap<MusScreensModel.DutyType, TabLayout.Tab>(MusScreensModel.DutyType::class.java)

    /**
     * Returns the same TabLayout for chaining; if the tab has no custom view, it is neither added
     * nor recorded in the map.
     */
    private fun addTab(tabLayout: TabLayout, icon: Int, btnText: Int, tabId: TabIds): TabLayout {
        val newTab = tabLayout.newTab().setCustomView(R.layout.curtain_availability_tab_layout)
        val tabControl = newTab.customView ?: return tabLayout

        // We inflate the custom view we prepared (curtain_availability_tab_layout.xml) and set the icon and text
        (tabControl.findViewById<View>(R.id.curtainAvailabilityTabIcon) as ImageView).setImageResource(icon)
        (tabControl.findViewById<View>(R.id.curtainAvailabilityTabText) as TextView).setText(StringResolver.getString(this, btnText))

        // TabListener and setupTab read the TabIds back from this tag to know which duty state the
        // tab stands for.
        newTab.tag = tabId

        dutyTypeTabEnumMap[tabId.dutyType] = newTab

        tabLayout.addTab(newTab)

        return tabLayout
    }

    private fun findTabById(currentDutyState: MusScreensModel.DutyType?): TabLayout.Tab? {
        return currentDutyState?.let { dutyTypeTabEnumMap[it] }
    }

    private fun selectTabFromModel() {
        // Runs from onResume; without a view or while not visible, nothing is selected and no
        // listener is attached.
        if (view == null || !isVisible) {
            return
        }

        val tabHost = requireView().findViewById<TabLayout>(R.id.stateSettingsSwitch)
        val model = model
        val tab = dutyTypeTabEnumMap[model.currentDutyState]
        tab?.select()
        // Clearing first keeps exactly one TabListener attached, even though onResume runs on
        // every return to the screen.
        tabHost.clearOnTabSelectedListeners()
        tabHost.addOnTabSelectedListener(TabListener())
        // Shows the child fragment for the selected tab; setupTab returns early if that tab is
        // already shown.
        tab?.let { setupTab(it) }
    }

    private inner class TabListener : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val activity = getActivity() ?: return
            // Ignores selection of the tab that already matches the model state, such as the
            // reselection made in the refused branch below.
            if (tab.tag == TabIds.valueOf(model.currentDutyState)) {
                return
            }
            val i = tab.tag as TabIds?
            if (i == null) return
            if (model.canNavigateToDutyTab(i.dutyType)) {
                // If setCurrentDutyState returns false the indicator is stopped at once; otherwise
                // it stays on until OnDutyStateChange calls busy(false).
                busy(true)
                if (!model.setCurrentDutyState(i.dutyType, true)) {
                    busy(false)
                }
                // The child fragment switches before the model reports back; the later report for
                // the same tab is then skipped through currentTabId.
                setupTab(tab)
            }
            else {
                // Looks up the caption of the refused state so the error message can name it.
                val caption = Applanga.getString(this@MusStatusSettingsFragment, MusCaptionsAndIcons(model).getDutyStateCaption(i.dutyType))
                Applanga.setPositiveButton(
                    Applanga.setTitle(AlertDialog.Builder(activity), R.string.error)
                        .setMessage(str(R.string.cannotChangeStatusWhileActiveInIncident, caption)),
                    android.R.string.ok
                ) { dialog, which -> dialog.dismiss() }.show()
                // Moves the selection back to the current state's tab; the onTabSelected call this
                // causes returns early at the tag check.
                findTabById(model.currentDutyState)?.select()
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        override fun onTabReselected(tab: TabLayout.Tab) = Unit

    }

    /**
     * When switching tabs, this method replaces the content of the fragment container with
     * an instance of the respective status handling fragment.
     *
     * @param tab  the selected tab
     * @return     the state
     */
    private fun setupTab(tab: TabLayout.Tab): TabIds? {
        // A null tag falls into the else branch below and throws.
        val iRequested = tab.tag as TabIds?

        // This method might be called twice for the same tab:
        // - when the fragment is resumed
        // - when the user taps a tab, and again when the duty state change is reported back
        //
        // We then use currentTabId to skip setting up the same tab again.
        if (iRequested != null && iRequested == currentTabId) {
            return iRequested
        }
        currentTabId = iRequested

        val fragment: MusSubFragment = when (iRequested) {
            TabIds.ON_CALL -> OnCallSettingsFragment()
            TabIds.ON_DUTY -> OnDutySettingsFragment()
            TabIds.OFFLINE -> OfflineSettingsFragment()
            else -> throw RuntimeException("Huh?! Illegal tab?")
        }

        // Only when we have context, can we interact with the UI
        if (activity != null) {
            // Replaces any earlier child and tags it with the enum name, e.g. "ON_CALL"; without
            // an activity, currentTabId is still updated but the fragment is not added.
            childFragmentManager.beginTransaction()
                .replace(R.id.stateSettingsContainer, fragment, iRequested?.name)
                .commit()
        }

        return iRequested
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view when the fragment is not attached; in that case model stays unassigned.
        val activity = activity ?: return null
        val rootView: View = inflater.inflate(R.layout.state_settings_layout, container, false)

        // Must come before the register call below, which uses model.
        model = MusScreensModel.getInstance(activity)

        val tabHost = rootView.findViewById<TabLayout>(R.id.stateSettingsSwitch)
        tabHost!!.apply {
            addTab(this, R.drawable.tab_oncall_img, R.string.onCall, TabIds.ON_CALL)
            if (PermissionProfileResolver().isOfflinePermission) {
                addTab(this, R.drawable.tab_offline_img, R.string.offline, TabIds.OFFLINE)
            }
        }

        // Undone in onDestroyView, so callbacks stop once the view is gone.
        model.register(MusScreensModel.Event.DUTY_MODE_CHANGE, onDutyStateChange)

        MusScreensModel.bootLog(MusStatusSettingsFragment::class.java.simpleName + " onCreateView")
        return rootView
    }

    override fun onResume() {
        super.onResume()
        selectTabFromModel()
    }

    /**
     * Removes the registration made in onCreateView, so the model stops calling into a destroyed
     * view.
     */
    override fun onDestroyView() {
        model.unregister(MusScreensModel.Event.DUTY_MODE_CHANGE, onDutyStateChange)
        super.onDestroyView()
    }

    /**
     * Listens for [MusScreensModel.Event.DUTY_MODE_CHANGE], selects the tab of the current duty state
     * and tells the user whether the change was sent.
     */
    private inner class OnDutyStateChange : MusScreensModel.StateChangeListener {
        /**
         * Called by the model after a duty-state change attempt; resultSuccessful chooses the
         * toast text.
         */
        override fun onStateChange(event: MusScreensModel.Event, resultSuccessful: Boolean) {
            if (resultSuccessful) {
                context?.also { ctx ->
                    LocationRequest2.create(ctx)
                        .withTimeout(1000L)
                }
            }
            busy(false)
            // The tab update and toast are posted to the main thread and skipped if the fragment
            // is no longer visible and resumed when they run.
            JobManager.runMain {
                if (isVisible && isResumed) {
                    val model = model
                    findTabById(model.currentDutyState)?.let { tab ->
                        tab.select()
                        // select() reaches TabListener, which returns early because the tag equals
                        // the current state, so this call is what switches the child fragment.
                        setupTab(tab)
                    }
                    Toast.makeText(
                        activity,
                        Applanga.getString(this@MusStatusSettingsFragment, if (resultSuccessful) R.string.sent_successfully else R.string.failed_to_send),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
    }

}
