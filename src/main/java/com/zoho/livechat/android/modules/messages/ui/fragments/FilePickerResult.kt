/*
 * Takes the URI from the picker result and reads its MIME type and file name. If the file is under
 * the size limit, it opens a stream and hands it to shareFile on the main thread. At or above the
 * limit, it shows the size-limit dialog, whose button dismisses it and relaunches the picker. Any
 * exception is logged, and the stream is closed if it was opened.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import androidx.activity.result.ActivityResult
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import extensions.FileUtils
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatFragment.handleFilePickerResult(result: ActivityResult?) {
    val uri = result?.data?.data

    val type = MobilistenUtil.MimeTypeHelper.getMimeType(uri)
    val filename = ImageUtils.getFileNameFromUri(uri)
    // Declared outside runCatching so that onFailure can still close a stream opened before the
    // failure.
    var inputStream: InputStream? = null
    runCatching {
        // Files of 51200000 bytes or more are rejected
        if (FileUtils.toIntOrZero(uri?.let { getFileSize(it) }) < 51200000) {
            inputStream = getInputStream(uri)
            withContext(Dispatchers.Main) {
                shareFile(inputStream, null, type, FileUtils.orZero(uri?.let { getFileSize(it) }), filename)
            }
        } else {
            withContext(Dispatchers.Main) {
                showFileSizeLimitDialog(false) { dialog, _ ->
                    dialog?.dismiss()
                    launchFilePicker()
                }
            }
        }
    }.onFailure {
        LiveChatUtil.log(it)
        runCatching { inputStream?.close() }
    }
}
