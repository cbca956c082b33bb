/*
 * Clickable text span that opens its URL through LiveChatUtil and draws underlined link text in a
 * colour chosen from the fragment's theme.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import extensions.FileUtils

class ThemedLinkSpan(
    private val url: String,
    private val fragment: ChatFragment
) : ClickableSpan() {
    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(paint: TextPaint) {
        // Applied before the overrides below so that the theme colour and the underline replace
        // the ClickableSpan defaults.
        super.updateDrawState(paint)
        // A dark theme gets the colour from ThemeUtils.getThemeColor, and any other theme gets
        // Color.BLACK. The underline is set in both cases.
        if (FileUtils.isDarkTheme(fragment.context)) {
            paint.color = ThemeUtils.getThemeColor(fragment.context)
        } else {
            paint.color = Color.BLACK
        }
        paint.isUnderlineText = true
    }
}
