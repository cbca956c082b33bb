package api

/** The outcome of a chat request sent to the server: an error for a chat, or success, then completion. */
interface ChatCallback {
    fun onError(chatId: String?, errorCode: Int, errorMessage: String?)
    fun onSuccess()
    fun onComplete()
}
