package i1

/**
 * The insets around a layout, in pixels: [leading] gives the leading edges (top and start) and [trailing] the
 * trailing edges (bottom and end). app.layout picks the vertical or horizontal one by orientation.
 */
class LayoutInsetsPair(
    private val leading: Leading,
    private val trailing: Trailing
) {
    fun leading(): Leading = leading

    fun trailing(): Trailing = trailing

    class Leading(private val top: Int, private val start: Int) {
        fun top(): Int = top

        fun start(): Int = start
    }

    class Trailing(private val bottom: Int, private val end: Int) {
        fun bottom(): Int = bottom

        fun end(): Int = end
    }
}
