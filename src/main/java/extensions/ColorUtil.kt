package extensions

import android.content.Context
import com.zoho.livechat.android.utils.ThemeUtils

/** Colours read from theme attributes. */
object ColorUtil {
    @JvmStatic
    fun getColorAttribute(context: Context?, attr: Int): Int = ThemeUtils.resolveColor(context, attr)
}
