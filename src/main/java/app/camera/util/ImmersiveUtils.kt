/*
 * Extension helpers for full-screen camera UI. They pad a view away from display cutouts, show a
 * dialog without bringing back the system bars, and simulate a brief visual press on an image
 * button.
 */
package app.camera.util

import android.view.DisplayCutout
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog

/**
 * Applies the cutout padding at once if the view already has insets, then again on each later
 * inset dispatch. rootWindowInsets is null before the view is attached, and in that case only the
 * listener acts.
 */
fun View.applyDisplayCutoutPadding() {
    this.rootWindowInsets?.displayCutout?.also { applyCutoutPadding(this, it) }

    setOnApplyWindowInsetsListener { _, insets ->
        insets.displayCutout?.also {
            applyCutoutPadding(this, it)
        }
        insets
    }
}

private fun applyCutoutPadding(view: View, cutout: DisplayCutout) {
    view.setPadding(
        cutout.safeInsetLeft,
        cutout.safeInsetTop,
        cutout.safeInsetRight,
        cutout.safeInsetBottom
    )
}

// The window is made non-focusable while showing so the system bars stay hidden.
fun AlertDialog.enterFullscreen() {
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )
    val flags = (View.SYSTEM_UI_FLAG_LOW_PROFILE
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    window?.decorView?.systemUiVisibility = flags
    show()
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}

private fun ImageButton.releaseButton() {
    invalidate()
    isPressed = false
}

/**
 * Runs the click listener first, then shows the pressed state for delay milliseconds (50 by
 * default) until a posted release clears it.
 */
fun ImageButton.pressButton(delay: Long = 50) {
    performClick()
    isPressed = true
    invalidate()
    postDelayed({ releaseButton() }, delay)
}
