/*
 * A clickable text span that opens its URL through LiveChatUtil.openUrl when tapped.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil

private class UrlClickSpan(private val url: String) : ClickableSpan() {

    override fun onClick(widget: View) {
        LiveChatUtil.openUrl(url)
    }

    /**
     * Draws the link black and underlined, replacing the link color that super.updateDrawState
     * applies.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.run {
            color = Color.BLACK
            isUnderlineText = true
        }
    }
}
