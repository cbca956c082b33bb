/*
 * Clickable link span that opens its URL when tapped and draws underlined in the fragment's theme
 * color.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils

class ContextLinkSpan(private val url: String, private val fragment: ChatFragment) : ClickableSpan() {
    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        val context = fragment.context
        // Falls back to black when the fragment has no context, for example when it is not
        // attached, so drawing still works.
        if (context != null) {
            ds.color = ThemeUtils.getThemeColor(context)
        } else {
            ds.color = Color.BLACK
        }
        ds.isUnderlineText = true
    }
}
