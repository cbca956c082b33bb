/*
 * Returns Message.MessageResult.from(text) for the connected banner and does nothing else to the
 * text.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.modules.messages.domain.entities.Message

internal suspend fun ChatFragment.connectedBannerMessage(
    text: String
) = Message.MessageResult.from(
    text
)
