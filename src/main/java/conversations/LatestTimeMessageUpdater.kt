package conversations

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository

/** Records the time of a chat's newest message. */
class LatestTimeMessageUpdater(private val conversationsRepository: ConversationsRepository) {
    suspend fun update(chatId: String?, time: Long) = conversationsRepository.updateLatestMessageTime(chatId, time)

}
