package com.zoho.livechat.android.modules.messages.domain.entities

import formatters.TextFormatter

/** The one-line preview of a message shown above the input while replying to or editing it. */
object MessageTextUtils {
    /** The message's text with its markup applied, or the name of its file; [textSize] is the preview's size. */
    @JvmStatic
    fun format(message: Message, textSize: Float): CharSequence {
        val text = message.content ?: message.attachment?.fileName ?: message.attachment?.displayName ?: ""
        return TextFormatter.getInstance().formatAsSpannable(text.replace('\n', ' '))
    }
}
