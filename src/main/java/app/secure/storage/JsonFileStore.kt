/*
 * Persists objects as Gson JSON, one file per name, in a folder under the app's files directory
 * that is created at construction. Reads and writes turn any failure into null or false.
 */
package app.secure.storage

import android.content.Context
import com.google.gson.Gson
import java.io.File

class JsonFileStore(context: Context, folderName: String) {
    private val dir = File(context.filesDir, folderName).apply { mkdirs() }
    private val gson = Gson()

    fun clear() {
        dir.deleteRecursively()
    }

    fun <T> readObject(name: String, clazz: Class<T>): T? {
        val file = File(dir, name).takeIf { it.isFile } ?: return null
        return try {
            file.bufferedReader().use { gson.fromJson(it, clazz) }
        } catch (e: Exception) {
            null
        }
    }

    fun writeObject(name: String, item: Any?): Boolean {
        // A null item writes nothing and leaves any existing file as it is, yet still reports
        // success.
        if (item == null) return true
        val file = File(dir, name)
        return try {
            val json = gson.toJson(item)
            file.writeText(json)
            true
        } catch (e: Exception) {
            false
        }
    }
}
