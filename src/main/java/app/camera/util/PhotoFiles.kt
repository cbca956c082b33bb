/*
 * Creates timestamp-named photo files inside an app cache subfolder and empties that folder.
 */
package app.camera.util

import android.content.Context
import android.net.Uri
import com.belrorix.android.camera.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

private val timestampFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
/**
 * Names follow the pattern year-month-day-hour-minute-second-millisecond, so two files made in the
 * same millisecond get the same name. This function only builds the path and creates nothing on
 * disk.
 */
private fun createFile(baseFolder: File, extension: String): File {
    val timestamp = System.currentTimeMillis()

    return File(baseFolder, timestampFormat.format(timestamp) + extension)
}

fun newPhotoFile(context: Context): File {
    return createFile(getPhotoDir(context), ".jpg")
}

fun newPhotoUri(context: Context): Uri {
    return Uri.fromFile(newPhotoFile(context))
}

/**
 * Deletes each direct entry of the photo folder. When getPhotoDir has fallen back to filesDir, the
 * entries of filesDir are the ones removed.
 */
fun clearCache(context: Context) {
    getPhotoDir(context).listFiles()?.forEach {
        it.delete()
    }
}

fun getPhotoDir(context: Context): File {
    val app = context.applicationContext
    val extDir = context.cacheDir?.let {
        File(it, app.resources.getString(R.string.app_name)).apply { mkdirs() }
    }

    return when {
        extDir?.exists() == true -> extDir
        else -> app.filesDir
    }
}
