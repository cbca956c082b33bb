package app.upload

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

internal class UploadRequestBody(
    private val file: File,
    private val messageId: String,
    private val contentType: String,
    private var uploadProgressCallBack: ((String, Int) -> Unit)?
) : RequestBody() {
    /**
     * Starting at -1 makes sure the first computed value, 0, is reported.
     */
    private var lastProgress = -1
    override fun contentLength() = file.length()

    override fun contentType() = contentType.toMediaTypeOrNull()

    /**
     * Streams the file in 8 KB chunks, reports progress only when the whole percent changes, and
     * reports 100 once the whole file is written. A failed read or write is rethrown.
     */
    override fun writeTo(sink: BufferedSink) {
        val fileLength = file.length()
        val buffer = ByteArray(8 * 1024)
        val input = FileInputStream(file)
        var uploaded = 0.0
        runCatching {
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                val progress = (uploaded / fileLength * 100).toInt()
                uploaded += read
                if (progress != lastProgress)
                    uploadProgressCallBack?.invoke(messageId, progress)
                lastProgress = progress
                sink.write(buffer, 0, read)
            }
        }.onFailure { input.close() }.getOrThrow()
        uploadProgressCallBack?.invoke(messageId, 100)
        input.close()
    }
}
