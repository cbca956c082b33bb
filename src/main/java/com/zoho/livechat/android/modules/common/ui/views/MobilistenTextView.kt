package com.zoho.livechat.android.modules.common.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import prefs.AppPrefs

/** The live chat's text view: it uses the chat's regular typeface unless told otherwise. */
open class MobilistenTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        if (typeface == null || typeface == android.graphics.Typeface.DEFAULT) typeface = AppPrefs.getRegularTypeface()
    }
}
