package extensions

import java.io.File

/** File helpers. */
object FileExtensions {
    /** Renames [file] to [newName] in the same folder; false when that failed. */
    @JvmStatic
    fun rename(file: File, newName: String): Boolean = file.renameTo(File(file.parentFile, newName))
}
