package listeners

import android.widget.ImageView
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File

/** What the chat's message rows ask of the chat screen: open, retry and rate what a message carries. */
interface AttachmentActions {
    fun onImageClick(imageView: ImageView, message: Message)
    fun openFile(file: File)
    fun onAttachmentRequest(message: Message)
    fun onRatingIconClick(message: Message)
    fun resetLocalFileSize(message: Message)
    fun onRetry(message: Message)
    fun openCardImage(message: Message, position: Int)
    fun onDisplayCardImageClick(message: Message)
    fun onRequestLog()
    fun openPrechatForm()
}
