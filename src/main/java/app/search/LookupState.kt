/*
 * Outcome of a lookup: a URL on success, or the kind of failure.
 */
package app.search

sealed interface LookupState {
    data class Success(val url: String) : LookupState
    data class Error(
        val isTimeout: Boolean = false,
        val isJavaIO: Boolean = false,
        val code: String? = null
    ) : LookupState
}
