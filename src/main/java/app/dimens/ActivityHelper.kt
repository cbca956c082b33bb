package app.dimens

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.view.WindowCompat
import java.util.WeakHashMap

/**
 * Window and keyboard helpers for screens hosted in an activity. Screens with text input switch the
 * window to resize for the soft keyboard while they are shown ([acquire]) and give the previous
 * mode back when they go ([release]).
 */
object ActivityHelper {

    val instance: ActivityHelper get() = this
    val helper: ActivityHelper get() = this

    /** Soft input modes saved by [acquire], per activity, for [release]. */
    private val savedSoftInputModes = WeakHashMap<Activity, Int>()

    fun hideKeyboard(activity: Activity?) {
        val window = activity?.window ?: return
        val view = activity.currentFocus ?: window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Makes the window resize for the soft keyboard, saving the mode it had. */
    fun acquire(activity: Activity?) {
        val window = activity?.window ?: return
        synchronized(savedSoftInputModes) {
            if (!savedSoftInputModes.containsKey(activity)) {
                savedSoftInputModes[activity] = window.attributes.softInputMode
            }
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /** Gives the window back the soft input mode saved by [acquire]. */
    fun release(activity: Activity?) {
        val window = activity?.window ?: return
        val mode = synchronized(savedSoftInputModes) { savedSoftInputModes.remove(activity) } ?: return
        window.setSoftInputMode(mode)
    }

    fun lock(activity: Activity?) = acquire(activity)
    fun unlock(activity: Activity?) = release(activity)
    fun attach(activity: Activity?) = acquire(activity)
    fun detach(activity: Activity?) = release(activity)

    /** Makes the window resize for the soft keyboard. */
    fun configureWindow(activity: Activity?) {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun configure(activity: Activity?) = configureWindow(activity)
    fun adjust(activity: Activity?) = configureWindow(activity)
    fun setup(activity: Activity?) = configureWindow(activity)
    fun prepare(activity: Activity?) = configureWindow(activity)
    fun onFragmentResumed(activity: Activity?) = configureWindow(activity)

    /** Dark status bar icons, for screens with a light top bar. */
    fun setStatusTextColor(activity: Activity?) {
        val window = activity?.window ?: return
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
    }

    /** Closes the soft keyboard of a screen that is leaving; the activity stays. */
    fun close(activity: Activity?) = hideKeyboard(activity)

    /**
     * Sets the host's result for a screen that has done its work and closes its soft keyboard; the activity stays
     * (the screen pops itself).
     */
    fun finishWithResult(activity: Activity?) {
        activity ?: return
        activity.setResult(Activity.RESULT_OK)
        hideKeyboard(activity)
    }
}
