package visibility

/**
 * View visibility from a flag (see views.toVisibility).
 */
object VisibilityHelper {
    /** View.VISIBLE when [visible], otherwise View.GONE. */
    @JvmStatic
    fun toVisibility(visible: Boolean): Int = views.toVisibility(visible)
}
