package com.pelberen.sdk.models.chat

/**
 * Common base of the chat message models.
 */
open class BaseChatMessage
