package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * FlowCollector for [ChatViewModel.loadMessages]. On each emission it resets the
 * reply/edit action state when the referenced message was deleted, updates
 * [ChatViewModel.messagesMutableStateFlow], and flags that messages were received
 * after the initial transcript call.
 */
internal class LoadMessagesCollector(
    private val scope: CoroutineScope,
    private val model: ChatViewModel,
) : FlowCollector<List<Message>> {

    override suspend fun emit(value: List<Message>) {
        // The deleted-message check runs in its own coroutine, so emit does not wait for it and
        // the state flow may update before any reset.
        scope.launch {
            val reply = value.firstOrNull {
                it.uniqueID == model.replyMessageUId.value ||
                    it.uniqueID == model.currentEditMessage.value?.uniqueID
            }
            // Also false when no message matches either id.
            if (reply?.isDeleted == true) {
                model.resetMessageActionState()
            }
        }
        model.messagesMutableStateFlow.value = value
        // Set once, and only for emissions after the initial transcript call completes.
        if (model.isInitialTranscriptCallCompleted && !model.isMessagesReceivedAfterFirstApi) {
            model.isMessagesReceivedAfterFirstApi = true
        }
    }
}
