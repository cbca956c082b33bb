/*
 * Keys files by path, and optionally by modification time so an edited file gets a new key.
 */
package cache.key

import coil.request.Options
import java.io.File

class FileCacheKeyer(private val addLastModifiedToFileCacheKey: Boolean) : CacheKeyFactory<File> {
    override fun key(data: File, options: Options): String = when (addLastModifiedToFileCacheKey) {
        true -> "${data.path}:${data.lastModified()}"
        else -> data.path
    }
}
