/*
 * Shorthands that set a View to GONE, which takes no layout space, or to VISIBLE.
 */
package view

import android.view.View

fun View.hide() {
    this.visibility = View.GONE
}

fun View.show() {
    this.visibility = View.VISIBLE
}
