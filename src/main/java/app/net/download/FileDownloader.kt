/*
 * Copies the bytes at a URL into a local file and reports success as a Boolean instead of
 * throwing. isLocalUri classifies a string only by its scheme prefix.
 */
package app.net.download

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

object FileDownloader {
    fun download(sourceUri : String, targetUri : File) : Boolean {
        // Any exception while opening, reading or writing ends in the empty catch, and the method
        // returns false.
        try {
            val urlConnection = URL(sourceUri).openConnection() ?: return false
            val input = BufferedInputStream(urlConnection.getInputStream());
            input.use {
                val output = BufferedOutputStream(FileOutputStream(targetUri));
                output.use {
                    val data = ByteArray(1024 * 16)
                    do {
                        // read returns -1 at end of stream, which ends the loop, so only positive
                        // counts are written.
                        val count = input.read(data)
                        if (count > 0) output.write(data, 0, count)
                    } while (count > 0)
                    output.flush()
                    output.close()
                    input.close()
                    return true;
                }
            }
        } catch (e: Exception) {}
        return false
    }

    fun isLocalUri(uri : String) = uri.startsWith("file") or uri.startsWith("content")
}
