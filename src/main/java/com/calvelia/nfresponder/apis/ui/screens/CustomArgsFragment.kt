/*
 * A base Fragment that tracks its own lifecycle in two flags, reports user interactions to a
 * FragmentLauncher held by weak reference, and infers soft keyboard visibility from layout passes.
 * Callers give it a name and an optional listener through setCustomArgs, and that name is then
 * used as its back stack entry name. When no listener was given, onAttach and
 * callInteractionListener fall back to the host context or activity if it implements
 * FragmentLauncher. navigateToScreen packs a screen name and its arguments into a Bundle and sends
 * them through the same interaction path. Subclasses override the open hooks, which default to
 * doing nothing or returning false, except onBackPressed, which returns true.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.calvelia.nfresponder.apis.ui.arguments.ScreenArguments
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import app.dimens.DpConverter
import java.lang.ref.WeakReference
import kotlin.math.max
import util2.StringResolver

@Suppress("unused")
abstract class CustomArgsFragment() : Fragment() {
    /**
     * The back stack entry name that finishFragment and isPresentInBackStack look up; it stays
     * empty until setCustomArgs runs.
     */
    var name: String = ""
        protected set
    open val shouldRegenerate: Boolean = false
    /**
     * Held weakly so this fragment does not keep the launcher alive; it may be null, or hold a
     * reference that has since been cleared.
     */
    @JvmField protected var interactionListenerRef: WeakReference<FragmentLauncher>? = null
    private var isActive = false
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Becomes true in onSaveInstanceState or onStop and false again in onStart or onResume;
     * activityIsActive reads it.
     */
    private var instanceStateSaved = false


    enum class EventKinds { PUSH }

    open fun willReceiveEvent(eventKind: EventKinds, extraData: Any? = null): Boolean = false

    /**
     * Returns this so it can be chained after construction. Calling it before attach keeps the
     * given listener, because onAttach only fills an empty reference.
     */
    fun setCustomArgs(
        name: String,
        interactionListener: WeakReference<FragmentLauncher>?,
    ): CustomArgsFragment {
        this.name = name
        this.interactionListenerRef = interactionListener
        return this
    }

    protected fun isActive(): Boolean {
        return isActive
    }

    open fun onKeyboardChange(isUp: Boolean) {}

    override fun onPause() {
        super.onPause()
        isActive = false
    }

    override fun onResume() {
        super.onResume()
        instanceStateSaved = false
        isActive = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        instanceStateSaved = true
    }

    override fun onStart() {
        super.onStart()
        instanceStateSaved = false
    }

    override fun onStop() {
        super.onStop()
        instanceStateSaved = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener already set through setCustomArgs takes precedence over the context.
        if (interactionListenerRef == null && context is FragmentLauncher) {
            interactionListenerRef = WeakReference(context)
        }
    }

    open fun back(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener calls onKeyboardChange, which subclasses override, each time the inferred
        // keyboard state flips.
        globalLayoutListener = KeyboardLayoutListener(view, ::onKeyboardChange)
        val observer = view.viewTreeObserver
        observer?.addOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onDestroyView() {
        val listener = globalLayoutListener
        if (listener != null) {
            // The listener is removed before super.onDestroyView, while view still returns the
            // view it was added to.
            view?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }
        super.onDestroyView()
    }


    @JvmOverloads
    protected fun callInteractionListener(
        type: String,
        arguments: Bundle? = Bundle(),
    ): Boolean {
        // Fall back to the hosting activity when no listener has been set
        if (interactionListenerRef?.get() == null) {
            // If the activity is not a FragmentLauncher, the reference stays as it was and the
            // method returns false.
            activity?.let { if (activity is FragmentLauncher) interactionListenerRef = WeakReference(activity as FragmentLauncher) }
        }
        // The result is true only when a live listener was found and the let block produced a
        // non-null value; null arguments are replaced by an empty Bundle.
        return interactionListenerRef?.get()?.let { listener ->
            listener.onFragmentInteraction(this, type, arguments ?: Bundle())
        } != null
    }


    protected fun navigateToScreen(screenName: ScreenNames, arguments: ScreenArguments? = null) {
        val bundle = Bundle()
        // The key is the fully qualified class name of ScreenNames and the value is the enum
        // constant name; the bundle under ARGUMENTS_KEY is null when no arguments are given.
        bundle.putString(ScreenNames::class.java.name, screenName.name)
        bundle.putBundle(ARGUMENTS_KEY, arguments?.saveArgsInto(Bundle()))
        callInteractionListener(NAVIGATE_TO_SCREEN_NAME, bundle)
    }

    protected fun finishFragment() {
        // Pops every entry above the one named name, and that entry too, so it only works if the
        // transaction was added under this name.
        fragmentManager?.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }


    protected fun isPresentInBackStack(): Boolean {
        val fragmentManager = fragmentManager ?: return false
        val backStack = ArrayList<String>()
        for (i in 0..<fragmentManager.backStackEntryCount) {
            val backStackEntry = fragmentManager.getBackStackEntryAt(i)
            backStackEntry.name?.let { backStack.add(it) }
        }
        return backStack.contains(name)
    }

    protected fun isOnTop(): Boolean {
        val fragmentManager = fragmentManager ?: return false
        val backStackEntryCount = fragmentManager.backStackEntryCount
        if (backStackEntryCount == 0) return false
        // The top entry's name is compared with the fragment tag, not with name.
        return fragmentManager
            .getBackStackEntryAt((backStackEntryCount - 1).coerceAtLeast(0))
            .name == tag
    }

    open fun onBackPressed(): Boolean = true

    open fun reApplyArguments(bundle: Bundle?) {}

    protected fun getInteractionListenerRef(): WeakReference<FragmentLauncher>? {
        return interactionListenerRef
    }

    protected fun setInteractionListenerRef(interactionListenerRef: WeakReference<FragmentLauncher>?) {
        this.interactionListenerRef = interactionListenerRef
    }

    protected fun activityIsActive(): Boolean {
        val activity = activity
        // Also returns false once instance state has been saved, even while the activity is still
        // alive.
        return activity != null && !activity.isDestroyed && !activity.isFinishing && !instanceStateSaved
    }

    // Reports keyboard visibility by comparing the view's height with the largest height seen so far
    private class KeyboardLayoutListener(
        private val view: View,
        private val keyboardCallback: (Boolean) -> Unit,
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * A height drop of more than 100dp, converted to pixels, counts as the keyboard being up.
         */
        private val thresholdPx = DpConverter.dpToPx(view.context, 100)
        private var maxHeight: Int? = null
        private var lastKeyboardUp: Boolean? = null

        override fun onGlobalLayout() {
            // Zero-height passes before measurement are skipped, so they neither lower the
            // baseline nor trigger a callback.
            if (view.height == 0) return
            // The tallest height seen so far is taken as the keyboard-down height. For example,
            // with a 300px threshold and a max of 2000, a height of 1200 gives a difference of
            // 800, which means up; a height of 2000 again gives 0, which means down.
            maxHeight = max(maxHeight ?: 0, view.height)
            val keyboardUp = (maxHeight!! - view.height) > thresholdPx

            // The callback fires only on a change. Because lastKeyboardUp starts null, the first
            // measured pass always reports, normally false.
            if (keyboardUp != lastKeyboardUp) {
                lastKeyboardUp = keyboardUp
                keyboardCallback(keyboardUp)
            }
        }
    }

    open fun isBackPressedSupport(): Boolean = false

    fun hideActionBar(): Unit? {
        // The cast throws if there is no activity or if it is not an AppCompatActivity; the method
        // returns null when there is no support action bar.
        val activity = activity as AppCompatActivity
        return activity.supportActionBar?.hide()
    }

    fun str(@StringRes stringId: Int, vararg arguments: Any?): String {
        return StringResolver.resolve(this, stringId, *arguments)
    }


    fun isInHierarchy(): Boolean {
        val view = view ?: return false
        // The view must both have a parent and be attached to a window.
        return view.parent != null && view.isAttachedToWindow
    }

    companion object {
        const val ARGUMENTS_KEY = "arguments"
        const val NAVIGATE_TO_SCREEN_NAME = "NavigateToScreenName"
        const val NAVIGATE_TO_ABOUT_SCREEN = "NavigateToAboutScreen"
        const val SELECT_DASH_ITEM = "SelectDashItem"
    }
}
