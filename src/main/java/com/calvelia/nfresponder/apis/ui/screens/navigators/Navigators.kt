/*
 * Maps ScreenNames values onto fragments in the hosting activity's main container and keeps the
 * toolbar, pattern-lock gate and Mus panel in step with the back stack. goToScreen builds a
 * CustomArgsFragment and commits it with the screen name as both tag and back-stack entry name.
 * currentScreenFromStack reads that name back to find the current screen. The currentScreen field
 * is written both by the back-stack listener and by goToScreen, and goToScreen uses it to ignore
 * repeat requests. When onBackStackChanged starts LockPatternActivity with request code 268, the
 * host must pass that result to handleActivityResult, which shows the hidden content again.
 */
package com.calvelia.nfresponder.apis.ui.screens.navigators

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.debugstuff.DebugListFragment
import com.calvelia.nfresponder.apis.features.channels.ui.channel.ChannelsFragment
import com.calvelia.nfresponder.apis.features.developer.DeveloperFragment
import com.calvelia.nfresponder.apis.features.map.SupervisorMapFragment
import com.calvelia.nfresponder.apis.features.map.repo.SupervisorMapRepo
import com.calvelia.nfresponder.apis.features.notification.ui.NotificationFragment
import com.calvelia.nfresponder.apis.features.policies.ui.PolicyFragment
import com.calvelia.nfresponder.apis.features.policies.ui.PolicyQrScannerFragment
import com.calvelia.nfresponder.apis.features.reporter.ui.ReporterFragment
import com.calvelia.nfresponder.apis.features.updates.ui.UserUpdateFragment
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.fetchers.UserDetailsFetcher
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.panic.PanicShell
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import com.calvelia.nfresponder.apis.subsystems.escortsubsystem.EscortFragment
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.MessageFrameFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupSearchFragment
import com.calvelia.nfresponder.apis.ui.screens.AboutActivity
import com.calvelia.nfresponder.apis.ui.screens.ChangePasswordFragment
import com.calvelia.nfresponder.apis.ui.screens.ContactsFragment
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.FragmentLauncher
import com.calvelia.nfresponder.apis.ui.screens.JournalFragment
import com.calvelia.nfresponder.apis.ui.screens.LockPatternActivity
import com.calvelia.nfresponder.apis.ui.screens.LockPatternSettingsFragment
import com.calvelia.nfresponder.apis.ui.screens.ProfileFragment
import com.calvelia.nfresponder.apis.ui.screens.ResponderFragment
import com.calvelia.nfresponder.apis.ui.screens.RingTonesFragment
import com.calvelia.nfresponder.apis.ui.screens.SettingsFragment
import com.calvelia.nfresponder.apis.ui.screens.SosInstructionsFragment
import com.calvelia.nfresponder.apis.ui.screens.SplashActivity
import com.calvelia.nfresponder.apis.ui.screens.LoginActivity
import com.calvelia.nfresponder.apis.ui.screens.UtilSettingsFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.DashboardV2Fragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments.MusFragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import app.lock.PatternLockManager
import app.localization.LocalizedStrings
import app.secure.storage.PreferenceStore
import image.loader.ImageLoader
import urls.ApiUrls
import util2.StringResolver
import backstack.FragmentStack
import java.lang.ref.WeakReference
import java.util.EnumSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Navigates between the screens of the hosting activity and keeps its toolbar and back stack in step.
 */
class Navigators {
    /**
     * Host activity. It supplies the fragment manager, the lifecycleScope used for every deferred
     * UI step, and every view this class looks up by id.
     */
    private val activity: AppCompatActivity
    private val fragmentManager: FragmentManager
    /**
     * Handed as-is to each fragment through setCustomArgs. Because it is weak, a launcher that
     * nothing else holds can be collected, and the reference then yields null. setFragmentCallback
     * swaps it for a new one.
     */
    private var fragmentCallbackRef: WeakReference<FragmentLauncher>
    // Strong reference to a launcher this navigator created itself, which nothing else holds.
    private var ownedFragmentCallback: FragmentLauncher? = null
    /**
     * One listener instance is reused for every registration. Its logoRef is repointed at the
     * current logo view each time applyToolbarForScreen finds the org configuration not yet valid.
     */
    private val orgConfigListener = OnOrgConfigChange()
    /**
     * Created lazily by the first applyToolbarForScreen call and reused after that.
     */
    private var imageLoader: ImageLoader? = null
    /**
     * Last screen known to be on top, or null before any update. goToScreen returns early when
     * asked for this same screen.
     */
    private var currentScreen: ScreenNames? = null

