package app.upload

import java.io.File
import java.io.FileInputStream
import e40.v_2
import e40.z_2
import w40.e_2

internal class UploadRequestBody(
    private val file: File,
    private val messageId: String,
    private val contentType: String,
    private var uploadProgressCallBack: ((String, Int) -> Unit)?
) : z_2() {
    /**
     * Starting at -1 makes sure the first computed value, 0, is reported.
     */
    private var lastProgress = -1
    override fun a() = file.length()

    override fun b() = v_2.e.b(contentType)

    /**
     * Streams the file in 8 KB chunks, reports progress only when the whole percent changes, and
     * always reports 100 at the end.
     */
    override fun h(sink: e_2) {
        val fileLength = file.length()
        val buffer = ByteArray(8 * 1024)
        val `in` = FileInputStream(file)
        var uploaded = 0.0
        runCatching {
            var read: Int
            while (`in`.read(buffer).also { read = it } != -1) {
                val progress = (uploaded / fileLength * 100).toInt()
                uploaded += read
                if (progress != lastProgress)
                    uploadProgressCallBack?.invoke(messageId, progress)
                lastProgress = progress
                sink.write(buffer, 0, read)
            }
        }
        uploadProgressCallBack?.invoke(messageId, 100)
        `in`.close()
    }
}
