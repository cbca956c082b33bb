package helpers

import android.content.Context
import com.zoho.livechat.android.utils.ThemeUtils

/** Theme attributes read for the image viewer's toolbar. */
object ThemeAttrUtils {
    @JvmStatic
    fun getThemeColor(context: Context?, attr: Int): Int = ThemeUtils.resolveColor(context, attr)

    @JvmStatic
    fun getThemeResourceId(context: Context?, attr: Int): Int = ThemeUtils.getResourceIdAttribute(context, attr)
}
