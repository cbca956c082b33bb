package com.zoho.livechat.android.modules.common.data.remote.responses

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import retrofit2.Response

/** The errors the chat's server answered a call with. */
data class ResponseErrors(
    @SerializedName("error") val error: Error?,
) {
    data class Error(
        @SerializedName("code") val code: Int?,
        @SerializedName("message") val message: String?,
    )

    companion object {
        /** The errors in the error body of [response], or null when it has none that can be read. */
        @JvmStatic
        fun parse(response: Response<*>, gson: Gson): ResponseErrors? {
            val body = try {
                response.errorBody()?.string()
            } catch (e: java.io.IOException) {
                null
            } ?: return null
            return try {
                gson.fromJson(body, ResponseErrors::class.java)?.takeIf { it.error != null }
            } catch (e: JsonParseException) {
                null
            }
        }
    }
}
