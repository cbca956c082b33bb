package serial

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * The object written with Java serialization, as Base64 text (the form read back with an
 * ObjectInputStream over the decoded bytes); null when it cannot be serialized.
 */
fun serializeToBase64(value: Serializable): String? =
    try {
        val bytes = ByteArrayOutputStream().use { buffer ->
            ObjectOutputStream(buffer).use { it.writeObject(value) }
            buffer.toByteArray()
        }
        Base64.encodeToString(bytes, Base64.DEFAULT)
    } catch (e: Exception) {
        null
    }
