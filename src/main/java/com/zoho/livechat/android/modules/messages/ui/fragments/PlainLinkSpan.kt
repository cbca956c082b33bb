/*
 * Clickable text span that opens its URL through LiveChatUtil and always draws as black,
 * underlined text, whatever the theme.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil

class PlainLinkSpan(private val url: String) : ClickableSpan() {
    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(paint: TextPaint) {
        // The ClickableSpan default styling is applied first, so the colour and underline set
        // below override it.
        super.updateDrawState(paint)
        paint.color = Color.BLACK
        paint.isUnderlineText = true
    }
}
