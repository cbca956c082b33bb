package app.layout

import androidx.compose.foundation.gestures.Orientation
import i1.g_2

/**
 * Any orientation other than Vertical takes the second branch.
 */
fun g_2.leadingInset(orientation: Orientation): Int =
    if (orientation == Orientation.Vertical) n().k() else n().j()

fun g_2.trailingInset(orientation: Orientation): Int =
    if (orientation == Orientation.Vertical) b().f() else b().g()
