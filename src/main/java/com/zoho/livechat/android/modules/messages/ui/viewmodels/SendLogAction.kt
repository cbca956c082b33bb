/*
 * Sends collected app log lines as a plain-text file message in a chat. The lines are joined,
 * written to a file through the view model, and then handed to the view model's send path with an
 * AppLogs upload type.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.UploadFileType
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import common.TimeUtil
import extensions.FileUtils

internal class SendLogAction(
    private val logLines: ArrayList<String>,
    private val model: ChatViewModel,
    private val chatId: String,
    private val conversationId: String,
    private val visitorId: String,
) {
    suspend operator fun invoke() {
        try {
            // The current time is both the client message id and part of the stored file name.
            val messageId = TimeUtil.currentTimeMillis()
            val sb = StringBuilder()
            // Lines are appended with no separator, so any line breaks must already be in the
            // entries.
            logLines.forEach { sb.append(it) }
            // Uses a fixed name when no app context is set.
            val fileName =
                MobilistenInitProvider.appContext?.getString(R.string.app_logs_txt_file_name)
                    ?: "app_logs.txt"
            val macrofileName = ImageUtils.getFileName(fileName, messageId)
            val logFile = model.writeStringToFile(
                sb, macrofileName
            )
            // Nothing is sent when there were no lines or the written file is missing or empty.
            if (sb.isNotEmpty() && FileUtils.isValidFile(logFile) && logFile.length() > 0) {
                val size = logFile.length()
                // The attachment carries the plain display name, while the local path points at
                // the time-stamped file.
                model.sendMessage(
                    acknowledgementKey = conversationId,
                    chatId = chatId,
                    visitorId = visitorId,
                    messageContent = null,
                    messageType = Message.Type.File,
                    clientMessageId = messageId.toString(),
                    attachment = Message.Attachment(
                        fileName = fileName,
                        size = size,
                        mimeType = "text/plain",
                        attachmentType = Message.Attachment.AttachmentType.File
                    ),
                    extras = Message.Extras(
                        localFilePath = logFile.absolutePath,
                        localFileSize = size,
                        uploadFileType = UploadFileType.AppLogs
                    ),
                    file = logFile
                )
            }
        } catch (e: Throwable) {
            // Any Throwable is caught, so write or send failures only reach the log.
            LiveChatUtil.log(e)
        }
    }
}
