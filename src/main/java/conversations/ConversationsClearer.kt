package conversations

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository

/** Forgets every conversation of the visitor. */
class ConversationsClearer(private val conversationsRepository: ConversationsRepository) {
    suspend fun clear() = conversationsRepository.clearConversations()

}
