/*
 * Picks the inset along a scroll orientation: the top or bottom inset when vertical, otherwise the
 * start or end inset.
 */
package app.layout

import androidx.compose.foundation.gestures.Orientation
import i1.LayoutInsetsPair

fun LayoutInsetsPair.leadingInset(orientation: Orientation): Int =
    if (orientation == Orientation.Vertical) leading().top() else leading().start()

fun LayoutInsetsPair.trailingInset(orientation: Orientation): Int =
    if (orientation == Orientation.Vertical) trailing().bottom() else trailing().end()
