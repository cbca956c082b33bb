package network

/**
 * Errors arrive as a bare Throwable, with no code or body attached.
 */
interface ResponseCallback<T> {
    fun onResponse(response: ApiResponse<T>?)
    fun onFailure(error: Throwable?)
}
