package extensions

import android.content.Context
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.ThemeUtils

/** Not null and, for a text, not empty. */
fun Any?.isValid(): Boolean = FileUtils.isValid(this)

/** The colour of theme attribute [attr]. */
fun Context?.getThemeColor(attr: Int): Int = ThemeUtils.resolveColor(this, attr)

/** A message has a unique id once the server or the device gave it a non-blank one. */
fun hasUniqueId(uniqueId: String?): Boolean = !uniqueId.isNullOrBlank()

/** A chat can no longer be written to once it is missing, missed (3) or ended (4). */
fun isChatUnavailable(chat: SalesIQChat?): Boolean = chat == null || chat.status == 3 || chat.status == 4

/** The view exists and is attached to a window. */
fun View?.isViewAvailable(): Boolean = this != null && isAttachedToWindow

fun setToolbarSubtitle(toolbar: Toolbar, subtitleRes: Int) {
    toolbar.setSubtitle(subtitleRes)
}

/** [value] as a number, or 0 when it is not one. */
fun toLongSafely(value: Any?): Long = FileUtils.toLongOrZero(value)

fun toIntSafely(value: Any?): Int = FileUtils.toIntOrZero(value)
