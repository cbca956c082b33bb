/*
 * Height animations for expandable views and a rotation for their indicator arrow. Collapse
 * shrinks the view's layout height to zero and then sets GONE. Expand measures the full height,
 * grows from zero and ends at WRAP_CONTENT. Both set the duration from the height in dp, so taller
 * views animate longer.
 */
package app.view

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Animates [view] from its current measured height down to zero, then hides it.
 */
fun collapse(view: View) {
    val initialHeight = view.measuredHeight

    val anim = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // The final frame hides the view, so it no longer takes up space.
            if (interpolatedTime == 1f) {
                view.visibility = View.GONE
            } else {
                view.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                view.requestLayout()
            }
        }
    }
    // One millisecond per dp of height. For example, 300px at density 2 gives 150 ms.
    anim.duration = (initialHeight / view.context.resources.displayMetrics.density).toLong()
    view.startAnimation(anim)
}

/**
 * Animates [view] from zero to its wrap-content target height.
 */
fun expand(view: View) {
    view.startAnimation(createExpandAnimation(view))
}

/** Private helper shared by [expand]. */
private fun createExpandAnimation(view: View): Animation {
    // Measures with the parent's exact width and no height limit to get the full natural height.
    // This requires the parent to be a View.
    view.measure(
        View.MeasureSpec.makeMeasureSpec((view.parent as View).width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    val actualHeight = view.measuredHeight
    // The height is zeroed before the view becomes VISIBLE, so the full-size content never shows
    // for a frame.
    view.layoutParams.height = 0
    view.visibility = View.VISIBLE

    val anim = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            view.layoutParams.height =
                if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT
                else (actualHeight * interpolatedTime).toInt()
            view.requestLayout()
        }
    }
    anim.duration = (actualHeight / view.context.resources.displayMetrics.density).toLong()
    view.startAnimation(anim)
    return anim
}

/**
 * Rotates [view] 180° when [isExpanded] is `true`, back to 0° when `false`.
 *
 * Returns [isExpanded].
 */
fun rotateArrow(view: View, isExpanded: Boolean): Boolean {
    // Both branches animate over 200 ms from the current angle, so calling again mid-animation
    // just retargets it.
    return if (isExpanded) {
        view.animate().setDuration(200).rotation(180f)
        true
    } else {
        view.animate().setDuration(200).rotation(0f)
        false
    }
}
