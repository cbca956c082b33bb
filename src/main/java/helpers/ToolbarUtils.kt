package helpers

import androidx.appcompat.widget.Toolbar

/** Toolbar helpers. */
object ToolbarUtils {
    /** Sets [subtitle], hiding the subtitle line when it is empty. */
    @JvmStatic
    fun setSubtitle(toolbar: Toolbar?, subtitle: CharSequence?) {
        toolbar?.subtitle = subtitle?.takeIf { it.isNotBlank() }
    }
}
