/*
 * Opens the feedback dialog for a message's rating attachment. It does nothing when the message
 * has no rating or the view model reports that feedback has expired.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil

internal suspend fun ChatFragment.showRatingFeedback(message: Message) {
    if (message.attachment?.rating == null) {
        return
    }
    if (!getChatViewModel().isFeedbackExpired()) {
        LiveChatUtil.showFeedbackDialog(view?.context, getChat(), message.attachment!!.rating!!)
    }
}
