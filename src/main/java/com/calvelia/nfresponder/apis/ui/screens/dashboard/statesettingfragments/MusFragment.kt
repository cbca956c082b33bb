/*
 * Builds a pull-down style settings screen with one to three tabs and a ViewPager that shows one
 * settings sub-fragment per tab. onCreateView inflates the layout and adds tabs depending on
 * duty-mode permission and a metadata flag. It then attaches TabAdapter, which creates the
 * sub-fragments in the child fragment manager, and registers a listener with the shared
 * MusScreensModel that refreshes tab icons and captions when model events arrive. PageListener
 * keeps the tab strip and the pager in step in both directions. The starting tab is chosen in
 * onCreateView but selected only in onResume, and onDestroyView undoes the registrations and
 * removes the child fragments.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.dimens.DpConverter
import app.localization.LocalizedStrings
import com.google.android.material.tabs.TabLayout
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import zs.MetaDataReader
import util2.localizedString
import java.lang.ref.WeakReference
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * "Mobile User State" configuration screen. This fragment implements a screen that contains up to three tabs,
 * each of which is a [MusSubFragment]:
 *
 *  * [MusStatusSettingsFragment]
 *  * [CommunicationSettingsFragment]
 *  * [MusLocationSettingsFragment]
 *
 * Each tab allows the user to alter the states in these areas, respectively.
 */

class MusFragment : Fragment() {
    /**
     * Constants are passed by name under BEGIN_WITH_TAB and parsed back with valueOf in
     * onCreateView, so renaming one changes which argument strings are accepted.
     */
    enum class MusTabId {
        NOTIFICATIONS,
        DUTY,
        LOCATION,
        COMMUNICATION,
    }

