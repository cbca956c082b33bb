/*
 * Passes the given message straight to the callback; nothing in the body suspends.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.Message

internal suspend fun deliverLastOperatorMessage(
    callback: (Message?) -> Unit,
    message: Message
) {
    callback(message)
}
