package backstack

import androidx.fragment.app.FragmentManager

/**
 * Reads and trims a FragmentManager's back stack by entry.
 */
object FragmentStack {

    /**
     * The back stack entries, the most recent (top) first.
     */
    fun entries(fragmentManager: FragmentManager): List<FragmentManager.BackStackEntry> =
        (fragmentManager.backStackEntryCount - 1 downTo 0).map { fragmentManager.getBackStackEntryAt(it) }

    /**
     * Pops the stack down to and including the deepest entry that matches, so no matching entry
     * stays on it (nor anything that was pushed above one). Does nothing when none matches.
     */
    fun popMatching(fragmentManager: FragmentManager, predicate: (FragmentManager.BackStackEntry) -> Boolean) {
        val deepest = entries(fragmentManager).lastOrNull(predicate) ?: return
        fragmentManager.popBackStack(deepest.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}
