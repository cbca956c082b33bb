package startchat

/** The result of starting a chat, handed to the start-chat callback. */
typealias StartChatResult<T> = conversations.entities.Result2<T>
