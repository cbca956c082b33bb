package extensions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Drawables tinted with a colour. */
object DrawableUtil {
    @JvmStatic
    fun getTintedDrawable(context: Context?, drawableRes: Int, color: Int): Drawable? {
        val drawable = context?.let { ContextCompat.getDrawable(it, drawableRes) } ?: return null
        return DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }
    }
}
