package listeners

/** Told when a chat changed, and when the messages held back can be sent. */
interface ChatEventListener {
    fun handleChatUpdate(chatId: String)
    fun sendPendingMessages()
}
