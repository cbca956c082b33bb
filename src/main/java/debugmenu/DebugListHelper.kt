/*
 * Captures a DebugListFragment's activity and support fragment manager once at construction, which
 * throws if the fragment is not attached.
 */
package debugmenu

import androidx.fragment.app.FragmentManager
import com.calvelia.nfresponder.apis.debugstuff.DebugListFragment

class DebugListHelper(private val fragment: DebugListFragment) {
    private val activity = fragment.requireActivity()
    private val fragmentManager: FragmentManager = activity.supportFragmentManager

    companion object
}
