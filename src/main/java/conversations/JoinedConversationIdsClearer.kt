package conversations

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository

/** Forgets which conversations this device joined. */
class JoinedConversationIdsClearer(private val conversationsRepository: ConversationsRepository) {
    suspend fun clear() = conversationsRepository.clearJoinedConversationIds()

}