    /**
     * Handle state changes caused by events in the [model].
     */
    private inner class OnStateChangeListener : MusScreensModel.StateChangeListener {
        /**
         * Set to `true` after [shutdown].
         */
        private var destroyed: Boolean = false

        /**
         * Called to report that a state change has occurred in the underlying business logic. The icons and
         * captions of the tab views are refreshed regardless of the event.
         */
        private fun stateChangeInternal() {
            // Events can arrive after the view is gone or after the state is saved, and view
            // lookups must not run then.
            if (!viewTreeActivated()) {
                return
            }
            val notificationsView = tabViewMap[MusTabId.NOTIFICATIONS]

            val dutyView = tabViewMap[MusTabId.DUTY]
            val locationView = tabViewMap[MusTabId.LOCATION]
            val communicationView = tabViewMap[MusTabId.COMMUNICATION]

            // A tab that addTabs left out has no entry in tabViewMap, so its ?.apply block is
            // skipped. The duty caption is recomputed from model.currentDutyState at refresh time.
            dutyView?.apply {
                findViewById<ImageView>(R.id.curtainTabBarIcon).setImageResource(iconResolver.dutyStateIcon)
                findViewById<TextView>(R.id.curtainTabBarContent).text = localizedString(this@MusFragment, iconResolver.getDutyStateCaption(model.currentDutyState))
            }

            locationView?.apply {
                findViewById<ImageView>(R.id.curtainTabBarIcon).setImageResource(iconResolver.locationIcon)
                findViewById<TextView>(R.id.curtainTabBarContent).text = localizedString(this@MusFragment, iconResolver.locationCaption)
            }

            communicationView?.apply {
                findViewById<ImageView>(R.id.curtainTabBarIcon).setImageResource(iconResolver.communicationIcon)
                findViewById<TextView>(R.id.curtainTabBarContent).text = localizedString(this@MusFragment, iconResolver.communicationCaption)
            }
        }

        /**
         * The refresh is posted through launchOnMain, and destroyed is checked when the posted
         * block runs, so an event queued just before shutdown does nothing afterwards.
         */
        override fun onStateChange(event: MusScreensModel.Event, resultSuccessful: Boolean) {
            launchOnMain {
                if (!destroyed) {
                    stateChangeInternal()
                }
            }
        }

        /**
         * Called from onDestroyView after the listener is unregistered, to stop refreshes already
         * in flight.
         */
        fun shutdown () {
            destroyed = true
        }
    }
    /**
     * A null lookup result becomes an empty string.
     */
    fun str(resId: Int, vararg arguments: Any?): String {
        return LocalizedStrings.lookupString(resources, resId, *arguments).orEmpty()
    }
    /**
     * Consumes every touch event it receives, so the view gets the whole gesture. delta holds the
     * distance of the latest ACTION_MOVE only, not the largest one, and it is reset on
     * ACTION_DOWN. An ACTION_UP with no move in between leaves delta at 0 and does not fire.
     */
    class BottomFlingDetector (val threshold: Int, val onGesture: () -> Unit) : View.OnTouchListener {
        var delta = 0f
        private var startY = 0f
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            when (motionEvent?.action) {
                MotionEvent.ACTION_DOWN -> {
                    delta = 0f
                    startY = motionEvent.y
                }

                MotionEvent.ACTION_MOVE -> {
                    // This is the upward distance from the ACTION_DOWN point to the latest move
                    // sample. For example, a drag from y = 150 to y = 30 gives delta 120, which
                    // passes a 100 px threshold on ACTION_UP.
                    delta = startY - motionEvent.y
                }

                MotionEvent.ACTION_UP -> {
                    // The comparison is strict, so a drag that ends exactly at threshold does not
                    // call onGesture.
                    if (delta > threshold) {
                        onGesture.invoke()
                    }
                }
            }
            return true
        }
    }

    /**
     * Pager adapter that creates one sub-fragment per tab.
     */
    private inner class TabAdapter(private val hostingTabLayout: TabLayout): PagerAdapter() {
        /**
         * view?.let and the nullable lookup make this a no-op once the fragment's view or the
         * indicator is gone.
         */
        inner class SpinnerRunnable (private val spin: Boolean): Runnable {
            override fun run() {
                view?.let { view ->
                    view.findViewById<View?>(R.id.musScreensBusyIndicator)?.let { spinner ->
                        spinner.visibility = if (spin) { View.VISIBLE } else { View.GONE }
                    }
                }
            }
        }
        /**
         * The count comes from the tab layout, so tabs must be added before this adapter is set,
         * as onCreateView does.
         */
        override fun getCount(): Int {
            return hostingTabLayout.tabCount
        }
        /**
         * Pages are the FrameLayouts made in instantiateItem, matched by identity.
         */
        override fun isViewFromObject(view: View, item: Any): Boolean {
            return view === ((item as FragmentAndView).view)
        }
        override fun instantiateItem(container: ViewGroup, position: Int): FragmentAndView {
            MusScreensModel.bootLog("${TabAdapter::class.java.simpleName} Instantiates item at position $position")
            // tabOrder maps the pager position to a tab id. Any id other than LOCATION and
            // COMMUNICATION, which means DUTY here, gets MusStatusSettingsFragment.
            val newFragment = when (tabOrder[position]) {
                MusTabId.LOCATION -> MusLocationSettingsFragment()
                MusTabId.COMMUNICATION -> CommunicationSettingsFragment()
                else -> MusStatusSettingsFragment()
            }
            // Overlays go into musOverlayView through the child fragment manager. Only when
            // addToBackStack is true does dismissOverlayFragment's popBackStack have an entry to
            // remove.
            newFragment.interaction.setOverlayFragment = { f, enterName, addToBackStack ->
                val transaction = childFragmentManager.beginTransaction().apply {
                    add(R.id.musOverlayView, f, enterName)
                    if (addToBackStack) {
                        addToBackStack(enterName)
                    }
                }
                transaction.commit()
            }
            newFragment.interaction.dismissOverlayFragment = {
                childFragmentManager.popBackStack()
            }
            // spin posts the visibility change through JobManager.runMain instead of touching the
            // view directly.
            newFragment.indicator = object : MusSubFragment.BusyIndicator {
                override fun spin(spin: Boolean) {
                    JobManager.runMain(SpinnerRunnable(spin))
                }
            }
            // Throws if the fragment is not attached when the pager asks for a page.
            val newFragmentContainer = FrameLayout(activity!!)
            container.addView(
                newFragmentContainer,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            //
            // Build the view id from the characters M, U, S and the position, shifting in eight bits for each.
            newFragmentContainer.id = listOf('M', 'U', 'S', position.toChar()).fold(0) { accumulator, value ->
                (accumulator shl 8) or value.code
            }
            // For position 0 the id built above is (77 shl 24) or (85 shl 16) or (83 shl 8) or 0 =
            // 1297437440, and position 1 gives 1297437441. The fragment is tagged with its simple
            // class name, which destroyFragmentHierarchy uses to find it again.
            childFragmentManager.beginTransaction()
                .replace(
                    newFragmentContainer.id,
                    newFragment,
                    newFragment.javaClass.simpleName)
                .commit()
            val returnValue = FragmentAndView(newFragment, newFragmentContainer)
            return returnValue
        }

        override fun destroyItem(container: ViewGroup, position: Int, itemObject: Any) {
            MusScreensModel.bootLog("${TabAdapter::class.java.simpleName} Deletes item at position $position")
            val spillAtBottom = itemObject as FragmentAndView
            val (f, _) = spillAtBottom
            // The removed sub-fragment no longer holds the adapter's indicator, then it is removed
            // before its container view is detached from the pager.
            f.indicator = null
            val transaction = childFragmentManager.beginTransaction()
            transaction.remove(f)
            transaction.commit()
            container.removeView(spillAtBottom.view)

        }
    }

    /**
     * Item object returned to the pager: the sub-fragment together with the FrameLayout that hosts
     * it.
     */
    data class FragmentAndView(val fragment: MusSubFragment, val view: View)

    companion object {
        const val NAME = "MusFragment"
        /**
         * Argument key whose value must be the name of a MusTabId constant.
         */
        const val BEGIN_WITH_TAB = "${NAME}Tab"
        private const val LOG_TAG = NAME
    }

    /**
     * Set in onCreateView, selected and cleared in onResume, and cleared again in onDestroyView.
     */
    private var tabToNavigateTo: TabLayout.Tab? = null

    private var viewPager: ViewPager? = null

    /**
     * React to page changes.
     */
    private inner class PageListener () : TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

        /**
         * Tab selection moves the pager and page selection selects the tab. Selecting a tab that
         * is already selected goes to onTabReselected, which does nothing, so the two callbacks do
         * not keep triggering each other.
         */
        var viewPager: ViewPager? = null
        private var tabLayout: TabLayout? = null
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

        override fun onPageSelected(position: Int) {
            tabLayout?.let {
                val tab = it.getTabAt(position)
                tab?.select()
            }
        }

        override fun onPageScrollStateChanged(state: Int) = Unit

        override fun onTabSelected(tab: TabLayout.Tab) {
            viewPager?.currentItem = tab.position
        }

        override fun onTabUnselected(tab: TabLayout.Tab) = Unit

        override fun onTabReselected(tab: TabLayout.Tab) = Unit

        /**
         * Returns this so it can be passed straight to addOnPageChangeListener.
         */
        fun setTabLayout(tabLayout: TabLayout): PageListener {
            this.tabLayout = tabLayout
            return this
        }
    }

    /**
     * One instance for the fragment's lifetime; its viewPager and tabLayout fields are overwritten
     * each time onCreateView wires a new view.
     */
    private val pageChangeListener by lazy {
        PageListener()
    }

    /**
     * Shared state model of the activity.
     */
    private val model by lazy {
        // requireActivity throws if the model is first touched while the fragment is detached.
        MusScreensModel.getInstance(requireActivity())
    }

    /**
     * Custom views of the tabs.
     */
    private val tabViewMap = EnumMap<MusTabId, View>(MusTabId::class.java)

    /**
     * Tab objects by id, used to resolve the starting tab.
     */
    private val tabMap = EnumMap<MusTabId, TabLayout.Tab>(MusTabId::class.java)

    /**
     * Order in which the tabs were added.
     */
    private val tabOrder = ArrayList<MusTabId>()

    /**
     * Initialized only in the non-passive branch of onCreateView, which is why onDestroyView
     * checks isInitialized.
     */
    private lateinit var onStateChangeListener: OnStateChangeListener

    /**
     * true from onSaveInstanceState until onResume or the next onCreateView; viewTreeActivated
     * refuses view updates while it is set.
     */
    private val isInstanceBeingShutdown = AtomicBoolean(false)

    /**
     * Check if the fragment is in a good place to update its views: the activity must exist and not be finishing,
     * the fragment's view must exist and the instance must not be in the process of being shut down.
     */
    private fun viewTreeActivated (): Boolean {
        val context = activity
        return context != null && !context.isFinishing && view != null && !isInstanceBeingShutdown.get()
    }

    /**
     * Weak, so the fragment does not keep the host view alive.
     */
    private var containerRef = WeakReference<View?>(null)

    private val iconResolver by lazy {
        MusCaptionsAndIcons(model)
    }

    /**
     * Never reset, so closeMe acts at most once per instance.
     */
    private val closing = AtomicBoolean(false)

    /**
     * Close this fragment.
     */
    fun closeMe () {
        // Run only once.
        if (!closing.compareAndSet(false, true)) {
            return
        }
        // When the fragment is not attached, nothing is removed, but closing stays set and later
        // calls also return early.
        val localFragmentManager = fragmentManager
        if (localFragmentManager != null) {
            val transaction = localFragmentManager.beginTransaction()
            transaction.remove(this)
            transaction.commit()
            // After committing the removal, also pops the top back stack entry of the same
            // manager.
            localFragmentManager.popBackStack(); // Pop it
        }
    }
    
    /**
     * The TabLayout position and the tabOrder index stay equal because each tab is appended to
     * both in the same call; TabAdapter relies on this.
     */
    private fun addTab(
        hostingTabLayout: TabLayout,
        targetId: MusTabId,
        iconResourceId: Int,
        captionResourceId: Int,
        contentResourceId: Int
    ) {
        val tabLayout = hostingTabLayout.newTab()
        // createTabView takes title before body, so captionResourceId fills curtainTabBarContent,
        // the view the state listener refreshes, and contentResourceId fills curtainTabBarWhat.
        tabLayout.setCustomView(
            createTabView(
                targetId,
                hostingTabLayout,
                iconResourceId,
                contentResourceId,
                captionResourceId
            )
        )
        hostingTabLayout.addTab(tabLayout)
        tabMap[targetId] = tabLayout
        tabOrder.add(targetId)
    }

    /**
     * Add tabs to the [hostingTabLayout].
     *
     * @param hostingTabLayout The tab layout in which the [ViewPager] is embedded.
     */
    private fun addTabs(hostingTabLayout: TabLayout) {

        // Without an activity no tabs are added and the adapter reports zero pages.
        val activity = activity ?: return

        with (tabOrder) {
            clear() // Defensive
            // Tabs are added in the order duty, location, communication. With duty hidden and
            // communication shown, tabOrder is [LOCATION, COMMUNICATION], so pager position 0
            // builds MusLocationSettingsFragment.
            if (MusScreensModel.canViewDutyMode()) {
                addTab(
                    hostingTabLayout, MusTabId.DUTY,
                    iconResolver.dutyStateIcon,
                    iconResolver.getDutyStateCaption(model.currentDutyState),
                    R.string.state
                )
            }
            addTab(
                hostingTabLayout, MusTabId.LOCATION,
                iconResolver.locationIcon,
                iconResolver.locationCaption,
                R.string.location
            )
            // The communication tab is left out when the activity's metadata flag
            // conceal_communication_tab is true.
            if (!MetaDataReader(
            activity).getBooleanMetaData("conceal_communication_tab")) {
                addTab(
                    hostingTabLayout,
                    MusTabId.COMMUNICATION,
                    iconResolver.communicationIcon,
                    iconResolver.communicationCaption,
                    R.string.communication
                )
            }
        }
    }
    private fun createTabView(
        target: MusTabId,
        hostingTabLayout: TabLayout,
        iconResourceId: Int,
        titleResourceId: Int,
        bodyResourceId: Int
    ): View {
        // Inflated with no parent; TabLayout attaches it as the tab's custom view. It is kept in
        // tabViewMap for later refreshes.
        val tab = View.inflate(hostingTabLayout.context, R.layout.curtain_one_curtain_tab_layout, null)
        tab.findViewById<ImageView>(R.id.curtainTabBarIcon).setImageDrawable(ContextCompat.getDrawable(hostingTabLayout.context, iconResourceId))
        tab.findViewById<TextView>(R.id.curtainTabBarContent).text = localizedString(this, bodyResourceId)
        tab.findViewById<TextView>(R.id.curtainTabBarWhat).text = localizedString(this, titleResourceId)
        tabViewMap[target] = tab
        return tab
    }

    /**
     * Remove the tab fragments from the `childFragmentManager`. Failures are ignored.
     */
    private fun destroyFragmentHierarchy() {
        // Finds the tab sub-fragments by the class-name tags given in instantiateItem. Overlay
        // fragments use other tags and are not removed here. Any exception, such as a commit after
        // the state is saved, is swallowed.
        try {
            val transaction = childFragmentManager.beginTransaction()
            val subFragmentClasses = arrayOf(
                MusStatusSettingsFragment::class.java,
                MusLocationSettingsFragment::class.java,
                CommunicationSettingsFragment::class.java
            )
            subFragmentClasses.mapNotNull {
                childFragmentManager.findFragmentByTag(it.simpleName)
            }.forEach {
                transaction.remove(it)
            }
            transaction.commit()
        }
        catch (_: Exception) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // No view is created while detached.
        val context = activity ?: return null

        // Keep a container set earlier; otherwise remember the one passed in.
        containerRef = WeakReference(containerRef.get() ?: container)

        val localView = inflater.inflate(R.layout.curtain_layout, container, false)

        // For a passive profile the layout is returned without tabs, pager adapter or listeners,
        // and closeMe removes the fragment.
        if (PermissionProfileResolver().isPassive) {
            closeMe()
        }
        else {
            localView.findViewById<View>(R.id.curtainGestureReceiver).setOnTouchListener(
                BottomFlingDetector(DpConverter.dpToPx(context, 100)) {
                    closeMe()
                }
            )

            with(localView.findViewById<ScrollView>(R.id.curtainContentScroller)) {
                overScrollMode = View.OVER_SCROLL_ALWAYS
            }

            with(localView.findViewById<View>(R.id.closeCurtainButton)) {
                setOnClickListener {
                    closeMe()
                }
                // Event coordinates are relative to the button, so a drag above it by more than a
                // tenth of the display height closes the screen. With a 2000 px display the limit
                // is -200, so y = -250 closes and y = -150 does not. Only that case consumes the
                // event.
                setOnTouchListener { _, motionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_MOVE) {
                        val size = Point()
                        context.windowManager.defaultDisplay.getSize(size)
                        if (motionEvent.y < -size.y / 10) {
                            closeMe()
                            true
                        }
                        else {
                            false
                        }
                    }
                    else {
                        false
                    }
                }
            }


            viewPager = localView.findViewById(R.id.viewPager)

            val hostingTabLayout : TabLayout = localView.findViewById(R.id.tabLayout)

            // Tabs must exist before the adapter is set, because getCount reads the tab count.
            addTabs(hostingTabLayout)

            pageChangeListener.viewPager = viewPager
            hostingTabLayout.addOnTabSelectedListener (pageChangeListener)
            viewPager?.adapter = TabAdapter(hostingTabLayout)
            onStateChangeListener = OnStateChangeListener()

            with(viewPager) {
                this?.addOnPageChangeListener(pageChangeListener.setTabLayout(hostingTabLayout))
            }
            // These four events must match the unregister calls in onDestroyView.
            model.register (MusScreensModel.Event.DUTY_MODE_CHANGE, onStateChangeListener)
            model.register (MusScreensModel.Event.GPS_STATE_CHANGE, onStateChangeListener)
            model.register (MusScreensModel.Event.NETWORK_IS_UP, onStateChangeListener)
            model.register (MusScreensModel.Event.NETWORK_IS_DOWN, onStateChangeListener)

            // Without an argument the duty tab is requested. valueOf throws
            // IllegalArgumentException for a name that is not a MusTabId.
            val tabToSelectAsString = arguments?.run {
                getString(BEGIN_WITH_TAB)
            } ?: MusTabId.DUTY.toString()

            // A requested tab that was not added, for example DUTY without permission, falls back
            // to the first tab in tabMap. EnumMap iterates in declaration order, so LOCATION comes
            // before COMMUNICATION.
            tabToNavigateTo = MusTabId.valueOf(tabToSelectAsString).let { mappedTab ->
                if (tabMap.containsKey(mappedTab)) {
                    tabMap[mappedTab]
                }
                else {
                    tabMap.values.firstOrNull {
                        it != null
                    }
                }
            }
            isInstanceBeingShutdown.set(false)
            MusScreensModel.bootLog("${MusFragment::class.java.simpleName} onCreateView")
        }
        return localView
    }

    /**
     * The listener is unregistered before shutdown, and shutdown stops any refresh already posted.
     * Every step sits in one try block, so a failure skips the remaining cleanup but still reaches
     * super.onDestroyView.
     */
    override fun onDestroyView() {
        tabViewMap.clear()
        viewPager?.removeOnPageChangeListener(pageChangeListener)
        // In the passive branch of onCreateView, onStateChangeListener is never initialized, so
        // the steps that use it are skipped then.
        try {
            if (::onStateChangeListener.isInitialized) {
                model.unregister (MusScreensModel.Event.DUTY_MODE_CHANGE, onStateChangeListener)
                model.unregister (MusScreensModel.Event.GPS_STATE_CHANGE, onStateChangeListener)
                model.unregister (MusScreensModel.Event.NETWORK_IS_UP, onStateChangeListener)
                model.unregister (MusScreensModel.Event.NETWORK_IS_DOWN, onStateChangeListener)
            }
            destroyFragmentHierarchy()
            viewPager?.removeAllViews()
            viewPager = null
            tabMap.clear()
            tabToNavigateTo = null
            if (::onStateChangeListener.isInitialized) {
                onStateChangeListener.shutdown()
            }
            (view as? ViewGroup)?.removeAllViews()
            // The host view remembered through containerRef is hidden along with the torn-down
            // content.
            containerRef.get()?.visibility = View.GONE
        }
        catch (_: Exception) {

        }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Selecting the stored tab calls PageListener.onTabSelected, which moves the pager to it;
        // the reference is dropped so it happens only once per created view.
        isInstanceBeingShutdown.set(false)
        tabToNavigateTo?.select()
        tabToNavigateTo = null
        MusScreensModel.bootLog("${MusFragment::class.java.simpleName} onResume")
    }
    /**
     * Mark the instance as being shut down once its state has been saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // From here on viewTreeActivated returns false, so model events do not update views until
        // onResume or the next onCreateView.
        isInstanceBeingShutdown.set(true)
    }

    /**
     * Remember the view that hosts this fragment; it is hidden in [onDestroyView].
     */
    fun setContainerRef (containerRef: View): MusFragment {
        // onCreateView keeps a view set here in preference to its container argument. Returns this
        // for chaining.
        this.containerRef = WeakReference(containerRef)
        return this
    }
}
