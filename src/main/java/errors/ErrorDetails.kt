/*
 * Carries a service error's code, message and request id, all nullable.
 */
package errors

data class ErrorDetails(
    override val code: String?,
    override val message: String?,
    val requestId: String?,
) : ErrorInfo
