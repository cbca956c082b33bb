package app.cache

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Copies an asset into the app cache directory on first use and returns a file Uri for it,
 * or null if the copy fails.
 */
object AssetFileCache {

    fun cacheAsset(context: Context, pathInAssets: String): Uri? {
        return try {
            val dest = File(context.cacheDir, pathInAssets)
            // An existing file is reused as is, so a changed asset is only picked up after the
            // cached copy is deleted.
            if (!dest.exists()) {
                dest.parentFile?.mkdirs()
                val bytes = context.assets.open(pathInAssets).use { it.readBytes() }
                dest.writeBytes(bytes)
            }
            Uri.fromFile(dest)
        } catch (_: Exception) {
            null
        }
    }
}
