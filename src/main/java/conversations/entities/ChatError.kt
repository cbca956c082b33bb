package conversations.entities

/** Why a chat operation failed: a code and a message shown to the app. */
sealed class ChatError(val code: Int, val message: String?) {
    object NOT_FOUND : ChatError(404, "Chat not found")
    object ChatNotFound : ChatError(404, "Chat not found")
    object PayloadUnavailable : ChatError(410, "Notification payload unavailable")
    object BotUnavailable : ChatError(604, "Bot unavailable") {
        fun getError(): String? = message
    }

    class ApiError(code: Int, message: String?) : ChatError(code, message)
    class Failure(code: Int, message: String?) : ChatError(code, message)
}
