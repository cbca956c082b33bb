/*
 * Fills a navigation drawer in three steps: it builds menu entries from permission, panic and
 * org-config checks, shows them through a ListView adapter, and wires the bottom settings,
 * tutorial and support views. Clicks on list rows go through MenuItemClickListener, which
 * dispatches on the entry's caption resource id to a navigator screen or action and then forwards
 * the click to the caller's auxiliary listener. The bottom views forward a synthetic click to that
 * same listener. The emergency number read while building is kept in a field so the click handler
 * can dial it later. The report entry starts disabled and is toggled by LiveData observers on the
 * open-incident quota.
 */
package app.sidemenu

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import zs.AppVersionInfo
import app.phone.PhoneDialer
import app.quota.model.QuotaItem
import com.google.android.material.navigation.NavigationView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.map.repo.SupervisorMapRepo
import com.calvelia.nfresponder.apis.features.quota.presentation.QuotaViewModel
import com.calvelia.nfresponder.apis.features.quota.repo.QuotaRepo
import com.calvelia.nfresponder.apis.features.zoho.ZohoViewModel
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.ui.screens.SosInstructionsFragment
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import org.koin.core.component.KoinComponent
import util2.StringResolver

class NavigationMenu(
    private val activity: FragmentActivity,
    private val navigators: Navigators,
    private val quotaViewModel: QuotaViewModel,
    private val zohoViewModel: ZohoViewModel,
    private val onPanicAction: () -> Unit
) : KoinComponent {
    /**
     * Written by buildMenuItems and read by the call-emergency click handler; the call entry is
     * only added when this was non-empty at build time.
     */
    private var emergencyNumber: String? = null

    /**
     * Created on the first buildMenuItems call and reused by every later permission check in this
     * instance.
     */
    private val permissions: PermissionProfileResolver by lazy {
        createPermissions()
    }

    private fun performItemClick(auxClickListener: AdapterView.OnItemClickListener) {
        // Sends a click with no parent or view and position and id of -1, so the auxiliary
        // listener also runs for bottom-part actions that are not list rows.
        auxClickListener.onItemClick(null, null, -1, -1)
    }

    private fun onSettingsClicked(listener: AdapterView.OnItemClickListener, view: View) {
        navigators.goToScreen(ScreenNames.SETTINGS)
        performItemClick(listener)
    }

    private fun onTutorialClicked(listener: AdapterView.OnItemClickListener, view: View) {
        val args = SosInstructionsFragment.createArguments(SosInstructionsFragment.Mode.Menu)
        navigators.goToScreen(ScreenNames.SOS_INSTRUCTION_SCREEN, args)
        performItemClick(listener)
    }

    private fun onSupportClicked(listener: AdapterView.OnItemClickListener, view: View) {
        zohoViewModel.openChat()
        performItemClick(listener)
    }

    private fun applyNavigationBarInset(
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // The height comes from the platform's navigation_bar_height dimension looked up by name,
        // not from the insets argument; the insets are returned unchanged.
        val navigationBarHeight = activity.resources.getDimensionPixelSize(
            activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        )
        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            bottomMargin = navigationBarHeight
            // Assigning layoutParams back to the view is what makes it re-lay out with the new
            // bottom margin.
            view.layoutParams = this
        }

        return insets
    }

    private fun onOpenIncidentChanged(entry: MenuEntry, adapter: MenuAdapter, item: QuotaItem?) {
        // A null quota item leaves the entry enabled; otherwise hasRemaining() alone decides
        // whether the report row is clickable.
        entry.enabled = item?.hasRemaining() ?: true
        adapter.notifyDataSetChanged()
    }

    private fun onQuotaListChanged(entry: MenuEntry, adapter: MenuAdapter, list: List<QuotaItem>) {
        // Nothing changes when the list has no open-incident item. Both observers write the same
        // flag, so whichever fires last wins.
        val quota = list.find { it.quotaTypeValue == QuotaRepo.QuotaType.OpenIncident.value }
        if (quota != null) {
            entry.enabled = quota.hasRemaining()
            adapter.notifyDataSetChanged()
        }
    }

    fun bindNavigationMenu(
        navigationView: NavigationView,
        auxClickListener: AdapterView.OnItemClickListener
    ) {
        val list = navigationView.findViewById<ListView>(R.id.nav_view_list)

        // Entries are computed once per bind, so later changes in permissions, panic status or org
        // configs only show after the menu is bound again.
        val entryList = buildMenuItems(activity)
        val adapter = MenuAdapter(activity, entryList)
        list.adapter = adapter
        list.onItemClickListener = MenuItemClickListener(adapter, navigators, auxClickListener, onPanicAction)

        val bottomPart = navigationView.findViewById<View>(R.id.sideMenuBottomPart)
        ViewCompat.setOnApplyWindowInsetsListener(bottomPart) { view, insets ->
            applyNavigationBarInset(view, insets)
        }

        // Looked up by caption id, so the quota observers are only registered when the reporter
        // permission added the report entry.
        val entry = entryList.find { it.caption == R.string.report }
        entry?.let {
            // Enable or disable the report entry according to the open incident quota
            quotaViewModel.getQuotaItem(QuotaRepo.QuotaType.OpenIncident).observe(activity) { item ->
                onOpenIncidentChanged(entry, adapter, item)
            }
            // Tied to the activity's lifecycle, so updates only arrive while it is started and
            // stop once it is destroyed.
            quotaViewModel.quotaItems.observe(activity) { list ->
                onQuotaListChanged(entry, adapter, list)
            }
        }

        navigationView.findViewById<View>(R.id.sideMenuBottonPartSettings).setOnClickListener {
            onSettingsClicked(auxClickListener, it)
        }

        ConfigurationStore.Companion.getInstance()
        // Tutorial and support visibility is decided once at bind time from
        // PermissionProfileResolver's companion checks, not from the lazy permissions instance.
        navigationView.findViewById<View>(R.id.sideMenuBottomPartTutorial).apply {
            this.visibility = if (
                PermissionProfileResolver.Companion.showTutorialOnSideMenu()
            ) View.VISIBLE else View.GONE

            setOnClickListener {
                onTutorialClicked(auxClickListener, it)
            }
        }

        navigationView.findViewById<View>(R.id.sideMenuBottomPartSupport).apply {
            this.visibility = if (PermissionProfileResolver.Companion.showTechSupport()) View.VISIBLE else View.GONE
            setOnClickListener {
                onSupportClicked(auxClickListener, it)
            }
        }
    }

    private fun buildMenuItems(activity: FragmentActivity): ArrayList<MenuEntry> {
        // Panic status is sampled once here: a menu built during panic keeps logout hidden even
        // after panic ends, until it is rebuilt.
        val isApplicationInPanic = SystemState.currentWorkStatus == SystemState.WorkStatus.PANIC
        val clientOrgConfigs = ConfigurationStore.Companion.getInstance().orgConfigs

        val list = ArrayList<MenuEntry>()
        // The order of adds is the on-screen order, with home always first and debug and logout,
        // when present, last.
        list.add(MenuEntry(R.string.home, R.drawable.home))
        if (permissions.isSosRoleEnabled) {
            list.add(MenuEntry(R.string.drawer_sos, R.drawable.emergency,
                ContextCompat.getColor(activity, R.color.emergencyNavEntryColour)))
        }

        // Org config 130 holds the emergency number to call
        val emergencyNumber = clientOrgConfigs.get(130)
        this.emergencyNumber = emergencyNumber
        // Both null and empty values skip the call entry, while the field above still stores
        // whatever was read.
        if ((emergencyNumber != null) && (emergencyNumber.isNotEmpty())) {
            list.add(MenuEntry(R.string.callEmergencyNumber, R.drawable.menu_call))
        }

        if (permissions.isSupervisor) {
            list.add(MenuEntry(R.string.map, R.drawable.menu_map))
        }

        if (permissions.isReporterPermission) {
            // Starts disabled, so the row is drawn greyed and ignores clicks until a quota
            // observer in bindNavigationMenu enables it.
            list.add(MenuEntry(R.string.report, R.drawable.report, enabled = false))
        }

        if (permissions.isResponder && permissions.isAllowedToSeeJournal()) {
            list.add(MenuEntry(R.string.incidents, R.drawable.incidents))
        }

        if (permissions.shouldShowSituationScreen()) {
            list.add(MenuEntry(R.string.updateSituation, R.drawable.updates))
        }

        if (permissions.isViewMessagesPermission) {
            list.add(MenuEntry(R.string.messages, R.drawable.messages))
        }

        if (permissions.isDisplayPolicyInApp) {
            list.add(MenuEntry(R.string.policy, R.drawable.policy_shield))
        }

        if (permissions.isDisplayQrScannerOnApp) {
            list.add(MenuEntry(R.string.scanCode, R.drawable.ic_qr_scan))
        }

        if (permissions.isAllowedToSeeAssetLookup()) {
            list.add(MenuEntry(R.string.assetLookupName, R.drawable.ic_white_looking_glass))
        }

        // Needs both the PTT permission and the stored user details marking the user as an active
        // PTT user.
        if (permissions.isAllowedToUsePtt() &&
            ConfigurationStore.Companion.getInstance().userDetails.isPttActiveUser) {
            list.add(MenuEntry(R.string.pttChannels, R.drawable.ic_white_mic))
        }

        if (permissions.showEscortModeOnSideMenu) {
            list.add(MenuEntry(R.string.escortMe, R.drawable.ic_escort_sidenav))
        }

        if (AppVersionInfo.isDebugBuild()) {
            // Unlike the other entries, the debug entry gets a fixed grey background instead of
            // the transparent default.
            list.add(MenuEntry(R.string.debug, R.drawable.ic_bug_report_white_48dp, Color.GRAY))
        }

        // Org config flag 13 decides whether logout is offered
        if (!isApplicationInPanic && clientOrgConfigs.flagCheck(13, true)) {
            list.add(MenuEntry(R.string.logout, R.drawable.logout))
        }

        return list
    }

    private fun createPermissions(): PermissionProfileResolver {
        return PermissionProfileResolver()
    }

    /**
     * Holds an array snapshot of the entry objects. Because the objects themselves are shared,
     * flipping enabled on one and calling notifyDataSetChanged redraws it without rebuilding the
     * array.
     */
    private class MenuAdapter(
        private val activity: Activity,
        data: ArrayList<MenuEntry>
    ) : BaseAdapter() {

        private var items: Array<MenuEntry> = data.toTypedArray()

        init {
            setItems(data)
        }

        private fun setItems(data: ArrayList<MenuEntry>) {
            items = data.toTypedArray()
            notifyDataSetChanged()
        }

        override fun getItem(position: Int): MenuEntry {
            return items[position]
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            // Ids are plain positions, matching the position the click listener uses to look
            // entries up.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = activity.layoutInflater
            // Rows may be recycled, which is why both branches below set alpha and background;
            // otherwise a row drawn disabled would stay grey after being re-enabled.
            val view = convertView ?: inflater.inflate(R.layout.nav_menu_row, parent, false)
            val entry = getItem(position)
            view.findViewById<TextView>(R.id.nav_menu_row_text).text =
                StringResolver.resolve(activity, entry.caption)

            val imageView = view.findViewById<ImageView>(R.id.nav_menu_row_icon)
            imageView.setImageResource(entry.drawableResource)

            if (entry.enabled) {
                view.alpha = 1.0f
                view.setBackgroundColor(entry.backgroundColour)
            } else {
                view.alpha = 0.5f
                view.setBackgroundColor(Color.GRAY)
            }

            return view
        }
    }

    /**
     * Inner class, so at click time it reads the outer emergencyNumber and activity rather than
     * copies.
     */
    private inner class MenuItemClickListener(
        private val adapter: MenuAdapter,
        private val navigators: Navigators,
        private val auxClickListener: AdapterView.OnItemClickListener,
        private val onPanicAction: () -> Unit
    ) : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val entry = adapter.getItem(position)
            // Disabled rows return before the auxiliary listener runs, so a click on a greyed
            // report row has no effect at all.
            if (!entry.enabled) {
                return
            }

            // Dispatch is by caption resource id, so each caption should identify one entry; an
            // enabled caption with no branch here still reaches the auxiliary listener below.
            when (entry.caption) {
                R.string.home -> {
                    navigators.goToScreen(ScreenNames.DASHBOARD)
                    // Home clears the from-menu flag and the map entry sets it, so the map screen
                    // can tell how it was reached.
                    SupervisorMapRepo.setNavigateFromMenu(activity, false)
                }

                R.string.drawer_sos -> {
                    onPanicAction()
                }

                R.string.assetLookupName -> {
                    navigators.goToScreen(ScreenNames.ASSET_LOOKUP_SEARCH)
                }

                R.string.escortMe -> {
                    navigators.goToScreen(ScreenNames.ESCORT)
                }

                R.string.callEmergencyNumber -> {
                    // Dials whatever number the last buildMenuItems run stored in the outer field.
                    PhoneDialer.callNumber(view.context, emergencyNumber)
                }

                R.string.map -> {
                    navigators.goToScreen(ScreenNames.INCIDENTS_MAP)
                    SupervisorMapRepo.setNavigateFromMenu(activity, true)
                }

                R.string.report -> {
                    navigators.goToScreen(ScreenNames.REPORTER)
                }

                R.string.incidents -> {
                    navigators.goToScreen(ScreenNames.INCIDENTS)
                }

                R.string.updateSituation -> {
                    navigators.goToScreen(ScreenNames.UPDATE)
                }

                R.string.messages -> {
                    navigators.goToScreen(ScreenNames.MESSAGES)
                }

                R.string.policy -> {
                    navigators.goToScreen(ScreenNames.POLICY_SCREEN)
                }

                R.string.scanCode -> {
                    navigators.goToScreen(ScreenNames.SCAN_CODE_SCREEN)
                }

                R.string.pttChannels -> {
                    navigators.goToScreen(ScreenNames.PTT)
                }

                R.string.logout -> {
                    navigators.confirmLogout()
                }

                R.string.debug -> {
                    navigators.goToScreen(ScreenNames.DEBUG)
                }
            }

            // Runs after the branch for every enabled entry, so the caller's listener always sees
            // the click after navigation has been requested.
            auxClickListener.onItemClick(parent, view, position, id)
        }
    }

    /**
     * Only enabled is mutable: quota observers flip it, getView draws it, and the click listener
     * refuses rows where it is false.
     */
    private class MenuEntry(
        val caption: Int,
        val drawableResource: Int,
        val backgroundColour: Int = Color.TRANSPARENT,
        var enabled: Boolean = true
    )
}
