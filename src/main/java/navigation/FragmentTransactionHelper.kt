package navigation

import androidx.fragment.app.FragmentActivity

/**
 * Fragment transactions run on an activity's fragment manager.
 */
class FragmentTransactionHelper private constructor(private val activity: FragmentActivity) {

    /**
     * Leaves the screen on top of the activity's back stack; does nothing once the activity state
     * is saved.
     */
    fun hideNavigation() {
        val fragmentManager = activity.supportFragmentManager
        if (!fragmentManager.isStateSaved) fragmentManager.popBackStack()
    }

    companion object {
        fun from(activity: FragmentActivity): FragmentTransactionHelper = FragmentTransactionHelper(activity)
    }
}
