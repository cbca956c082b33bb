package app.upload

import java.io.File
import java.io.IOException
import okio.Buffer
import okio.Sink
import okio.Timeout
import okio.buffer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * A connection that drops while a photo is being uploaded fails the upload: writeTo throws, and the upload is not
 * reported as complete.
 */
class UploadRequestBodyTest {

    @Test
    fun droppedConnectionFailsTheUpload() {
        val photo = File.createTempFile("photo", ".jpg").apply { deleteOnExit(); writeBytes(ByteArray(40_000)) }
        val progress = mutableListOf<Int>()
        val body = UploadRequestBody(photo, "message-1", "image/jpeg") { _, percent -> progress.add(percent) }
        val dropped = object : Sink {
            override fun write(source: Buffer, byteCount: Long) = throw IOException("connection reset")
            override fun flush() {}
            override fun timeout() = Timeout.NONE
            override fun close() {}
        }.buffer()
        assertThrows(IOException::class.java) { body.writeTo(dropped) }
        assertFalse("reported complete: $progress", 100 in progress)
    }
}
