package app.chat

import com.pelberen.sdk.models.chat.ChatConversationMessageState

/**
 * The delivery state of one chat message changed. The SDK manager hands it on to its listener's
 * onChatMessageState.
 */
class ChatMessageStateHolder(
  val messageId: String?,
  val state: ChatConversationMessageState?,
)
