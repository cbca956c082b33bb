package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import result.OperationResult

/**
 * Brings a chat's transcript up to date from the chat's server.
 */
class SyncMessagesTranscriptUseCase(private val messagesRepository: MessagesRepository) {

    enum class MessageSyncType { Top, Bottom, Reconnection, ScrollToMessage }

    suspend fun sync(
        encryptedConversationId: String?,
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String?,
        messageId: String?,
        fromTime: Long?,
        toTime: Long?,
        forceRefresh: Boolean,
        syncType: MessageSyncType,
    ): OperationResult<MessageSyncData> {
        // The chat's server holds the transcript; what it has that this device lacks is stored, and the extent reported.
        return messagesRepository.syncTranscript(acknowledgementKey ?: encryptedConversationId, chatId)
    }
}
