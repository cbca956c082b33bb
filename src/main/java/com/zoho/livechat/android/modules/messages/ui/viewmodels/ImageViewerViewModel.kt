package com.zoho.livechat.android.modules.messages.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.livechat.AttachmentInfo
import app.net.download.FileDownloader
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ImageUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The images of one chat, oldest first, for the full-screen image viewer: on the device, or from the chat's server. */
class ImageViewerViewModel : ViewModel() {

    private val messagesRepository by lazy { MessagesRepository() }
    private val attachmentsMutableStateFlow = MutableStateFlow<List<AttachmentInfo>>(emptyList())
    val attachments: StateFlow<List<AttachmentInfo>> = attachmentsMutableStateFlow.asStateFlow()
    private var loadingJob: Job? = null

    /** Follows the image messages of [chatId] whose file is on the device or can be downloaded. */
    fun loadAttachments(chatId: String) {
        loadingJob?.cancel()
        loadingJob = viewModelScope.launch {
            val flow = messagesRepository.observeMessagesByType(null, chatId, Message.Type.Image).data ?: return@launch
            flow.collect { messages ->
                attachmentsMutableStateFlow.value = messages.sortedBy { it.date }.mapNotNull { message ->
                    val file = message.extras?.localFilePath?.let(::File)?.takeIf { it.exists() } ?: downloaded(message)
                        ?: return@mapNotNull null
                    val attachment = message.attachment
                    AttachmentInfo(
                        message.id, attachment?.fileName ?: file.name, attachment?.displayName ?: message.displayName,
                        message.date, file.length(), attachment?.mimeType, file,
                    )
                }
            }
        }
    }

    /** The file of [message] from its download on the chat's server, once into the chat's folder; null when it fails. */
    private suspend fun downloaded(message: Message): File? {
        val url = message.attachment?.url ?: return null
        val file = ImageUtils.getFileFromDisk(ImageUtils.getFileName(message.attachment.fileName, message.date))
        return withContext(Dispatchers.IO) { file.takeIf { it.exists() || FileDownloader.download(url, it) } }
    }
}
