/*
 * Handles the camera result. On success it turns ChatConstants.imageCaptureUri into a File on the
 * IO dispatcher, asks the media scanner to index it and reads its length. A file under the size
 * limit is sent as an attachment only when a chat exists and its status is neither 7 nor 6.
 * Otherwise the share-file question is shown and the queue and bottom views are refreshed. An
 * oversized file is deleted and a toast is shown, and any exception in this part is logged, not
 * rethrown.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.app.Activity
import android.media.MediaScannerConnection
import android.widget.Toast
import androidx.activity.result.ActivityResult
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.utils.ChatConstants
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import extensions.FileUtils
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import common.TimeUtil

internal class TakePictureResultTask(
    private val result: ActivityResult?,
    private val fragment: ChatFragment
) {

    suspend fun run() {
        // A null or cancelled result returns without touching the captured file.
        if (result == null || result.resultCode != Activity.RESULT_OK) return
        // The capture URI is read from shared ChatConstants state, so it must still point at the
        // camera's output when this result arrives.
        if (!FileUtils.isValid(ChatConstants.imageCaptureUri)) return

        fragment.activity?.contentResolver?.notifyChange(ChatConstants.imageCaptureUri, null)
        val file = withContext(Dispatchers.IO) {
            imageFile()
        }
        MediaScannerConnection.scanFile(
            fragment.context, arrayOf(file?.absolutePath),
            null,
        ) { path, uri -> }
        try {
            var fileType = MobilistenUtil.MimeTypeHelper.instance.getMimeType(ChatConstants.imageCaptureUri)
            var timeStamp = TimeUtil.now()
            var fileName = file?.name
            val fileSize = Ref.LongRef()
            val attachment = Ref.ObjectRef<File?>()
            withContext(Dispatchers.IO) {
                attachment.element = file
                // A missing file gives 0 bytes, which passes the size check below.
                fileSize.element = file?.length() ?: 0L
            }
            // Upload size limit in bytes
            if (fileSize.element < 51200000L) {
                // Only sizes below 51,200,000 bytes get here, so a file of exactly 51,200,000
                // bytes goes to the delete branch instead.
                if (fragment.chat == null) {
                    val queMsg = fragment.getString(R.string.livechat_messages_sharefile_ques)
                    ChatFragment.showMessageResource(fragment, queMsg, R.string.livechat_messages_sharefile_ques)
                    fragment.updateQueueLayout()
                    fragment.handleBottomView()
                } else if (fragment.chat?.status == 7) {
                    val msg = fragment.getString(R.string.livechat_messages_sharefile_ques)
                    ChatFragment.showMessageFromResource(fragment, msg, R.string.livechat_messages_sharefile_ques)
                    fragment.updateQueueLayout()
                    fragment.handleBottomView()
                } else if (fragment.chat?.status == 6) {
                    val msg = fragment.getString(R.string.livechat_messages_sharefile_ques)
                    ChatFragment.showErrorMessage(fragment, msg, R.string.livechat_messages_sharefile_ques)
                    fragment.updateQueueLayout()
                    fragment.handleBottomView()
                } else {
                    fragment.handleBottomView()
                    ChatFragment.sendAttachment(
                        fragment,
                        file = attachment.element,
                        mimeType = fileType,
                        fileSize = fileSize.element,
                        fileName = fileName,
                        timeStamp = timeStamp
                    )
                }
            } else {
                // The oversized capture is removed from disk before the user is told.
                attachment.element?.delete()
                Toast.makeText(
                    ZohoLiveChat.getApplicationManager()?.getContext(),
                    R.string.mobilisten_file_upload_size_limit_exceeded, Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            // The exception is only logged, so the captured file stays on disk and no toast is
            // shown.
            LiveChatUtil.log(e)
        }
    }

    // Resolves the captured image as a local file
    private fun imageFile(): File? = ChatConstants.imageCaptureUri.path?.let { File(it) }
}
