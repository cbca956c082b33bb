package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.Message

internal suspend fun chatViewModelGetLastOperatorMessage1_1_1(
    callback: (Message?) -> Unit,
    message: Message
) {
    // Always hands over a non-null message, though the callback accepts null.
    callback(message)
}
