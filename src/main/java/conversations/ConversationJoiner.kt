package conversations

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository

/** Joins this device to a conversation. */
class ConversationJoiner(private val conversationsRepository: ConversationsRepository) {
    suspend fun join(chatId: String?, conversationId: String?) = conversationsRepository.joinConversation(chatId, conversationId)

}
