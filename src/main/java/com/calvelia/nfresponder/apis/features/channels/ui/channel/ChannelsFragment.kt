/*
 * Hosts a two-tab screen, Groups and Incidents, each a ChannelsListFragment paged by ViewPager2,
 * and drives a loading overlay, error dialogs and toasts from the view model's resource status.
 * onCreateView wires the observers, pager, tabs and back-stack listener, then calls
 * handleArguments, which can switch to the Incidents tab and open one incident once loading
 * succeeds. pendingIncident links that path to the child back-stack listener, which pops this
 * screen when the opened channel is left. Incident-change events from IncidentChangeRegistrar
 * reload the incident list, and onDestroyView undoes the registrations made in onCreateView.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.channel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2
import app.incident.ReporterAlert
import app.ui.binding.ChannelsFragmentBinding
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.presentation.ChannelsViewModel
import com.calvelia.nfresponder.apis.features.channels.ui.ReporterErrorDialog
import com.calvelia.nfresponder.apis.model.mission.IncidentChangeRegistrar
import com.calvelia.nfresponder.apis.ui.arguments.ScreenArguments
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.resource.Resource
import org.koin.core.component.KoinComponent
import util2.StringResolver

class ChannelsFragment : CustomArgsFragment(), KoinComponent, IncidentChangeRegistrar.OnIncidentChangeListener {
    /**
     * Created in onCreateView with the current context; shows both the status error alert and
     * every contactStatus value.
     */
    private lateinit var channelsHelper: ReporterErrorDialog
    /**
     * Set in onCreateView; every later access uses !! and so assumes a created view.
     */
    private var binding: ChannelsFragmentBinding? = null
    private lateinit var viewPager: ViewPager2
    private val viewModelLazy by viewModels<ChannelsViewModel>()
    /**
     * Indexed by pager position together with tabTitles: 0 is Groups and 1 is Incidents, matching
     * the adapter's two pages.
     */
    private val tabIcons = arrayOf(R.drawable.ic_groups, R.drawable.ic_incident)

    private val tabTitles = arrayOf("Groups", "Incidents")
    private lateinit var channelsPagerAdapter: ChannelsPagerAdapter

    /**
     * True from the moment an incident argument is handled until the child back stack next
     * empties.
     */
    private var pendingIncident = false

    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    /**
     * Returns true on every press, whatever the screen's state.
     */
    override fun onBackPressed(): Boolean {
        return true
    }

    /**
     * Reached from onCreateView and reApplyArguments; it does nothing unless the bundle restores
     * to ResponderIncident with an id other than -1 and the pager already exists.
     */
    private fun handleArguments(arguments: Bundle?) {
        if (arguments == null) return
        // early return if we haven't yet initilized data loading
        if (!::viewPager.isInitialized) return

        // The safe cast turns any other argument type into null, which ends the call.
        val incidentArgs = ScreenArguments.restoreArgsFrom(arguments) as? ScreenArguments.ResponderIncident
            ?: return

        if (incidentArgs.incidentId != -1L) {
            pendingIncident = true

            // map type to tab position
            val targetTab = when (Channel.Type.fromValue(incidentArgs.channelType)) {
                Channel.Type.Incident -> 1
                else -> 0 //Group
            }

            if (viewPager.currentItem != targetTab) {
                // Passing false jumps straight to the page without a scroll animation.
                viewPager.setCurrentItem(targetTab, false)
            }

            // store locally so we can use it in the lambda
            var idToOpen = incidentArgs.incidentId


            // fire when the status turns SUCCESS
            viewModelLazy.resourceStatus.observe(viewLifecycleOwner) { (status, _) ->
                if (status == Resource.Status.SUCCESS) {
                    // The lookup finds page 1 by its adapter tag, so it relies on that page
                    // already having been created.
                    channelsPagerAdapter.incidentFragment.openChannelByIncidentId(idToOpen)
                    // Clear state after being processed
                    idToOpen = -1L
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ChannelsFragmentBinding.inflate(inflater, container, false)
        channelsHelper = ReporterErrorDialog(requireContext())

        // Observed on the view's lifecycle, so the observer goes away with the view; each value is
        // destructured into a status and an extra argument.
        viewModelLazy.resourceStatus.observe(viewLifecycleOwner) { (status, arg) ->
            when (status) {

                Resource.Status.SUCCESS -> {
                    fadeOutOverlay()
                }

                Resource.Status.ERROR -> {
                    // Dismissing this alert finishes the fragment, so a load error always ends
                    // with leaving the screen.
                    channelsHelper.showReporterAlert(
                        ReporterAlert(
                            title = R.string.error,
                            body = R.string.channelGeneralErrorMessage,
                            yes = R.string.ok,
                            no = R.string.cancel,
                            icon = R.drawable.ic_general_error,
                            hasNoButton = false,
                            hasCloseButton = false,
                            dismissAction = {
                                finishFragment()
                            }
                        )
                    )
                }

                Resource.Status.LOADING -> {
                    // For LOADING the extra argument must be an Int string resource id; any other
                    // type throws ClassCastException here.
                    val message = arg as Int
                    showOverlayMessage(message)
                }

                else -> {
                    // Any status other than SUCCESS, ERROR or LOADING falls through to a generic
                    // long toast.
                    Toast.makeText(
                        requireContext(),
                        StringResolver.resolve(
                            this,
                            R.string.channelGeneralErrorMessage
                        ),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }

        val tabLayout = binding!!.tabLayout
        viewPager = binding!!.viewPager

        // A limit of 5 exceeds the two pages, so both tab fragments are created and kept, which
        // lets incidentFragment be found even while the Groups tab is shown.
        viewPager.setOffscreenPageLimit(5)

        // Passing this fragment makes the adapter use its childFragmentManager, where
        // incidentFragment is looked up.
        channelsPagerAdapter = ChannelsPagerAdapter(this)
        viewPager.setAdapter(channelsPagerAdapter)
        // Tabs are set up only after the adapter is in place, because TabLayoutMediator refuses to
        // attach to a pager without one.
        setupTabs(tabLayout)

        viewModelLazy.contactStatus.observe(viewLifecycleOwner) { value ->
            channelsHelper.showReporterAlert(value)
        }

        // Must come after viewPager is assigned, or handleArguments returns early and the incident
        // is not opened.
        handleArguments(arguments)

        // For example, with an incident opened and pendingIncident true, backing out until the
        // child stack holds zero entries clears the flag and pops the parent stack, leaving this
        // screen as well.
        backStackListener = FragmentManager.OnBackStackChangedListener {
            // only when we truly clear the stack AND we're waiting on the incident, pop
            if (pendingIncident
                && childFragmentManager.backStackEntryCount == 0
            ) {
                pendingIncident = false
                parentFragmentManager.popBackStack()
            }
        }.also { childFragmentManager.addOnBackStackChangedListener(it) }
        // Paired with unregister in onDestroyView, so incident events reach this fragment only
        // while its view exists.
        IncidentChangeRegistrar.register(this)
        return binding!!.root
    }

    private fun setupTabs(tabLayout: TabLayout) {
        // On attach, the mediator calls configureTab once for each adapter position to give the
        // tab its custom view.
        val tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager) { tab, pos ->
            configureTab(tabLayout, tab, pos)
        }
        tabLayoutMediator.attach()

        // Resolved once and captured by the listener below.
        val selectedColor = ContextCompat.getColor(requireContext(), R.color.tab_selected_color)
        val unselectedColor = ContextCompat.getColor(requireContext(), R.color.tab_unselected_color)

        // Colour every tab by its current selection state
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i) ?: continue
            val customView = tab.customView ?: continue
            val tabIcon = customView.findViewById<ImageView>(R.id.tabIcon)
            val tabText = customView.findViewById<TextView>(R.id.tabText)
            val tabSmallIndicator = customView.findViewById<View>(R.id.tabSmallIndicator)

            if (tab.isSelected) {
                tabIcon.setColorFilter(selectedColor)
                tabText.setTextColor(selectedColor)
                // The small indicator is optional in the tab layout, hence the safe call; the icon
                // and text are expected to be present.
                tabSmallIndicator?.visibility = View.VISIBLE
            } else {
                tabIcon.setColorFilter(unselectedColor)
                tabText.setTextColor(unselectedColor)
                tabSmallIndicator?.visibility = View.GONE
            }
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val customView = tab?.customView

                if (customView != null) {
                    val tabIcon = customView.findViewById<ImageView>(R.id.tabIcon)
                    val tabText = customView.findViewById<TextView>(R.id.tabText)
                    val tabSmallIndicator = customView.findViewById<View>(R.id.tabSmallIndicator)
                    tabIcon.setColorFilter(selectedColor)
                    tabText.setTextColor(selectedColor)
                    tabSmallIndicator?.visibility = View.VISIBLE
                }
            }

            // Reselecting leaves the colours as they are.
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val customView = tab?.customView

                if (customView != null) {
                    val tabIcon = customView.findViewById<ImageView>(R.id.tabIcon)
                    val tabText = customView.findViewById<TextView>(R.id.tabText)
                    val tabSmallIndicator = customView.findViewById<View>(R.id.tabSmallIndicator)
                    tabIcon.setColorFilter(unselectedColor)
                    tabText.setTextColor(unselectedColor)
                    tabSmallIndicator?.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Inflating against tabLayout without attaching gives the view correct layout params; position
     * must be 0 or 1, since the icon and title arrays hold two entries.
     */
    private fun configureTab(tabLayout: TabLayout, tab: TabLayout.Tab, position: Int) {
        val customView = LayoutInflater.from(context).inflate(
            R.layout.channels_tab, tabLayout, false
        )

        val tabIcon = customView.findViewById<ImageView>(R.id.tabIcon)
        val tabText = customView.findViewById<TextView>(R.id.tabText)

        tabIcon.setImageResource(tabIcons[position])
        tabText.text = tabTitles[position]

        tab.setCustomView(customView)
    }

    fun showOverlayMessage(message: Int) {
        val container = binding!!.channelsProgressContainer

        // A clickable, focusable overlay takes touches so the content below can't be used while
        // loading.
        container.isClickable = true
        container.isFocusable = true

        binding!!.channelsProgressTextView.text = StringResolver.resolve(
            this,
            message
        )

        container.visibility = View.VISIBLE
        container.alpha = 0f

        // setListener(null) clears the listener left by fadeOutOverlay, because the view's
        // animator keeps it and would otherwise turn clickability off again as this fade starts.
        container.animate()
            .alpha(1f)
            .setDuration(100)
            .setListener(null)
    }

    /**
     * Fades over 1000 ms, ten times the fade-in; the container stays VISIBLE at alpha 0, and
     * dropping clickability lets touches reach the content below.
     */
    fun fadeOutOverlay() {
        val container = binding!!.channelsProgressContainer
        container.visibility = View.VISIBLE
        container.alpha = 1f
        container.animate()
            .alpha(0f)
            .setDuration(1000)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    container.isClickable = false
                    container.isFocusable = false

                }
            })
    }



    fun showProgress() {
        // Toggles a separate overlay, independent of the loading container.
        binding!!.navigatingToChatOverlay.visibility = View.VISIBLE
    }

    fun hideProgress() {
        binding!!.navigatingToChatOverlay.visibility = View.GONE
    }

    override fun onDestroyView() {
        // The child fragment manager outlives the view, so without removing the listener each new
        // onCreateView would add another one.
        IncidentChangeRegistrar.unregister(this)
        backStackListener?.let { childFragmentManager.removeOnBackStackChangedListener(it) }
        backStackListener = null
        super.onDestroyView()
    }

    /**
     * New arguments for an existing instance go through the same incident-opening path as the
     * first ones.
     */
    override fun reApplyArguments(newArgs: Bundle?) {
        handleArguments(newArgs)
    }

    override fun onIncidentChanged(
        eventType: IncidentChangeRegistrar.Event,
        incidentId: Long,
        statusId: Int
    ) {
       // The event type, incident id and status are ignored; any change reloads the whole incident
       // list.
       channelsPagerAdapter.incidentFragment.reloadChannels()
    }
}
