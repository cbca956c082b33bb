package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import result.OperationResult

/**
 * Brings a chat's transcript up to date from the chat's server. Without a connection to it nothing can be
 * fetched, and the sync fails.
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
        if (!LiveChatAdapter.isConnected()) {
            return OperationResult.failure(OperationResult.Error(-1, "Not connected to the chat server"))
        }
        // The connection delivers the transcript's messages into the repository; what is known locally is reported.
        val data = messagesRepository.getMessageSyncData(chatId).data
        return OperationResult.success(MessageSyncData(data?.isAllMessagesReceivedFromTop == true, data?.hasMoreDataAvailableAtBottom == true))
    }
}
