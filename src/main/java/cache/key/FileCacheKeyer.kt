package cache.key

import gb.j_2
import java.io.File

/**
 * With the flag set, editing a file changes its key; e.g. "/a.png:1700000000000".
 */
class FileCacheKeyer(private val addLastModifiedToFileCacheKey: Boolean) : CacheKeyFactory<File> {
    override fun key(data: File, options: j_2): String = when (addLastModifiedToFileCacheKey) {
        true -> "${data.path}:${data.lastModified()}"
        else -> data.path
    }
}
