package listeners

/** The outcome of an operation on a chat: an error with its code, or success, then completion. */
interface ChatOperationCallback {
    fun onError(chatId: String, errorCode: Int, message: String)
    fun onSuccess()
    fun onComplete()
}
