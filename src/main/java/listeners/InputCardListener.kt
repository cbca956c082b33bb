package listeners

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Receives what the visitor answers in the chat's input cards and input field. */
interface InputCardListener {
    fun sendMessageWithType(message: String, type: Message.Type?, value: Any?, meta: String?)
    fun sendTextMessage(messageText: String, isEdit: Boolean)
    fun sendFormMessage()
}
