/*
 * Maps image uris to files in one folder under a base directory and remembers each known pair in
 * an in-memory map. A lookup that misses the map falls back to the file name derived from the uri
 * and adopts a non-empty file already on disk. Callers ask fileForUri where to write, then call
 * put to register the result.
 */
package image.loader

import app.time2.TimeUtil
import java.io.File
import java.util.HashMap

/**
 * Disk cache that keeps downloaded image files in a folder under the given base path.
 */
class DiskCache(private val maxFiles: Int, basePath: File, cacheName: String?) {



    data class CacheEntry(
        private val uri: String,
        private val file: File,
        private var lastTouched: Long = TimeUtil.systemNowMillis(),
    ) {
        fun getFile(): File {
            return file
        }
    }

    private val cacheDir: File
    private val entries: MutableMap<String, CacheEntry> = HashMap<String, CacheEntry>()

    init {
        // A null or empty name falls back to the folder ImageCache, and mkdirs creates it along
        // with any missing parents.
        val folderSafe = if (cacheName.isNullOrEmpty()) {
            "ImageCache"
        } else {
            cacheName
        }

        cacheDir = File(basePath, folderSafe)
        cacheDir.mkdirs()
    }

    @Synchronized
    operator fun get(uriSpec: String): File? {
        val entry: CacheEntry? = entries[uriSpec]
        var file: File? = if (entry != null) entry.getFile() else null
        // On a map miss the derived file is adopted only if it exists and is not empty, so a
        // zero-length leftover reads as a miss.
        if (file == null && isValidFile(fileForUri(uriSpec))) {
            file = put(uriSpec, fileForUri(uriSpec))
        }
        return file
    }


    fun clear() {
    }

    @Synchronized
    fun put(uri: String, file: File): File {
        entries[uri] = CacheEntry(uri, file)
        return file
    }

    @Synchronized
    fun fileForUri(uri: String): File {
        // Map the uri to a safe file name
        var safeName = uri
        // The three replacements run in order, and the last turns every remaining non-word
        // character into an underscore, so "a/b.png" becomes "a_b_png".
        for( (part, replacement) in listOf(
            Pair("http.*\\.com", "Domain"),
            Pair("[Nn][A-Za-z]+e", "SafeOne"),
            Pair("[^\\w]", "_"))) {
            safeName = safeName.replace(Regex(part), replacement)
        }
        return File(cacheDir, safeName)
    }

    @Synchronized
    fun remove(uri: String, andDelete: Boolean) {
        // Deletion targets the name derived from the uri, and an exception while deleting is
        // swallowed after the map entry is already gone.
        entries.remove(uri)
        if (andDelete) {
            try {
                val file = fileForUri(uri)
                if (file != null && file.exists() && file.isFile) {
                    file.delete()
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun isValidFile(file: File?): Boolean {
        return file != null && file.exists() && file.length() > 0
    }
}
