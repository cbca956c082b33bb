/*
 * Stores text and JSON as files in the app's files directory, encrypted with EncryptedFile under a
 * MasterKey supplied by Koin. Each write goes to a .pending side file that is then renamed over
 * the target, optionally followed by a read-back check reported through a callback. Reads decrypt
 * the file; when decryption or encrypted reading fails, they read the raw bytes as text instead.
 * Public methods turn failures into null or false.
 */
package app.secure.storage

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.calvelia.nfresponder.apis.utils.exceptions.CaughtException
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.security.GeneralSecurityException
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class SecureFileStore(private val context: Context): KoinComponent {
    /**
     * Resolved lazily by Koin on first use, not when the store is constructed.
     */
    private val masterKey: MasterKey  by inject()
    private val filesDir: File = context.filesDir

    private fun resolveFile(name: String) = File(filesDir, name)

    private fun writeEncryptedFile(file: File, string: String, onVerifyError: ((Exception) -> Unit)?): Boolean {
        return try {
            // EncryptedFile will not open output over an existing file, so the new contents are
            // written to a same-named file in a side directory and then moved over any earlier copy.
            val pendingDir = File(file.parentFile, ".pending")
            pendingDir.mkdirs()
            val pendingFile = File(pendingDir, file.name)
            // Removes a stale pending file, such as one left by an interrupted write, because
            // EncryptedFile refuses to open output over it.
            if (pendingFile.exists()) pendingFile.delete()

            val encryptedFile = EncryptedFile.Builder(
                context,
                pendingFile,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()
            val fileOutputStream =  encryptedFile.openFileOutput()

            fileOutputStream.use { stream ->
                BufferedWriter(OutputStreamWriter(stream)).use { writer ->
                    writer.write(string)
                }
            }
            // A failed rename throws, so the method returns false. The pending file is left in
            // place, and the next write to the same name deletes it.
            if (!pendingFile.renameTo(file)) throw IOException("Could not replace ${file.name}")

            // Verification problems go only to the callback. The method still returns true because
            // the file was written.
            if (onVerifyError != null) {
                try {
                    // Read-back uses readFile, so an undecryptable file may come back as its raw
                    // bytes and then fail the length or value comparison.
                    val verify = readFile(file)
                    when {
                        verify == null ->
                            onVerifyError(CaughtException("File ${file.name} could not be retrieved!"))
                        // For example, writing 10 characters and reading back 8 reports Size:8/10.
                        verify.length != string.length ->
                            onVerifyError(CaughtException("Verify error Size:${verify.length}/${string.length}"))
                        verify != string ->
                            onVerifyError(CaughtException("Verify error: Value Mismatch"))
                    }
                } catch (e: Exception) {
                    onVerifyError(e)
                }
            }

            true
        } catch (e: Exception) {
            Timber.tag("storageFile").e(e, "Failed to write encrypted file: ${file.name}")
            false
        }
    }

    private fun readFile(file: File): String? {
        // Missing paths and directories both yield null without touching the key.
        if (!file.exists() || !file.isFile) return null

        return try {
            val encryptedFile = EncryptedFile.Builder(
                context,
                file,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()
            val inputStream = encryptedFile.openFileInput()

            inputStream.use { stream ->
                InputStreamReader(BufferedInputStream(stream)).use { it.readText() }
            }
        } catch (e: GeneralSecurityException) {
            // Covers files written without encryption: a decryption or encrypted-read failure
            // retries the same file as plain text.
            Timber.tag("storageFile").w(e, "Could not decrypt ${file.name}, falling back to plaintext read.")
            fallbackPlainRead(file)
        } catch (e: IOException) {
            Timber.tag("storageFile").w(e, "Could not read encrypted ${file.name}, falling back to plaintext read.")
            fallbackPlainRead(file)
        }
    }

    private fun fallbackPlainRead(file: File): String? {
        return try {
            BufferedInputStream(FileInputStream(file)).use { stream ->
                InputStreamReader(stream).use { it.readText() }
            }
        } catch (e: IOException) {
            Timber.tag("storageFile").e(e, "Failed to read plaintext file after fallback: ${file.name}")
            null
        }
    }

    /**
     * Returns false when the file does not exist or when deletion throws.
     */
    fun delete(filename: String) = try {
        resolveFile(filename).delete()
    } catch (e: Exception) { false }

    /**
     * Only JSON parse errors become null here; a missing file already gives null from readFile.
     */
    fun readJson(filename: String): JSONObject? = try {
        readFile(resolveFile(filename))?.let { JSONObject(it) }
    } catch (e: JSONException) { null }

    fun readText(filename: String): String? {
        return try {
            readFile(resolveFile(filename))
        } catch (e: Exception) {
            Timber.tag("storageFile").e(e, "Failed to read file: $filename")
            null
        }
    }

    /**
     * Serializes with JSONObject.toString(), which yields compact JSON, then writes the result
     * like any other text.
     */
    fun writeJson(filename: String, jsonObject: JSONObject, onVerifyError: ((Exception) -> Unit)? = null): Boolean {
        val string = jsonObject.toString()
        return writeText(filename, string, onVerifyError)
    }

    fun writeText(filename: String, string: String, onVerifyError: ((Exception) -> Unit)? = null): Boolean {
        val file = resolveFile(filename)
        return writeEncryptedFile(file, string, onVerifyError)
    }

    companion object
}
