package com.zoho.livechat.android.modules.common.data.remote.responses

/**
 * The outcome of a call to the chat's server: its data, the server's errors, or the exception that stopped it,
 * with the HTTP status code when there was a response.
 */
class SalesIQResponse<T> private constructor(
    val data: T?,
    val errors: ResponseErrors?,
    val exception: Throwable?,
    val code: Int?,
    val moreDataAvailable: Boolean?,
    val headers: Map<String, List<String>>?,
) {
    val isSuccess: Boolean get() = errors == null && exception == null

    companion object {
        @JvmStatic
        @JvmOverloads
        fun <T> success(
            data: T?,
            code: Int? = null,
            moreDataAvailable: Boolean? = null,
            headers: Map<String, List<String>>? = null,
        ): SalesIQResponse<T> = SalesIQResponse(data, null, null, code, moreDataAvailable, headers)

        @JvmStatic
        fun <T> error(errors: ResponseErrors, code: Int?): SalesIQResponse<T> = SalesIQResponse(null, errors, null, code, null, null)

        @JvmStatic
        fun <T> failure(exception: Throwable): SalesIQResponse<T> = SalesIQResponse(null, null, exception, null, null, null)
    }
}

/** The body the chat's server wraps its data in. */
class SalesIQResponseBody<T>(
    val data: T?,
    @com.google.gson.annotations.SerializedName("more_data_available") val moreDataAvailable: Boolean? = null,
)
