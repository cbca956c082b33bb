package i1

/**
 * The insets around a layout, in pixels: [n] gives the leading edges (top and start) and [b] the
 * trailing edges (bottom and end). app.layout picks the vertical or horizontal one by orientation.
 */
class g_2(
    private val leading: Leading,
    private val trailing: Trailing
) {
    fun n(): Leading = leading

    fun b(): Trailing = trailing

    class Leading(private val top: Int, private val start: Int) {
        fun k(): Int = top

        fun j(): Int = start
    }

    class Trailing(private val bottom: Int, private val end: Int) {
        fun f(): Int = bottom

        fun g(): Int = end
    }
}
