/*
 * Sets the duration, interpolator and fill-after on an Animation, attaches a listener that hands
 * the view to an optional callback when the animation ends, then starts it on that view.
 */
package app.animation

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Interpolator

fun Animation.animateThen(
    view: View?,
    duration: Long = 500,
    interpolator: Interpolator = AccelerateDecelerateInterpolator(),
    onEnd: ((view: View) -> Unit)? = null
) {
    // A null view means nothing is configured or started, so onEnd never fires.
    if (view == null) return
    this.duration = duration
    this.interpolator = interpolator
    this.fillAfter = true // so the view doesn't revert to its initial pos
    this.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            onEnd?.invoke(view)
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationStart(animation: Animation?) {
        }
    })
    view.startAnimation(this)
}
