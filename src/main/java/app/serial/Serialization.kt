/*
 * Turns a Serializable into Base64 text through Java object serialization into a memory buffer,
 * returning null if writing or encoding throws.
 */
package app.serial

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable

fun Serializable.serializeToBase64(): String? {
    return try {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
        objectOutputStream.writeObject(this)
        // Flushing before toByteArray pushes buffered bytes into the array.
        objectOutputStream.flush()
        val buffer = byteArrayOutputStream.toByteArray()
        objectOutputStream.close()
        // Base64.DEFAULT inserts line breaks in long output.
        val encoded = Base64.encodeToString(buffer, Base64.DEFAULT)
        objectOutputStream.close()
        encoded
    } catch(e: Exception) {
        null
    }
}
