package com.zoho.livechat.android.utils

import android.net.Uri
import android.provider.OpenableColumns
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/** Names, stores and sizes the files the visitor shares in the chat. */
object ImageUtils {

    private const val FOLDER = "salesiq_files"

    private fun folder(): File? = MobilistenInitProvider.appContext?.let { context ->
        File(context.cacheDir, FOLDER).apply { if (!exists()) mkdirs() }
    }

    /** [fileName] made unique by [id]: "photo.jpg" with 17 gives "photo_17.jpg". */
    fun getFileName(fileName: String?, id: Long): String {
        val name = fileName?.takeIf { it.isNotBlank() } ?: "file"
        val dot = name.lastIndexOf('.')
        return if (dot > 0) "${name.substring(0, dot)}_$id${name.substring(dot)}" else "${name}_$id"
    }

    /** The display name of the file behind [uri], or its last path segment. */
    @JvmStatic
    fun getFileNameFromUri(uri: Uri?): String {
        uri ?: return "file"
        val context = MobilistenInitProvider.appContext
        if (uri.scheme == "content" && context != null) {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0)?.let { return it }
            }
        }
        return uri.lastPathSegment ?: "file"
    }

    /** Copies [input] into the chat's cache folder as [fileName]; null when there is no cache folder. */
    @JvmStatic
    fun writeFileToCacheDirectory(input: InputStream?, fileName: String): File? {
        val target = File(folder() ?: return null, fileName)
        input?.use { stream -> FileOutputStream(target).use { stream.copyTo(it) } } ?: return null
        return target
    }

    /** The file [fileName] in the chat's cache folder, whether or not it exists yet; the SDK must be started. */
    @JvmStatic
    fun getFileFromDisk(fileName: String): File =
        File(folder() ?: throw IllegalStateException("The live chat has no application context"), fileName)

    /** Copies [source] into the chat's folder as [fileName]. */
    @JvmStatic
    fun putImageInSdcard(source: File?, fileName: String): File {
        val target = File(folder() ?: throw IllegalStateException("No cache folder"), fileName)
        source?.copyTo(target, overwrite = true)
        return target
    }

    /** The size an image of [width] x [height] is shown at in the chat, at most 240 x 240 dp, keeping its ratio. */
    @JvmStatic
    fun getDimensions(width: Int, height: Int): IntArray {
        val density = android.content.res.Resources.getSystem().displayMetrics.density
        val max = 240 * density
        if (width <= 0 || height <= 0) return intArrayOf(max.toInt(), max.toInt())
        val scale = minOf(max / width, max / height, 1f)
        return intArrayOf((width * scale).toInt(), (height * scale).toInt())
    }
}
