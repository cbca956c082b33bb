/*
 * Clickable link span that opens its URL when tapped and draws underlined in a color taken from
 * the theme of the fragment's activity.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils

internal class ReceiverLinkSpan(private val url: String, private val fragment: ChatFragment) : ClickableSpan() {
    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // The color comes from the hosting activity, not from the fragment's context.
        ds.color = ThemeUtils.getThemeColor(fragment.activity)
        ds.isUnderlineText = true
    }
}
