/*
 * Packages raw log bytes into a one-entry zip, uploads it as base64 through ApiClient, and can
 * then record a server log item pointing at the uploaded file's URL. sendAsZip yields the
 * UploadResult that reportAsItem takes, so uploading comes first. Each network call runs in cor
 * under Retry's exponential back-off and is awaited.
 */
package com.calvelia.nfresponder.apis.utils.logcat

import android.content.Context
import app.concurrency.ManagedScope
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ServerUrlBuilder
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.controlflow.Retry
import com.calvelia.nfresponder.apis.utils.controlflow.toTrialResult
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import app.util.StringUtils
import org.json.JSONObject
import zs.AppVersionInfo
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LogUploader(val cor: ManagedScope) {

    /**
     * serverSideLevel is the number sent as ErrorLevel, and it falls as severity rises, so ERROR
     * sends 1 and INFO sends 3.
     */
    enum class ReportLevel(val serverSideLevel: Int) {
        INFO(3),
        WARNING(2),
        ERROR(1)
    }

    data class UploadResult(val url: String, val contentType: String) {
        /**
         * A null object or a missing key gives empty strings, since optString returns empty for
         * absent keys.
         */
        constructor(jsonObject: JSONObject?) : this(
            jsonObject?.optString("URL") ?: "",
            jsonObject?.optString("ContentType") ?: ""
        )
    }
    /**
     * Closing finishes the archive by writing its trailing directory. The byte buffer may be read
     * only after this returns, and the stream takes no further entries.
     */
    private fun writeZipEntry(stream: ZipOutputStream, entry: ZipEntry, bs: ByteArray) {
        stream.run {
            putNextEntry(entry)
            write(bs)
            closeEntry()
            close()
        }
    }
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

    suspend fun reportAsItem(
        context: Context,
        uploadResult: UploadResult,
        description: String,
        level: ReportLevel
    ): Boolean {
        // True only if the retry chain ends in a successful trial.
        return Retry(
            cor
        ).exponentialBackOffAsync {
            cor.execute {
                val title = "Log from " + context.getString(R.string.app_name) + ": " + ConfigurationStore.getInstance().userDetails.userName + ", " + AppVersionInfo.getVersionName() + " (Android) " + ConfigurationStore.getInstance().userDetails.organizationName
                // An UploadResult built from a null response has an empty URL, which is sent as
                // is.
                val logItemResponse = ApiClient().execute(ServerUrlBuilder().buildApiPath("Logs/InsertInternalLog/json/#org/#org").toString(), JsonBuilder("Message" to title + ". Description: " + description + " on url: " + uploadResult.url, "ErrorLevel" to level.serverSideLevel).toString())
                logItemResponse.toTrialResult()
            }
        }.await().isSuccess()
    }

    suspend fun sendAsZip(data: ByteArray): UploadResult {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val stream = ZipOutputStream(byteArrayOutputStream)
        val entry = ZipEntry(
            SimpleDateFormat(
                "yyyyMMdd_HHmm",
                Locale.getDefault()
            ).format(Date()) + "_System.log"
        )
        JMCoroutines.withBlocking {
            writeZipEntry(stream, entry, data)
        }
        val fileData = byteArrayOutputStream.toByteArray()
        // The zip file name has second precision, while the entry inside uses minutes, so at
        // 14:05:09 they end in _140509 and _1405_System.log.
        val zipFileName = "Log_" + dateFormat.format(Date())

        return UploadResult(
            Retry(
                cor
            ).exponentialBackOffAsync {
                cor.execute {
                    ApiClient().execute(
                        ServerUrlBuilder().buildApiPath("Files/UploadFile/json/#org/#org").toString(),
                        JsonBuilder(
                            "StorageSettingsType" to 8,
                            "FileName" to zipFileName,
                            "FileExtension" to "zip",
                            "ByteArray" to StringUtils.base64Encode(fileData)
                        ).toString()
                    )
                }.toTrialResult()
            }.await().result
        )
    }
}
