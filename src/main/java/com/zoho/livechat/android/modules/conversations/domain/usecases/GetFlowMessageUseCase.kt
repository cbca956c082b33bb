package com.zoho.livechat.android.modules.conversations.domain.usecases

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import result.OperationResult

/** The status texts the app configured for the stages of a chat, such as the one shown while it waits. */
class GetFlowMessageUseCase(private val conversationsRepository: ConversationsRepository) {

    enum class Type(val key: String) {
        WaitingMessage("waiting_message"),
        MissedMessage("missed_message"),
        QueueMessage("queue_message"),
    }

    fun getStatus(chatId: String, type: Type): OperationResult<String> =
        conversationsRepository.getFlowMessage(chatId, type.key)
            ?.let { OperationResult.success(it) }
            ?: OperationResult.failure(OperationResult.Error(-1, "No ${type.key} for $chatId"))
}
