/*
 * Stacks exactly two children vertically at x = 0. The width is the larger of the second child's
 * measured width and the first child's max intrinsic width, capped at maxWidth. The first child is
 * then measured at exactly that width.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import kotlin.math.max

internal object TwoItemColumnPolicy : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // This throws if there are fewer than two children.
        val first = measurables[0]
        // minWidth is dropped so the second child can report a width narrower than the parent's
        // minimum.
        val second = measurables[1].measure(constraints.copy(minWidth = 0))

        // For example, a second child of 120, an intrinsic first width of 200 and a maxWidth of
        // 180 give 180.
        val width = max(second.width, first.maxIntrinsicWidth(constraints.maxHeight))
            .coerceAtMost(constraints.maxWidth)

        val firstPlaceable  = first.measure(Constraints.fixedWidth(width))

        return layout(
            width = width,
            height = firstPlaceable.height + second.height
        ) {
            placeChildren(firstPlaceable , second)
        }
    }

    private fun Placeable.PlacementScope.placeChildren(
        first: Placeable,
        second: Placeable,
    ) {
        first.place(x = 0, y = 0)
        // The second child sits just below the first and stays left-aligned when it is narrower
        // than the width.
        second.place(x = 0, y = first.height)
    }
}
