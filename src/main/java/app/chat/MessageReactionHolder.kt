package app.chat

import com.pelberen.sdk.models.chat.MessageReaction

/**
 * Holds a message reaction.
 */
class MessageReactionHolder(
  val messageReaction: MessageReaction?
)
