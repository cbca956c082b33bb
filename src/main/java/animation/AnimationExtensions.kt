package animation

import android.view.View
import android.view.animation.Animation

/**
 * Plays this animation on [view], then calls [then] with it. An animation without a duration gets the
 * platform's short animation time. Nothing happens without a view.
 */
fun Animation.animateThen(view: View?, then: (View) -> Unit) {
    view ?: return
    if (duration == 0L) {
        duration = view.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    }
    setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            then(view)
        }
    })
    view.startAnimation(this)
}