    /**
     * Primary constructor. The back-stack listener registered here stays on the activity's
     * fragment manager; this class never removes it.
     */
    constructor(hostingActivity: AppCompatActivity, fragmentCallback: FragmentLauncher) {
        this.activity = hostingActivity
        this.fragmentCallbackRef = WeakReference(fragmentCallback)
        this.fragmentManager = this.activity.supportFragmentManager
        this.fragmentManager.addOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener {
            // This only refreshes currentScreen. The toolbar and lock checks live in the public
            // onBackStackChanged, which this listener does not call.
            this.postCurrentScreenUpdate()
        })
    }

    // Wraps a lambda callback in a FragmentLauncher.
    constructor(hostingActivity: AppCompatActivity, fragmentCallback: (Fragment, String, Bundle?) -> Unit) : this(
        hostingActivity,
        object : FragmentLauncher {
            // Forwards each interaction to the lambda unchanged.
            override fun onFragmentInteraction(fragment: Fragment, type: String, arguments: Bundle?) {
                fragmentCallback(fragment, type, arguments)
            }
        },
        true
    )

    /**
     * Only the lambda constructor passes true. The anonymous launcher it creates would otherwise
     * be reachable only through the weak reference.
     */
    private constructor(hostingActivity: AppCompatActivity, fragmentCallback: FragmentLauncher, ownsCallback: Boolean) : this(
        hostingActivity,
        fragmentCallback
    ) {
        if (ownsCallback) this.ownedFragmentCallback = fragmentCallback
    }

    /**
     * Defers applyToolbarForScreen to the main thread in the host's lifecycleScope. Nothing runs
     * when getActiveHost returns null because the activity is finishing.
     */
    private fun updateTopBar(currentScreen: ScreenNames) {
        getActiveHost()?.lifecycleScope?.launch(Dispatchers.Main) {
            applyToolbarForScreen(currentScreen)
        }
    }

    /**
     * With a bitmap, the image replaces the title text, and in RTL layouts it is aligned to the
     * end. Without one, the image is hidden and title is shown. applyToolbarForScreen always
     * passes an empty title, so a failed load leaves the toolbar blank. logoImage must not be
     * null.
     */
    private fun applyLogo(bitmap: Bitmap?, logoImage: ImageView?, toolbar: Toolbar, title: String) {
        if (bitmap != null) {
            logoImage!!.setImageBitmap(bitmap)
            toolbar.setTitle("")
            logoImage.setVisibility(View.VISIBLE)
            logoImage.setImageBitmap(bitmap)
            if (logoImage.getContext().getResources()!!.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                logoImage.setScaleType(ImageView.ScaleType.FIT_END)
            }
        } else {
            logoImage!!.setVisibility(View.GONE)
            toolbar.setTitle(title)
        }
    }

    /**
     * Visibility follows whether a bitmap arrived. applyToolbarForScreen calls this twice: once
     * with the value load returns and again from the loader callback.
     */
    private fun applyGroupLogo(bitmap: Bitmap?, groupLogoImage: ImageView?) {
        if (bitmap != null) {
            groupLogoImage!!.setImageBitmap(bitmap)
        }
        groupLogoImage!!.setVisibility(if ((bitmap != null)) View.VISIBLE else View.GONE)
    }

    /**
     * Resolves through LocalizedStrings against the activity, passing the format arguments on.
     */
    private fun resolveString(resId: Int, vararg args: Any?): String? {
        return LocalizedStrings
            .getString(activity, resId, *args)
    }

    /**
     * Checks finishing and destroyed both before posting and inside the post, because the activity
     * can end in between. The stack is read on a later pass of the main looper. Any exception
     * leaves currentScreen as it was.
     */
    private fun postCurrentScreenUpdate() {
        if (activity.isFinishing || activity.isDestroyed) return
        val windowDecorView = activity.window?.decorView ?: return
        windowDecorView.post {
            if (activity.isFinishing || activity.isDestroyed) return@post
            try {
                currentScreen = currentScreenFromStack()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Only REPORTER gets an error dialog. Other refused screens fail silently.
     */
    private fun showReporterError(sn: ScreenNames?) {
        if (sn == ScreenNames.REPORTER) {
            AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(resolveString(R.string.error))
                .setMessage(resolveString(R.string.action_not_allowed))
                .create().show()
        }
    }

    /**
     * Builds a fresh profile from the stored user details on every call. Only REPORTER, MESSAGES
     * and RESPONDER are gated, null is refused, and every other screen is allowed.
     */
    private fun isScreenPermitted(screen: ScreenNames?): Boolean {
        val profile = PermissionProfileResolver(ConfigurationStore.getInstance().userDetails)

        when (screen) {
            null -> return false
            ScreenNames.REPORTER -> return profile.isReporterPermission
            ScreenNames.MESSAGES -> return profile.isViewMessagesPermission
            ScreenNames.RESPONDER -> return profile.isResponderRoleEnabled
            else -> return true
        }
    }

    /**
     * Looks up the fragment tagged with the name of the first entry FragmentStack.entries returns.
     * Only a CustomArgsFragment can consume back; any other case, including an empty stack,
     * returns false so navigateBack pops instead.
     */
    private fun dispatchBack(): Boolean {
        val top = FragmentStack.entries(fragmentManager).firstOrNull()?.name ?: return false
        val currentFragment = fragmentManager.findFragmentByTag(top)
        if (currentFragment is CustomArgsFragment) {
            return currentFragment.back()
        }
        return false
    }

    /**
     * An empty stack gives topIndex -1 and a null name, so the result is DASHBOARD. A stack of
     * DASHBOARD then PROFILE gives index 1 and PROFILE. An unnamed entry, or a name that
     * isScreenName rejects, also falls back to DASHBOARD.
     */
    private fun currentScreenFromStack(): ScreenNames {
        val topIndex = fragmentManager.backStackEntryCount - 1
        val topName = if (topIndex >= 0) fragmentManager.getBackStackEntryAt(topIndex).name else null
        return if (topName.isNullOrEmpty() || !ScreenNames.isScreenName(topName))
            ScreenNames.DASHBOARD
        else
            ScreenNames.valueOf(topName)
    }

    /**
     * Returns null while the activity is finishing, so callers that use ?. skip their work.
     */
    private fun getActiveHost(): AppCompatActivity? =
        if (activity.isFinishing) null else activity

    fun handleActivityResult(
        requestCode: Int,
        resultCode: Int
    ): Boolean {

        // The return value is true for every request-code-268 result, whatever resultCode is. 268
        // is the code onBackStackChanged uses to start LockPatternActivity.
        val restart = requestCode == 268
        if (requestCode == 268) {
            // 0 is the value of Activity.RESULT_CANCELED. Both a cancelled unlock and a
            // forgot-password result remove the protected screens.
            if (resultCode == 0 || resultCode == LockPatternActivity.forgotPasswordResult) {
                // Clear the protected screens from the back stack.
                val protectedNames = protectedScreens.map { it.name }
                // The pop runs on the main thread 100 ms later rather than inside the result
                // callback. Any exception it throws is dropped.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    delay(100)
                    try {
                        FragmentStack.popMatching(fragmentManager) { it.name in protectedNames }
                    } catch (ise: Exception) {
                    }
                }
            }
        }
        if (requestCode == 268) {
            // Undoes the INVISIBLE that onBackStackChanged set before starting the lock screen,
            // whatever the result.
            activity.findViewById<View>(R.id.mainContentContainer)
                .setVisibility(View.VISIBLE)
        }
        if (requestCode == 268 && resultCode == LockPatternActivity.forgotPasswordResult) {
            // This navigation is queued at once, ahead of the delayed pop. LOCK_PATTERNS_SETTINGS
            // is not in protectedScreens, so the pop leaves it in place.
            goToScreen(ScreenNames.LOCK_PATTERNS_SETTINGS)
        }
        return restart
    }

    fun hasSavedState(savedInstanceState: Bundle?): Boolean {
        return savedInstanceState != null
    }

    /**
     * Works in two modes. A screen with a positive nameId shows a text title and hides both logos.
     * Every other screen shows the organisation logo and, if enabled, the first department's icon.
     */
    fun applyToolbarForScreen(screenNames: ScreenNames) {
        if (imageLoader == null) {
            imageLoader = ImageLoader(activity, 1024 * 512)
        }
        val toolbar =
            activity.findViewById<Toolbar>(R.id.toolbar)
        val logoImage =
            toolbar.findViewById<ImageView>(R.id.logoImage)
        val groupLogoImage =
            toolbar.findViewById<ImageView>(R.id.groupLogoImage)
        // For example, a screen whose nameId is 0 skips this branch and goes on to logo mode.
        val titleRes = screenNames.nameId
        if (titleRes > 0) {
            toolbar.setTitle(StringResolver.resolve(activity, screenNames.nameId))
            toolbar.setLogo(null)
            logoImage.visibility = View.GONE
            groupLogoImage.visibility = View.GONE
            return
        }
        // The logo comes from one of three branches. With a URL it loads asynchronously. With no
        // URL but a valid config it shows the bundled wl_logo. Otherwise it waits for an
        // OrgConfigUpdatedEvent.
        val configData = ConfigurationStore.getInstance().orgConfigs
        val logoUrl = configData.get(125)
        val modHost = logoUrl?.let { ApiUrls.encodeUri(it) }
        var groupUrl: String? = ""
        if (modHost != null) {
            // If the load delivers no bitmap, applyLogo hides the logo, and because the title is
            // empty the toolbar shows no text.
            imageLoader?.load(modHost) { _, bitmap ->
                applyLogo(bitmap, logoImage, toolbar, "")
            }
        } else if (configData.isValid) {
            logoImage.visibility = View.VISIBLE
            // modHost is always null in this branch, so the bundled logo is set.
            if (TextUtils.isEmpty(modHost)) {
                logoImage.setImageResource(R.drawable.wl_logo)
            }
        } else {
            val registrar = ConfigurationStore.getInstance().registrar
            // Held weakly so the registered listener does not keep the toolbar view alive. When
            // the event fires, the listener only makes this view visible; it loads no image.
            orgConfigListener.logoRef = WeakReference(logoImage)
            registrar.register("OrgConfigUpdatedEvent", orgConfigListener)
        }
        // Logo mode always clears the text title.
        toolbar.setTitle("")
        if (PermissionProfileResolver.showGroupIcon()) {
            try {
                // Any exception, such as an empty departments list, falls back to "", which hides
                // the group logo.
                groupUrl =
                    ConfigurationStore.getInstance().userDetails.departments[0].iconUrl
            } catch (e: Exception) {
                groupUrl = ""
            }
        }
        var groupImgBit: Bitmap? = null
        if (groupUrl != null && groupUrl.length > 0) {
            if (imageLoader != null) {
                // The value load returns is applied at once, and the callback applies the loaded
                // bitmap later. A null return hides the group logo until the callback fires.
                groupImgBit = imageLoader!!.load(groupUrl) { _, bitmap ->
                    applyGroupLogo(bitmap, groupLogoImage)
                }
            }
            applyGroupLogo(groupImgBit, groupLogoImage)
        } else {
            groupLogoImage.setVisibility(View.GONE)
        }
    }

    fun shouldShowInstructions(): Boolean {
        // Both conditions must hold. The preference defaults to true when it has never been
        // written.
        return PermissionProfileResolver()
            .isSosNoResponder && PreferenceStore.getBoolean(
            activity,
            "should_show_instructions_screen", true
        )
    }

    fun openAbout() {
        AboutActivity.AboutLauncher.launch(activity)
    }

    fun confirmLogout() {
        // Applanga attaches the localized positive and negative buttons. Cancel only dismisses the
        // dialog.
        Applanga.setNegativeButton(
            Applanga.setPositiveButton(
                AlertDialog.Builder(activity)
                    .setTitle(resolveString(R.string.logout))
                    .setMessage(resolveString(R.string.areYouSureLogout)),
                android.R.string.yes,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    dialog!!.dismiss()
                    // Shows a progress overlay over the content before logout starts. A new
                    // progress view is added each time yes is pressed.
                    val overlay =
                        activity.findViewById<ViewGroup>(R.id.overlayLayout)
                    overlay.visibility = View.VISIBLE
                    overlay.addView(
                        View.inflate(
                            activity,
                            R.layout.simple_progress_bar_layout,
                            null
                        )
                    )
                    LifeCycleShell.getShell()
                        .logout(activity, false, "Log out by user")
                }),
            android.R.string.cancel,
            DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                dialog!!.dismiss()
            }).show()
    }

    /**
     * Must be called by the host; the constructor's listener does not call it. On the main thread
     * it reads the top screen, refreshes the toolbar, and then gates protected screens. For
     * example, RESPONDER on top while the pattern lock is locked hides the content and starts the
     * lock screen. PROFILE on top just shows the content.
     */
    fun onBackStackChanged() {
        getActiveHost()?.lifecycleScope?.launch(Dispatchers.Main) {
            val currentScreen = currentScreenFromStack()
            updateTopBar(currentScreen)
            val mainLayer =
                activity.findViewById<View>(R.id.mainContentContainer)

            val isProtected = protectedScreens.contains(currentScreen)
            if (PatternLockManager.getInstance().isLocked(activity) && isProtected) {
                mainLayer.setVisibility(View.INVISIBLE)
                // handleActivityResult reacts to request code 268 and makes the container visible
                // again.
                activity.startActivityForResult(
                    LockPatternActivity.createSetupIntent(activity),
                    268
                )
            } else {
                mainLayer.setVisibility(View.VISIBLE)
            }
            // Once a protected screen is shown while unlocked, the lock timer is stopped.
            if (isProtected && !PatternLockManager.getInstance().isLocked(activity)) {
                PatternLockManager.getInstance().stopLockTimer()
            }
        }
    }

    /**
     * Reads the name saveState wrote and refreshes only the toolbar, using the same DASHBOARD
     * fallback as currentScreenFromStack. currentScreen itself is left to the back-stack listener.
     */
    fun restoreState(savedInstanceState: Bundle) {
        val screenName = savedInstanceState.getString("CurrentFragmentBundleKey")
        updateTopBar(
            if (screenName.isNullOrEmpty() || !ScreenNames.isScreenName(screenName))
                ScreenNames.DASHBOARD
            else
                ScreenNames.valueOf(screenName))
    }

    fun saveState(savedInstanceState: Bundle) {
        // Stores the current top screen's name, or DASHBOARD when the stack has no recognised
        // name.
        savedInstanceState.putString("CurrentFragmentBundleKey", currentScreenFromStack().name)
    }

    /**
     * Replaces the shared weak launcher and hands it to every CustomArgsFragment still on the back
     * stack, so existing fragments call the new launcher. Entries without a name are skipped.
     */
    fun setFragmentCallback(fragmentCallback: FragmentLauncher) {
        val weakFragmentCallbackRef = WeakReference<FragmentLauncher>(fragmentCallback)
        this.fragmentCallbackRef = weakFragmentCallbackRef
        for (i in 0..<fragmentManager.backStackEntryCount) {
            val currentFragmentTag = fragmentManager.getBackStackEntryAt(i)
                .name ?: continue
            val fragment = fragmentManager.findFragmentByTag(currentFragmentTag)
            if (fragment is CustomArgsFragment) {
                val customArgsFragment = fragment
                customArgsFragment.setCustomArgs(
                    currentFragmentTag,
                    weakFragmentCallbackRef
                )
            }
        }
    }

    fun showMusTab(tabId: MusFragment.MusTabId) {
        val app = activity
        // The Mus panel is only shown while the device is incommunicado. Otherwise any open panel
        // is removed.
        if (!IncommunicadoManager.isIncommunicado(app)) {
            removeMusFragment()
            return
        }
        // Acts as a toggle. When absent, a fresh fragment is added under tag and entry name
        // "MusFragment". When already added, it is removed.
        var mf = fragmentManager.findFragmentByTag("MusFragment") as? MusFragment
        if (mf == null) {
            mf = MusFragment()
            mf.setArguments(Bundle())
        }
        if (!mf.isAdded) {
            val arguments = mf.getArguments()
            // The tab is passed as the enum name and only takes effect on a fresh add.
            arguments?.putString(
                "MusFragmentTab",
                tabId.name
            )
            val view = activity.findViewById<View>(R.id.musContainer)
            // The fragment receives the container view, which is made visible before the
            // transaction is committed.
            mf.setContainerRef(view)
            view.visibility = View.VISIBLE
            fragmentManager
                .beginTransaction()
                .add(R.id.musContainer, mf, "MusFragment")
                .addToBackStack("MusFragment")
                .commit()
        } else {
            removeMusFragment()
        }
    }

    /**
     * Returns whether back was consumed. With a stack of only DASHBOARD, the count is 1 and no
     * fragment handles back, so it returns false and the host decides what to do.
     */
    fun navigateBack(): Boolean {
        // Let the top fragment handle back first.
        var handled = dispatchBack()
        if (!handled) {
            // Otherwise pop a backstack entry if possible.
            if (fragmentManager.backStackEntryCount > 1) {
                // Find the child manager of the visible fragment
                val top = fragmentManager.fragments.last { it.isVisible }
                val childFm = top.childFragmentManager
                // Nested navigation inside the visible fragment unwinds before the fragment itself
                // is left.
                if (childFm.backStackEntryCount > 0) {
                    childFm.popBackStackImmediate()
                    handled = true
                } else {
                    fragmentManager.popBackStackImmediate()
                    handled = true
                }
            }
        }
        return handled
    }

    /**
     * A freshly made MusFragment is never added, so the only effect is removing a panel that is
     * currently added.
     */
    fun ensureMusFragment() {
        var mf = fragmentManager.findFragmentByTag("MusFragment") as? MusFragment
        if (mf == null) {
            mf = MusFragment()
            mf.setArguments(Bundle())
        }
        if (mf.isAdded) {
            removeMusFragment()
        }
    }

    /**
     * Both the remove and the named pop are queued rather than run immediately. A user-details
     * refresh is requested only when a panel was actually found.
     */
    fun removeMusFragment() {
        val existing = fragmentManager
            .findFragmentByTag("MusFragment") as MusFragment?
        if (existing != null) {
            fragmentManager.beginTransaction()
                .remove(existing)
                .commit()
            fragmentManager.popBackStack(
                "MusFragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
            UserDetailsFetcher().deferredRefreshUserDetails(activity)
        }
    }

    @JvmOverloads
    fun goToScreen(
        currentScreen: ScreenNames?,
        args: Bundle? = null
    ) {
        // This check runs before the coroutine. Calling it for the screen already current does
        // nothing, even when new args are passed.
        if (currentScreen == null || this.currentScreen === currentScreen) return
        getActiveHost()?.lifecycleScope?.launch(Dispatchers.Main) {
            // PANIC opens its own activity and leaves the stack and currentScreen unchanged.
            if (currentScreen === ScreenNames.PANIC) {
                PanicShell.getOrCreate(activity).launchPanicActivity(activity, args)
                return@launch
            }
            if (!isScreenPermitted(currentScreen)) {
                showReporterError(currentScreen)
                return@launch
            }

            // PTT screens are reused from the back stack unless they ask to be regenerated.
            if (pttScreens.contains(currentScreen)) {
                // For example, with DASHBOARD then PTT on the stack, args given and no
                // regeneration, the args are reapplied and the stack is popped down to PTT.
                // Because PTT then reads as the top, no new fragment is created.
                val fm = activity.getSupportFragmentManager()
                val f = fm.findFragmentByTag(currentScreen.name)
                val regen = (f as? CustomArgsFragment)?.shouldRegenerate ?: false
                if (!regen && args != null) {
                    val alreadyInHierarchy = (f as? CustomArgsFragment)?.isInHierarchy() ?: false
                    if (alreadyInHierarchy) {
                        f.reApplyArguments(args)
                    }
                }
                // A flag of 0 keeps the named entry and pops only what is above it.
                // POP_BACK_STACK_INCLUSIVE also removes it, so a new fragment is built below.
                fm.popBackStack(
                    currentScreen.name,
                    if (regen) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0
                )
                val fragmentActive =
                    currentScreenFromStack() === currentScreen
                if (!regen && fragmentActive) {
                    return@launch
                }
            }
            // Some screens share a fragment class and are told apart only by their tag: both asset
            // lookup screens, and CMS with SOS_INSTRUCTION_SCREEN. Screens with no branch, such as
            // MESSAGES_READER, create nothing.
            var fragment: CustomArgsFragment? = null
            when (currentScreen) {
                ScreenNames.DASHBOARD -> {
                    fragment = DashboardV2Fragment()
                    // Opening the dashboard clears the supervisor map's navigate-from-menu flag.
                    SupervisorMapRepo.setNavigateFromMenu(activity, false)
                }

                ScreenNames.PROFILE -> fragment = ProfileFragment()
                ScreenNames.INCIDENTS -> fragment = JournalFragment()
                ScreenNames.INCIDENTS_MAP -> fragment = SupervisorMapFragment()
                ScreenNames.REPORTER -> fragment = ReporterFragment()
                ScreenNames.RESPONDER -> fragment = ResponderFragment()
                ScreenNames.UPDATE -> fragment = UserUpdateFragment()
                ScreenNames.MESSAGES -> fragment = MessageFrameFragment()
                ScreenNames.PTT -> fragment = ChannelsFragment()
                ScreenNames.CHANGE_PASSWORD -> fragment = ChangePasswordFragment()
                ScreenNames.CONTACTS -> fragment = ContactsFragment()
                ScreenNames.SETTINGS -> {
                    val settingsFragment = SettingsFragment()
                    // SettingsFragment receives the activity through its dialog field.
                    settingsFragment.dialog = activity
                    fragment = settingsFragment
                }

                ScreenNames.RING_TONES -> fragment = RingTonesFragment()
                ScreenNames.LOCK_PATTERNS_SETTINGS -> fragment = LockPatternSettingsFragment()
                ScreenNames.SOS_INSTRUCTION_SCREEN -> fragment = SosInstructionsFragment()
                ScreenNames.UTIL_SETTINGS -> fragment = UtilSettingsFragment()
                ScreenNames.ESCORT -> fragment = EscortFragment()
                ScreenNames.POLICY_SCREEN -> fragment = PolicyFragment()
                ScreenNames.SCAN_CODE_SCREEN -> fragment = PolicyQrScannerFragment()
                ScreenNames.ASSET_LOOKUP_SEARCH -> fragment = AssetLookupSearchFragment()
                ScreenNames.EXPLICIT_ASSET_LOOKUP_SEARCH -> fragment = AssetLookupSearchFragment()
                ScreenNames.CMS -> fragment = SosInstructionsFragment()
                ScreenNames.DEBUG -> fragment = DebugListFragment()
                ScreenNames.NOTIFICATIONS -> fragment = NotificationFragment()
                ScreenNames.DEVELOPER -> fragment = DeveloperFragment()
                else -> {}
            }
            // currentScreen changes only when a fragment was created and committed. Screens handled
            // by the else branch add nothing but still update the toolbar.
            if (args != null && fragment != null) {
                // Given args replace any arguments the new fragment had.
                fragment.arguments = args
            }
            // Keeps one entry per screen. Going to PROFILE from DASHBOARD, PROFILE, SETTINGS pops
            // PROFILE and SETTINGS, then adds a new PROFILE on top of DASHBOARD.
            if (fragmentManager.findFragmentByTag(currentScreen.name) != null) {
                fragmentManager.popBackStack(currentScreen.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            // The toolbar is updated even when no fragment is created.
            updateTopBar(currentScreen)
            if (fragment != null) {
                // Fragments are added with the screen name as tag, which is what the
                // findFragmentByTag lookups depend on. Exceptions from the commit are ignored.
                val isPtt = currentScreen.name.startsWith("PTT", ignoreCase = true)
                try {
                    if (isPtt) {
                        // Each fragment receives its screen name and the shared weak launcher
                        // before it is added.
                        fragment.setCustomArgs(currentScreen.name, this@Navigators.fragmentCallbackRef)
                        val tx = activity.supportFragmentManager
                            .beginTransaction()
                            .setReorderingAllowed(true)
                            .addToBackStack(currentScreen.name)
                        tx.add(R.id.mainContentContainer, fragment, currentScreen.name)
                        tx.commit()
                    } else {
                        fragment.setCustomArgs(currentScreen.name, this@Navigators.fragmentCallbackRef)
                        val tx = activity.supportFragmentManager
                            .beginTransaction()
                            .setReorderingAllowed(true)
                            .addToBackStack(currentScreen.name)
                        tx.add(R.id.mainContentContainer, fragment, currentScreen.name)
                        tx.commit()
                    }
                    // Set right after commit, which is queued, so this can run before the
                    // transaction itself executes.
                    this@Navigators.currentScreen = currentScreen
                } catch (ise: Exception) {
                }
            }


        }
    }

    /**
     * Registered for OrgConfigUpdatedEvent while the org config is not yet valid. It only makes
     * the referenced logo view visible on the main thread. An unset logoRef or a collected view
     * throws, and the exception is dropped.
     */
    private inner class OnOrgConfigChange : Runnable {
        var logoRef: WeakReference<ImageView>? = null
        override fun run() {
            launchOnMain {
                try {
                    logoRef!!.get()!!.visibility = View.VISIBLE
                } catch (_: Exception) {
                }
            }
        }
    }

    companion object {
        /**
         * These screens sit behind the pattern lock. onBackStackChanged gates them, and
         * handleActivityResult pops them when the unlock is cancelled or the password is
         * forgotten.
         */
        private val protectedScreens = EnumSet.of(
            ScreenNames.RESPONDER,
            ScreenNames.INCIDENTS,
            ScreenNames.INCIDENTS_MAP,
            ScreenNames.MESSAGES,
            ScreenNames.MESSAGES_READER
        )
        /**
         * Screens reused from the back stack rather than rebuilt, unless their fragment asks to be
         * regenerated.
         */
        private val pttScreens = EnumSet.of(ScreenNames.PTT)

        /**
         * NEW_TASK lets any Context start the login screen, and CLEAR_TOP removes activities above
         * an existing login instance. Each extra string is added as a boolean extra set to true.
         */
        fun startLogin(context: Context, vararg extraFlags: String) {
            val intent = Intent(context, LoginActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            for (flag in extraFlags) {
                intent.putExtra(flag, true)
            }
            context.startActivity(intent)
        }

        fun startSplash(context: Context, vararg extraFlags: String) {
            // Without FLAG_ACTIVITY_NEW_TASK, the context passed here should be an Activity.
            val intent = Intent(context, SplashActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Each name becomes a boolean extra set to true, as in startLogin.
            for (flag in extraFlags) {
                intent.putExtra(flag, true)
            }
            context.startActivity(intent)
        }
    }
}
