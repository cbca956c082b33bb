package app.net

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads files from the server, sending the stored Authorization header.
 */
class FileDownloader {

    /**
     * Copies the body of [url] into [target]. Returns true once the whole body is written; on any
     * failure returns false and removes the partial file.
     */
    fun download(url: String, target: File): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            ApiClient.buildHeaders()["Authorization"]?.let { connection.setRequestProperty("Authorization", it) }
            if (connection.responseCode !in 200..299) {
                false
            } else {
                connection.inputStream.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
                true
            }
        } catch (e: Exception) {
            target.delete()
            false
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        /**
         * Hands [uri] to the system download manager, saving it in the public Downloads folder as
         * [suggestedName] (the URL's last segment when blank). Returns the file's Uri; the file is
         * complete only once the download manager reports it done.
         */
        fun download(context: Context, uri: Uri, suggestedName: String): Uri {
            val name = suggestedName.ifBlank { uri.lastPathSegment ?: "download" }
            val request = DownloadManager.Request(uri)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            ApiClient.buildHeaders()["Authorization"]?.let { request.addRequestHeader("Authorization", it) }
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            return Uri.fromFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name))
        }
    }
}
