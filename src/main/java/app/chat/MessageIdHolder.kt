package app.chat

/**
 * Holds the id of a message.
 */
class MessageIdHolder(
  private val messageId: String?,
)
