/*
 * Turns a swipe on a message into a reply by recording the message's uniqueID as the reply target
 * on the view model, then opening the message actions UI for that message.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.bottomsheets.MessageActionsBottomSheet.MessageOperationData

class SwipeToReplyHandler(
    private val fragment: ChatFragment
) : Function1<Message?, Unit> {

    override fun invoke(message: Message?) {
        message?.let {
            // Set before showMessageActions so the reply target is in place when the UI opens; a
            // null message does nothing.
            fragment.chatViewModel.replyMessageUId.value = it.uniqueID
            fragment.showMessageActions(
                MessageOperationData.create().copy(message = it)
            )
        }
    }
}
