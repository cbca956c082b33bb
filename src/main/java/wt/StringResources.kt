package wt

import android.content.Context
import androidx.annotation.StringRes
import util2.StringResolver

/** The localized string as written, markup included, for callers that parse it as HTML themselves. */
fun getStringResourceWithoutEscape(context: Context, @StringRes resId: Int): String =
    StringResolver.resolve(context, resId)
