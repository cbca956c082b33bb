package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.localization.LocalizedStrings

/**
 * Base for the status screens. It passes Interaction callbacks down to child fragments and drives
 * an optional busy indicator.
 */
open class MusSubFragment : Fragment() {

    // ------------------------------------------------------------------------
    // Main data
    // ------------------------------------------------------------------------

    /** Fragment's name.  */
    var name: String = javaClass.simpleName

    /** Callbacks towards the parent; copied into attached child fragments.  */
    val interaction: Interaction = Interaction()

    /** Set to *true* when the fragment is ready for UI activities.
     */
    private var fragmentTimingOkay = false
    /**
     * Set by the owner. While it is null, busy() has no effect.
     */
    var indicator: BusyIndicator? = null

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    fun str(id: Int, vararg arguments: Any): String {
        return LocalizedStrings.lookupString(resources, id, *arguments).orEmpty()
    }

    // ------------------------------------------------------------------------
    // Fragment methods
    // ------------------------------------------------------------------------

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        val f = childFragment as? MusSubFragment
        // The child receives the parent's callback references at attach time. A callback
        // reassigned on the parent later does not reach an already attached child.
        f?.interaction?.duplicate(interaction)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Fragment transactions committed after onSaveInstanceState throw in AndroidX. The flag
        // stays false until the view is created or restored again.
        fragmentTimingOkay = false
        super.onSaveInstanceState(outState)
    }

    /** Called when the view was created. From now on the fragment is ready for UI activities.  */
    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentTimingOkay = true
    }

    /** Called when the view is back */
    @CallSuper
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        fragmentTimingOkay = true
    }

    /**
     * Starts or stops the busy indicator on the main thread, if the fragment is visible.
     *
     * @param busy whether the indicator should spin
     */
    protected fun busy(busy: Boolean) {
        JobManager.runMain {
            // Visibility is checked when the posted job runs, not when busy() is called.
            if (isVisible) {
                indicator?.spin(busy)
            }
        }
    }

    open class Interaction {
        /**
         * No-op defaults keep calls harmless until duplicate copies the parent's callbacks.
         */
        var setOverlayFragment: ((f: Fragment, tag: String, saveState: Boolean) -> Unit) = { _,_,_ -> }
        var dismissOverlayFragment: (() -> Unit) = {}

        internal fun duplicate(interaction: Interaction) {
            setOverlayFragment = interaction.setOverlayFragment
            dismissOverlayFragment = interaction.dismissOverlayFragment
        }

    }

    interface BusyIndicator {
        fun spin(spin: Boolean)
    }

}
