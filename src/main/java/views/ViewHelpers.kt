package views

import android.view.View
import android.view.ViewGroup

/** VISIBLE for true, GONE for false. */
fun Boolean.toVisibility(): Int = if (this) View.VISIBLE else View.GONE

@JvmName("toVisibilityValue")
fun toVisibility(visible: Boolean): Int = visible.toVisibility()

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/** The direct children of this group, in drawing order. */
fun ViewGroup.childViews(): List<View> = (0 until childCount).map { getChildAt(it) }

@JvmName("childViewsValue")
fun childViews(group: ViewGroup): List<View> = group.childViews()

object ViewGroups {
    @JvmStatic
    fun children(group: ViewGroup): List<View> = group.childViews()
}
