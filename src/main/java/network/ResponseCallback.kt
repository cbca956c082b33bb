package network

/**
 * Errors arrive as a bare Throwable, with no code or body attached.
 */
interface ResponseCallback<T> {
    fun onResponse(myResponse: ApiResponse<T>?)
    fun onFailure(myError: Throwable?)
}
