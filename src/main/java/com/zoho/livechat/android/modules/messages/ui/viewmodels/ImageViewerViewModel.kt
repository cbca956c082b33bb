package com.zoho.livechat.android.modules.messages.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.livechat.AttachmentInfo
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The images of one chat that are on the device, oldest first, for the full-screen image viewer. */
class ImageViewerViewModel : ViewModel() {

    private val messagesRepository by lazy { MessagesRepository() }
    private val attachmentsMutableStateFlow = MutableStateFlow<List<AttachmentInfo>>(emptyList())
    val attachments: StateFlow<List<AttachmentInfo>> = attachmentsMutableStateFlow.asStateFlow()
    private var loadingJob: Job? = null

    /** Follows the image messages of [chatId] whose file was downloaded. */
    fun loadAttachments(chatId: String) {
        loadingJob?.cancel()
        loadingJob = viewModelScope.launch {
            val flow = messagesRepository.observeMessagesByType(null, chatId, Message.Type.Image).data ?: return@launch
            flow.collect { messages ->
                attachmentsMutableStateFlow.value = messages.sortedBy { it.date }.mapNotNull { message ->
                    val path = message.extras?.localFilePath ?: return@mapNotNull null
                    val file = File(path).takeIf { it.exists() } ?: return@mapNotNull null
                    val attachment = message.attachment
                    AttachmentInfo(
                        message.id, attachment?.fileName ?: file.name, attachment?.displayName ?: message.displayName,
                        message.date, file.length(), attachment?.mimeType, file,
                    )
                }
            }
        }
    }
}
