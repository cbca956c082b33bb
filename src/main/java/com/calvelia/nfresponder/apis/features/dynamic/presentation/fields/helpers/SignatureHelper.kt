/*
 * Turns a signature bitmap into base64 PNG text and posts it as JSON to the server's upload
 * endpoint, returning the stored file's URL. encodeAndUpload compresses and encodes the bitmap,
 * then passes the text to uploadBase64Api, which adds the authorization header and organisation id
 * and wraps the result in a Resource. The Retrofit client is built on the first upload.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers

import android.util.Base64
import app.net.ApiClient
import app.net.ServerUrlBuilder
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.utils.resource.Resource
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import util2.StringResolver
import java.io.ByteArrayOutputStream
import kotlin.coroutines.cancellation.CancellationException

/**
 * Handles base64-encoding a signature bitmap and uploading it
 * to the /Files/UploadBase64 endpoint, returning the FileUrl.
 */
object SignatureHelper {

    /**
     * Building the client waits for the first upload, so ServerUrlBuilder is read at that moment;
     * later calls reuse the same instance.
     */
    private val apiLazy = lazy { createApi() }
    private val api: UploadApi get() = apiLazy.value

    private fun createApi(): UploadApi {
        // Retrofit requires a base URL that ends in '/', hence the appended slash.
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .baseUrl(ServerUrlBuilder().buildEncodedPath().toString() + "/")
            .build()
            .create(UploadApi::class.java)
    }

    /** Upload a signature bitmap field and return its FileUrl. */
    suspend fun encodeAndUpload(
        context: android.content.Context,
        bitmap: android.graphics.Bitmap
    ): Resource<String> {
        val bos = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 is ignored.
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bos)
        // Base64.DEFAULT wraps the output with line breaks, so the uploaded text contains
        // newlines.
        val base64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)

        return uploadBase64Api(context, base64)
    }

    /** Upload an already base64-encoded file and return its FileUrl. */
    suspend fun uploadBase64Api(
        context: android.content.Context,
        base64: String
    ): Resource<String> {
        // Any Throwable other than cancellation, including HTTP errors thrown by the suspend call, becomes an error
        // Resource carrying the base64 payload as its data.
        return try {
            // The extension sent is always png, even when this is called directly with other
            // content.
            val response = api.uploadBase64Json(
                authorization = ApiClient.defaults.authorizationHeader(),
                org = com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore.getInstance().getOrgId(),
                request = UploadRequest(fileExtension = "png", content = base64)
            )
            Resource.success(response.fileUrl)
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled coroutine stops instead of turning into an upload
            // error.
            throw e
        } catch (e: Throwable) {
            Resource.error(
                StringResolver.getString(context, R.string.fieldUploadFailed),
                base64
            )
        }
    }

    // ── API definition ──────────────────────────────────────────

    interface UploadApi {
        /**
         * Both path segments use {org}, so org 42 gives Files/UploadBase64/json/42/42.
         */
        @POST("Files/UploadBase64/json/{org}/{org}")
        suspend fun uploadBase64Json(
            @Header("Authorization") authorization: String,
            @Path("org") org: Long,
            @Body request: UploadRequest
        ): UploadResponse
    }

    data class UploadRequest(
        @SerializedName("FileExtension") val fileExtension: String,
        @SerializedName("Content") val content: String
    )

    data class UploadResponse(
        @SerializedName("FileUrl") val fileUrl: String
    )
}
