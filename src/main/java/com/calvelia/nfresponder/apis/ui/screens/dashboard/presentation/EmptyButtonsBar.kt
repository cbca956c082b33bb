/*
 * Builds the dashboard's bottom row of buttons from the user's permissions. The constructor fills
 * descriptorsByKey once with seven entries, each marked visible or not. getButtons then picks the
 * entries to show and trims them toward five. createButtons inflates one weighted view per entry
 * into the toolbar, or puts a panic slider there when the panic-only case holds. The REPORT button
 * follows the OpenIncident quota through observers kept in quotaObservers, which release removes;
 * hasButton, getButtonColour and isPanicOnly read visibleDescriptors, so they reflect the latest
 * getButtons call.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.quota.model.QuotaItem
import logic.BooleanPredicates
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.quota.presentation.QuotaViewModel
import com.calvelia.nfresponder.apis.features.quota.repo.QuotaRepo
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.calvelia.nfresponder.apis.ui.screens.PanicSliderFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.DashboardV2Fragment
import java.util.ArrayList
import java.util.EnumMap
import java.util.LinkedHashMap

/**
 * Holds the parent view whose dashboardToolbar receives the buttons, the fragment that hosts them
 * and opens screens, and the quota source for the REPORT button.
 */
@Suppress("NAME_SHADOWING")
class EmptyButtonsBar(
    private val parent: View,
    private val fragment: DashboardV2Fragment,
    private val quotaViewModel: QuotaViewModel,
) : ButtonsBar {
    /**
     * One possible dashboard button: caption, icon and background colour are resource ids,
     * screenType is the key the button opens, and isVisible is fixed from permissions at
     * construction.
     */
    data class DefaultButtonBarItemDescriptor(
        val captionId: Int,
        val drawableId: Int,
        val colourId: Int,
        var screenType: HubKeys,
        var isVisible: Boolean
    )


    /**
     * Read when visibility is computed and passed as the "Debug" extra; it is false when
     * setupDescriptors runs from init.
     */
    private var debugMode: Boolean = false

    /**
     * Insertion order is PANIC, REPORT, SITUATION, SCAN, POLICY, MESSAGE, INCIDENTS, but
     * getButtons looks entries up by key, so display order comes from getButtons, not from this
     * map.
     */
    private val descriptorsByKey: LinkedHashMap<HubKeys, DefaultButtonBarItemDescriptor> = LinkedHashMap()
    /**
     * Rebuilt on each getButtons call; a button's id is its index here.
     */
    private val visibleDescriptors: ArrayList<DefaultButtonBarItemDescriptor> = ArrayList()
    /**
     * Each getButtons call that shows REPORT adds two more observers here, so release is needed
     * before building again to avoid stacked callbacks.
     */
    private val quotaObservers = QuotaObservers(fragment)

    override fun release() = quotaObservers.removeAll()

    init {
        setupDescriptors()
    }

    private fun setupDescriptors() {
        // One resolver built from the stored user details decides every entry's isVisible.
        val permResolver = PermissionProfileResolver(ConfigurationStore.getInstance().userDetails)

        descriptorsByKey[HubKeys.PANIC] =
            DefaultButtonBarItemDescriptor(
                R.string.sos,
                R.drawable.sos,
                R.color.dashButtonsSosBg,
                HubKeys.PANIC,
                isVisible = permResolver.isSosRoleEnabled
            )
        descriptorsByKey[HubKeys.REPORT] =
            DefaultButtonBarItemDescriptor(
                R.string.report,
                R.drawable.report,
                R.color.dashButtonsReporterBg,
                HubKeys.REPORT,
                isVisible = permResolver.isReporterPermission
            )
        descriptorsByKey[HubKeys.SITUATION] =
            DefaultButtonBarItemDescriptor(
                R.string.updateSituation,
                R.drawable.updates,
                R.color.dashButtonsBg,
                HubKeys.SITUATION,
                isVisible = permResolver.shouldShowSituationScreen()
            )
        descriptorsByKey[HubKeys.SCAN] =
            DefaultButtonBarItemDescriptor(
                R.string.scanCode,
                R.drawable.ic_qr_scan,
                R.color.dashButtonsBg,
                HubKeys.SCAN,
                isVisible = debugMode || permResolver.isDisplayQrScannerOnApp
            )
        descriptorsByKey[HubKeys.POLICY] =
            DefaultButtonBarItemDescriptor(
                R.string.policy,
                R.drawable.policy_shield,
                R.color.dashButtonsBg,
                HubKeys.POLICY,
                isVisible = debugMode || permResolver.isDisplayPolicyInApp
            )
        descriptorsByKey[HubKeys.MESSAGE] =
            DefaultButtonBarItemDescriptor(
                R.string.messages,
                R.drawable.messages,
                R.color.dashButtonsBg,
                HubKeys.MESSAGE,
                isVisible = permResolver.isViewMessagesPermission
            )
        descriptorsByKey[HubKeys.INCIDENTS] =
            DefaultButtonBarItemDescriptor(
                R.string.incidents,
                R.drawable.incidents,
                R.color.dashButtonsBg,
                HubKeys.INCIDENTS,
                isVisible = permResolver.isResponder && permResolver.isAllowedToSeeJournal()
            )
    }

    private fun isSituation(desc: DefaultButtonBarItemDescriptor) = desc.screenType == HubKeys.SITUATION

    private fun isPolicy(desc: DefaultButtonBarItemDescriptor) = desc.screenType == HubKeys.POLICY

    private fun isHidden(desc: DefaultButtonBarItemDescriptor) = !desc.isVisible

    private fun createButtons(): EnumMap<HubKeys, View> {
        val buttons: EnumMap<HubKeys, View> = EnumMap<HubKeys, View>(HubKeys::class.java)

        // Kotlin's all() is true on an empty list, so when no descriptor is visible this branch
        // also runs and shows the slider.
        if (isPanicOnly()) {
            parent.findViewById<ViewGroup>(R.id.dashboardToolbar).removeAllViews()
            // Shadows the class's fragment, so the transaction below has to use this.fragment for
            // the host.
            val fragment = PanicSliderFragment();
            val bundle = Bundle()
            bundle.putBoolean("NoBackground", true)
            fragment.arguments = bundle
            // The slider is added as a child fragment, so the returned map has no PANIC entry in
            // this branch.
            this.fragment.childFragmentManager.beginTransaction().add(R.id.dashboardToolbar, fragment, "PanicSlider").commit();
        } else {
           val layout= parent.findViewById<LinearLayout>(R.id.dashboardToolbar)
            layout.removeAllViews()
            // Width 0 with weight 1 below makes the buttons share the toolbar width equally, so
            // five buttons each get a fifth, minus the gap.
            for (descriptor in visibleDescriptors.filter { it.isVisible }) {
                val button = View.inflate(parent.context, R.layout.dashboard_one_button, null)
                buttons.put(descriptor.screenType, button)

                button.findViewById<ImageView>(R.id.dashboardButtonImage).setImageResource(descriptor.drawableId)
                button.findViewById<TextView>(R.id.dashboardButtonText).text = fragment.str(descriptor.captionId)
                button.id = visibleDescriptors.indexOf(descriptor)
                button.setBackgroundColor(
                    ContextCompat.getColor(
                        parent.context,
                        descriptor.colourId
                    )
                );
                if (descriptor.screenType == HubKeys.PANIC) {
                    // The SOS button reacts to touches through OnSosClickListener instead of a
                    // plain click.
                    button.setOnTouchListener(OnSosClickListener(fragment))
                } else {
                    button.setOnClickListener { v -> onButtonClick(descriptor, v) }
                }
                val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                layoutParams.marginEnd = fragment.resources.getDimension(R.dimen.dashboard_buttonGap).toInt()
                layout.addView(button, layoutParams )
                if (descriptor.screenType == HubKeys.REPORT) {
                    // Two sources feed the same button: the single OpenIncident item, and the full
                    // list searched for that type.
                    quotaObservers.observe(quotaViewModel.getQuotaItem(QuotaRepo.QuotaType.OpenIncident), Observer { quota: QuotaItem? ->
                            onQuotaItemChanged(
                                button,
                                quota
                            )
                        })
                    quotaObservers.observe(quotaViewModel.quotaItems, Observer { quotas: List<QuotaItem> ->
                        onQuotaItemsChanged(
                            button,
                            quotas
                        )
                    })
                }
            }
        }
        // Runs in both branches, after the toolbar has been filled.
        addCmsIfNeeded(fragment, parent, buttons)
        return buttons
    }

    private fun onButtonClick(desc: DefaultButtonBarItemDescriptor, v: View) {
        // Clears the pressed look at once; posting defers the screen change until the current
        // click handling has returned.
        v.isPressed = false
        v.post { openScreen(desc) }
    }

    private fun openScreen(desc: DefaultButtonBarItemDescriptor) {
        val itemKey = desc.screenType

        val extras = Bundle()
        extras.putBoolean("Debug", debugMode)
        fragment.showRespondersFragment(itemKey, extras)
    }

    private fun onQuotaItemChanged(button: View, quota: QuotaItem?) {
        if (quota != null) {
            val context = fragment.requireContext()
            // Enabled shows the REPORT colour, disabled shows grey, through the interface's
            // applyButtonState.
            applyButtonState(context, button, quota.hasRemaining())
        } else {
            // reset is the interface's empty default here, so a missing quota leaves the button as
            // it was.
            reset()
        }
    }

    private fun onQuotaItemsChanged(button: View, quotas: List<QuotaItem>) {
        // Picks the first item whose type value matches OpenIncident; later duplicates are
        // ignored.
        val quota = quotas.firstOrNull { it.quotaTypeValue == QuotaRepo.QuotaType.OpenIncident.value }
        if (quota != null) {
            val context = fragment.requireContext()
            applyButtonState(context, button, quota.hasRemaining())
        } else {
            reset()
        }
    }

    override fun getButtons(): LiveData<EnumMap<HubKeys, View>> {
        visibleDescriptors.clear()
        descriptorsByKey[HubKeys.PANIC]?.let { visibleDescriptors.add(it) }
        descriptorsByKey[HubKeys.REPORT]?.let { visibleDescriptors.add(it) }
        descriptorsByKey[HubKeys.SITUATION]?.let { visibleDescriptors.add(it) }
        // The scanner and policy checks are repeated here with a no-argument resolver, on top of
        // the isVisible flags set at construction.
        if (debugMode || PermissionProfileResolver().isDisplayQrScannerOnApp)
            descriptorsByKey[HubKeys.SCAN]?.let { visibleDescriptors.add(it) }
        if (debugMode || PermissionProfileResolver().isDisplayPolicyInApp)
            descriptorsByKey[HubKeys.POLICY]?.let { visibleDescriptors.add(it) }
        descriptorsByKey[HubKeys.MESSAGE]?.let { visibleDescriptors.add(it) }
        descriptorsByKey[HubKeys.INCIDENTS]?.let { visibleDescriptors.add(it) }

        // Drops entries whose permission was false, so only granted buttons go on to the size
        // check.
        visibleDescriptors.removeAll(::isHidden)

        val shouldHide = mutableListOf(::isSituation, ::isPolicy)

        // Removes POLICY first, then SITUATION, until at most five remain or nothing is left to
        // drop. With all seven visible, dropping POLICY leaves 6 and dropping SITUATION leaves 5.
        // With six visible and POLICY hidden, the first pass removes nothing and SITUATION goes
        // next.
        while (visibleDescriptors.size > 5) {
            val last = shouldHide.lastOrNull() ?: break
            shouldHide.remove(last)
            visibleDescriptors.removeAll(last)
        }

        // The map is set as the value when created; later changes come only from a new getButtons
        // call.
        return MutableLiveData(createButtons())
    }

    override fun hasButton(key: HubKeys): Boolean {
        return visibleDescriptors.any { it.screenType == key }
    }

    override fun getButtonColour(key: HubKeys): Int? {
        return visibleDescriptors.firstOrNull { it.screenType == key }?.colourId
    }

    override fun isPanicOnly(): Boolean {
        // Depends on visibleDescriptors, so it only gives a meaningful answer after getButtons has
        // filled the list.
        return visibleDescriptors.all { BooleanPredicates.test(it.isVisible, it.screenType == HubKeys.PANIC) }
    }
}
