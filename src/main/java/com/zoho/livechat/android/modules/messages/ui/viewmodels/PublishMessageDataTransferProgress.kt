/*
 * Publishes a progress list by replacing the view model's state flow value; a list equal to the
 * current value is not re-emitted to collectors.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress

internal suspend fun publishMessageDataTransferProgress(
    model: ChatViewModel,
    list: List<MessageProgress>
) {
    model.messageDataTransferProgressMutableStateFlow.value = list
}
