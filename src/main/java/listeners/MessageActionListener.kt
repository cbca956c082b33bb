package listeners

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Long presses and menu clicks on a message, and jumps to the message that a reply refers to. */
interface MessageActionListener {
    fun onMessageLongClick(message: Message)
    fun onMessageMenuClick(message: Message, position: Int)
    fun scrollToReplyMessage(message: Message)
}
