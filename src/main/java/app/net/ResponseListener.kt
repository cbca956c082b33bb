/*
 * Callbacks for a request's success, each single error and its final error.
 */
package app.net

interface ResponseListener {
    fun onFinalError(error: ApiResponse)
    fun onSingleError(error: ApiResponse): Boolean
    fun onSuccess(retcode: ApiResponse)
}
