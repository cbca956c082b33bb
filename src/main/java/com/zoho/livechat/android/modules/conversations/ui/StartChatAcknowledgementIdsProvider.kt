/*
 * Each invocation returns a new, empty, unshared mutable list of strings.
 */
package com.zoho.livechat.android.modules.conversations.ui

internal object StartChatAcknowledgementIdsProvider : () -> MutableList<String> {
    override fun invoke(): MutableList<String> = mutableListOf<String>()
}
