/*
 * Returns Message.MessageResult.from(text) as the banner fallback, doing exactly what
 * connectedBannerMessage does.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.modules.messages.domain.entities.Message

internal suspend fun ChatFragment.connectedBannerMessageFallback(
    text: String
) = Message.MessageResult.from(
    text
)
