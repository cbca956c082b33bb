/*
 * Abstracts cancelling an SOS with an optional password and reason.
 */
package app.panic

import retrofit2.Response

interface CancelSosService {
    suspend fun cancel(
        password: String?,
        reason: String?
    ): Response<Unit>
}
