/*
 * Returns the anonymous visitor id from LiveChatUtil each time it is invoked as a function.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.utils.LiveChatUtil

internal class VisitorWmsIdProvider : () -> String {
    override fun invoke(): String {
        return LiveChatUtil.getAnnonID()
    }
}
