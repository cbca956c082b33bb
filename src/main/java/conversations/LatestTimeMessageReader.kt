package conversations

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository

/** Reads the time of a chat's newest message. */
class LatestTimeMessageReader(private val conversationsRepository: ConversationsRepository) {
    suspend fun read(chatId: String?) = conversationsRepository.getLatestMessageTime(chatId)

}
