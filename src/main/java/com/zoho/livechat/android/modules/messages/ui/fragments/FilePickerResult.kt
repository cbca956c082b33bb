package com.zoho.livechat.android.modules.messages.ui.fragments

import androidx.activity.result.ActivityResult
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import fileutils.FileUtils
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatFragment.handleFilePickerResult(result: ActivityResult?) {
    val uri = result?.data?.data

    val type = MobilistenUtil.MimeTypeHelper.getMimeType(uri)
    val filename = ImageUtils.getFileNameFromUri(uri)
    var inputStream: InputStream? = null
    // Any exception from sizing, opening the stream, uploading or showing the dialog is logged and
    // not rethrown.
    runCatching {
        // Files of 51200000 bytes or more are rejected
        if (FileUtils.toIntOrZero(uri?.let { getUriSize(it) }) < 51200000) {
            inputStream = openUriStream(uri)
            // The upload and the dialog run on the main thread. The size check and stream opening
            // run on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                uploadFromStream(filename, type, inputStream, FileUtils.orZero(uri?.let { getUriSize(it) }))
            }
        } else {
            withContext(Dispatchers.Main) {
                showFileUploadDialog(false) { dialog, _ ->
                    dialog?.dismiss()
                    startRefreshBridge()
                }
            }
        }
    }.onFailure {
        LiveChatUtil.log(it)
    }
}
