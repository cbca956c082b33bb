/*
 * Turns a list of remote dashboard button descriptions into views in the dashboard toolbar, and
 * keeps the report button's look in step with the open-incident quota. getButtons rebuilds the
 * internal buttons list in ascending order. buildButtons then either swaps the toolbar for a panic
 * slider fragment or inflates one weighted view per button, and returns an EnumMap from screen
 * type to view inside a LiveData. hasButton, getButtonColour and isPanicOnly read the same list,
 * so they reflect the last getButtons call. Quota observers added for the report button are
 * dropped through release, which buildButtons calls before each rebuild.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.quota.presentation.QuotaViewModel
import com.calvelia.nfresponder.apis.features.quota.repo.QuotaRepo
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.calvelia.nfresponder.apis.ui.screens.PanicSliderFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.DashboardV2Fragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.model.DashboardButton
import app.quota.model.QuotaItem
import util.areBooleansEqual
import java.util.EnumMap

/**
 * Builds the dashboard's button bar from [dashboardButtons], sorted by their order.
 */

class DashboardButtonBar(
        private val parentView: View,
        private val fragment: DashboardV2Fragment,
        private val dashboardButtons: List<DashboardButton>,
        private val quotaViewModel : QuotaViewModel,
        ) : ButtonsBar {
    /**
     * Flattened form of one dashboard button, and getButtons always sets isVisible to true. The
     * colour strings go to Color.parseColor, which throws IllegalArgumentException for text it
     * cannot parse.
     */
    data class ButtonItem(val caption: String, val iconUrl: String, val textColor: String, val backgroundColor: String, val permissions: List<Int>, val screenType: HubKeys, val isVisible: Boolean) {
        override fun toString(): String {
            // Renders all seven fields under the label shown here, not under the class name.
            return "RemoteButtonsBarItemDescriptor(caption=" + caption + ", iconUrl=" + iconUrl + ", textColor=" + textColor +
                    ", backgroundColor=" + backgroundColor + ", permissions=" + permissions + ", screenType=" + screenType + ", isVisible=" + isVisible + ")"
        }
    }
    /**
     * Filled only by getButtons and kept in sorted order. Until it is filled, hasButton and
     * getButtonColour find nothing, while isPanicOnly returns true on the empty list.
     */
    private val buttons = ArrayList<ButtonItem>()
    private val quotaObservers = QuotaObservers(fragment)

    override fun release() = quotaObservers.removeAll()

    // region A ButtonsBar

    override fun getButtons():  LiveData<EnumMap<HubKeys, View>> {
        // Cleared first so that repeated calls do not append a second copy of every button.
        buttons.clear()
        dashboardButtons.sortedWith(ButtonOrderComparator()).let { sortedList ->
            sortedList.forEach { listElement ->
                listElement.mobileHomeScreenButtonType.let { desc ->
                    ButtonItem(desc.text, desc.iconUrl, desc.textColor, desc.backgroundColor, desc.permissionIds, HubKeys.fromValue(listElement.buttonTypeId), true).apply {
                        buttons.add(this)
                    }
                }
            }
        }
        // The toolbar is rebuilt synchronously here, and the LiveData starts out already holding
        // the resulting map.
        return MutableLiveData<EnumMap<HubKeys, View>>(buildButtons())
    }

    override fun hasButton(key: HubKeys): Boolean {
        return buttons.any {it.screenType == key}
    }

    override fun getButtonColour(key: HubKeys): Int? {
        // Takes the first item with that screen type, and gives null when none matches.
        return buttons.find { it.screenType == key }?.let { Color.parseColor(it.backgroundColor) }
    }

    // The remote REPORT colour above is a colour value, not the resource id that the default resolves: used as it is.
    override fun applyButtonState(context: Context, dashboardButtonLayout: View, enabled: Boolean) {
        // The colour is looked up only when enabling. Disabling, or having no REPORT item, leaves
        // it null, so the interface's default handles the view.
        val colour = if (enabled) getButtonColour(HubKeys.REPORT) else null
        if (colour == null) return super.applyButtonState(context, dashboardButtonLayout, enabled)
        // Set to true because this line is reached only when enabled was true.
        dashboardButtonLayout.isEnabled = true
        dashboardButtonLayout.setBackgroundColor(colour)
    }

    override fun isPanicOnly(): Boolean {
        // Each item must be visible exactly when it is PANIC, and getButtons marks every item
        // visible, so this holds only when every item is PANIC. Example: [PANIC] gives true,
        // [PANIC, REPORT] fails on REPORT and gives false, and an empty list gives true.
        return buttons.all{ areBooleansEqual(it.isVisible, it.screenType == HubKeys.PANIC ) }
    }

    // endregion

    private fun buildButtons(): EnumMap<HubKeys, View> {
        val  screenTypeToView = EnumMap<HubKeys, View>(HubKeys::class.java)
        // Drops observers from an earlier build before any new REPORT observers are added.
        release()
        // In this branch the slider is asked to draw without a background, and the map stays
        // empty, so callers get no views.
        if(isPanicOnly()){
            parentView.findViewById<ViewGroup>(R.id.dashboardToolbar).run{
                removeAllViews()
                val panicBar : Fragment = PanicSliderFragment()
                val args = Bundle()
                args.putBoolean("NoBackground", true)
                panicBar.arguments = args;
                fragment.childFragmentManager.beginTransaction().replace(R.id.dashboardToolbar, panicBar, "PanicSlider").commit();
            }
        } else {
            parentView.findViewById<LinearLayout>(R.id.dashboardToolbar).apply {
                removeAllViews()
                buttons.filter { it.isVisible }.forEach { buttonItem ->
                    val dashboardOneButton = View.inflate(parentView.context, R.layout.dashboard_one_button, null)
                    // A second item with the same screen type replaces the earlier map entry,
                    // although both views are still added to the toolbar.
                    screenTypeToView.put(buttonItem.screenType, dashboardOneButton)
                    val dashboardButtonImage = dashboardOneButton.findViewById<ImageView>(R.id.dashboardButtonImage)
                    Glide.with(fragment).load(buttonItem.iconUrl).into(dashboardButtonImage);
                    val dashboardButtonText = dashboardOneButton.findViewById<TextView>(R.id.dashboardButtonText)
                    dashboardButtonText.text = buttonItem.caption
                    dashboardButtonText.setTextColor(Color.parseColor(buttonItem.textColor))
                    val dashboardButtonLayout = dashboardOneButton.findViewById<RelativeLayout>(R.id.dashboardButtonLayout)
                    dashboardButtonLayout.setBackgroundColor(Color.parseColor(buttonItem.backgroundColor))

                    // The view id is the item's position in the sorted list. indexOf compares by
                    // data-class equality, so two identical items both get the first matching
                    // index.
                    dashboardOneButton.id = buttons.indexOf(buttonItem)
                    if(buttonItem.screenType == HubKeys.PANIC) {
                        // PANIC reacts to raw touches rather than to clicks.
                        dashboardOneButton.setOnTouchListener(OnSosClickListener(fragment))
                    } else {
                        dashboardOneButton.setOnClickListener{
                            // The pressed state is cleared at once, and navigation is posted so
                            // that it runs after the current event finishes.
                            it.isPressed = false
                            it.post {
                                val keys = buttonItem.screenType
                                val args = Bundle()
                                args.putBoolean("Debug", true)
                                fragment.showRespondersFragment(keys, args)
                            }
                        }
                    }

                    // Zero width with weight 1 splits the toolbar width equally among the buttons.
                    // Every button, the last one included, gets the gap as its end margin.
                    val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    val dashboardButtonGap = fragment.resources.getDimension(R.dimen.dashboard_buttonGap)
                    params.marginEnd = dashboardButtonGap.toInt()
                    addView(dashboardOneButton, params)

                    if(buttonItem.screenType == HubKeys.REPORT){
                        // Two sources drive the same state. The single OpenIncident item styles
                        // dashboardButtonLayout, while the list observer below styles the inflated
                        // root view. A null item, or no matching entry in the list, calls reset.
                        quotaObservers.observe(quotaViewModel.getQuotaItem(QuotaRepo.QuotaType.OpenIncident), Observer { quotaItem: QuotaItem? ->
                            if (quotaItem != null) {
                                this@DashboardButtonBar.applyButtonState(fragment.requireContext(), dashboardButtonLayout, quotaItem.hasRemaining())
                            } else {
                                this@DashboardButtonBar.reset()
                            }
                        })
                        quotaObservers.observe(quotaViewModel.quotaItems, Observer { quotaItems ->
                            val quotaItem = quotaItems.firstOrNull { it.quotaTypeValue == QuotaRepo.QuotaType.OpenIncident.value }
                            if (quotaItem != null) {
                                this@DashboardButtonBar.applyButtonState(fragment.requireContext(), dashboardOneButton, quotaItem.hasRemaining())
                            } else {
                                this@DashboardButtonBar.reset()
                            }
                        })
                    }
                }
            }
        }
        // Runs in both branches, after the toolbar content has been set.
        addCmsIfNeeded(fragment, parentView, screenTypeToView)
        return screenTypeToView
    }

    private class ButtonOrderComparator : Comparator<DashboardButton> {
        override fun compare(o1: DashboardButton, o2: DashboardButton): Int {
            // sortedWith is stable, so buttons with an equal order keep their input order.
            return compareValues(o1.order, o2.order)
        }
    }
}
