package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Context
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import capture.CapturedImageHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import core.Font
import core.TimeUtil
import extensions.DrawableUtil
import extensions.FileExtensions
import extensions.FileUtils
import images.ImageLoadingUtil
import listeners.ChatInputListener
import listeners.ChatRefreshListener
import listeners.DepartmentSelectionListener
import listeners.GetMessageUseCase
import listeners.InputFocusListener
import listeners.MessageItemClickListener
import viewholders.AttachmentHolder
import viewholders.ChatInputHolder
import app.chat.view.ChatViewHolder
import viewholders.InputViewHolder
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessageItemClickListener, ChatInputListener, View.OnTouchListener,
    DepartmentSelectionListener, InputFocusListener, GetMessageUseCase, ChatRefreshListener {

    companion object

    private var conversationId: String? = null
    private var departmentId: String? = null

    private var messagesAdapter: MessagesAdapter? = null
    private var chat: SalesIQChat? = null
    private var lastMessage: Message? = null

    private var handler: Handler? = null
    private var refreshHandler: Handler? = null

    private lateinit var chatViewHolder: ChatViewHolder
    private var inputViewHolder: InputViewHolder? = null
    private var attachmentHolder: AttachmentHolder? = null
    private var chatInputHolder: ChatInputHolder? = null

    private var audioRecorder: WavAudioRecorder? = null

    private var toolbar: Toolbar? = null
    private var actionBar: ActionBar? = null

    private var mediaUri: Uri? = null
    private var layoutManager: LinearLayoutManager? = null

    private var isLoadingMore = false
    private var pendingCount = 0

    private var messageHandler: RecordingTimerHandler? = null

    private var pendingText = ""



    private var isTyping = false



    /**
     * Every message posted to this handler, whatever its content, refreshes the bottom view on the
     * main thread.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    class MessageOffset(val message: Message, val offset: Int)

    private fun shareConfirmation(fileName: String?, mimetype: String?, inputStream: InputStream?, fileSize: Long) {
        lifecycleScope.launch {
            try {
                val parent = layoutInflater.inflate(R.layout.siq_image_preview, null)
                val zoomableImage = parent.findViewById<ZoomableImageView>(R.id.siq_imagepreview)
                val priviewBack = parent.findViewById<ImageView>(R.id.siq_imgpreview_back)
                val priviewSendLayout = parent.findViewById<FrameLayout>(R.id.siq_imagepreview_send_layout)
                priviewSendLayout.background = ThemeUtil.createShapeDrawable(1, ThemeUtil.getColorFromAttr(priviewSendLayout.context, R.attr.siq_chat_screenshot_preview_icon_background_color))
                val priviewSendIcon = parent.findViewById<ImageView>(R.id.siq_imagepreview_send_icon)
                priviewSendIcon.setImageDrawable(DrawableUtil.getTintedDrawable(priviewSendLayout.context, R.drawable.salesiq_vector_send, Color.WHITE))

                val title = parent.findViewById<TextView>(R.id.siq_imgpreview_title)
                val btnTypeface = Font.getMediumTypeface()
                var spannableTitle: SpannableString = SpannableString(title.context.getString(R.string.livechat_messages_sharescreenshot))
                var spanBtnFont = CustomTypefaceSpan(btnTypeface)
                spannableTitle.setSpan(spanBtnFont, 0, spannableTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                title.text = spannableTitle
                var imgFile: File? = null
                var timeTaken = TimeUtil.getCurrentTime()
                spanBtnFont = CustomTypefaceSpan(Font.getMediumTypeface())
                // Copying the stream to a file runs on the IO dispatcher. The view work around it
                // stays on the main thread that lifecycleScope uses by default.
                withContext(Dispatchers.IO) {
                    imgFile = prepareShareFile(fileName, inputStream, timeTaken)
                }
                var metaRetriever = MediaMetadataRetriever()
                // A video whose metadata cannot be read is offered as a plain file
                var isMetadataUnavailable = false
                try {
                    metaRetriever.setDataSource(imgFile?.absolutePath)
                } catch (t: Throwable) {
                    LiveChatUtil.log(t)
                    isMetadataUnavailable = true
                }
                // Images always get a preview. A video gets one only if its metadata could be
                // read, and a null mimetype gets the generic file icon.
                if ((mimetype?.startsWith("image") == true) || (mimetype?.startsWith("video") == true && !isMetadataUnavailable)) {
                    spannableTitle = SpannableString(title.context.getString(R.string.livechat_messages_shareimage))
                    spannableTitle.setSpan(spanBtnFont, 0, spannableTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    title.text = spannableTitle
                    ImageLoadingUtil.loadImage(zoomableImage, imgFile?.absolutePath, requestListener = ImagePreviewRequestListener(zoomableImage))
                    zoomableImage.setZoomable(true)
                } else {
                    spannableTitle = SpannableString(title.context.getString(R.string.livechat_messages_option_sharefile))
                    spannableTitle.setSpan(spanBtnFont, 0, spannableTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    title.text = spannableTitle
                    zoomableImage.setZoomable(true)
                    zoomableImage.setImageDrawable(DrawableUtil.getTintedDrawable(this@ChatFragment.requireContext(), R.drawable.ic_salesiq_file_filled, Color.parseColor("#333333")))
                }
                // The preview is added straight to the window manager as a full-screen overlay.
                // Because it is not focusable it gets no key events and brings up no keyboard, and
                // touches outside it go to the windows behind.
                val params = WindowManager.LayoutParams()
                params.height = WindowManager.LayoutParams.MATCH_PARENT
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION
                params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                // With no activity there is no window manager, so the overlay is never shown and
                // the back and send clicks remove nothing.
                val windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager

                windowManager?.addView(parent, params)
                priviewBack.setOnClickListener {
                    windowManager?.removeViewImmediate(parent)
                }
                priviewSendLayout.setOnClickListener {
                    // The file name carries the capture time, so it is renamed to the time of sending
                    val newFileName = imgFile?.name?.replace(timeTaken.toString(), TimeUtil.getCurrentTime().also { timeTaken = it }.toString()) ?: ""
                    if (imgFile?.let { FileExtensions.rename(it, newFileName) } == true) {
                        // Renaming does not change the path held by a File object, so a new File
                        // is built from the parent folder and the new name.
                        imgFile = File(imgFile?.parent, newFileName)
                    }
                    // The overlay is removed before sending, so a send that throws still closes
                    // the preview, and the error is only logged.
                    windowManager?.removeViewImmediate(parent)
                    try {
                        shareFile(inputStream, imgFile, mimetype, fileSize, fileName, timeTaken)
                    } catch (t: Throwable) {
                        LiveChatUtil.log(t)
                    }
                }

            } catch (t: Throwable) {
                // Any failure, including inflating the layout, is only logged and no preview is
                // shown.
                LiveChatUtil.log(t)
            }
        }
    }

    override fun sendMessageWithType(message: String, type: Message.Type?, value: Any?, meta: String?) {
        // A responded-message object is built only when at least one of type, value or meta is
        // given. Otherwise the text is sent as a plain message.
        val repliedMsgObj: Message.RespondedMessage? = if (type != null || value != null || meta != null) Message.RespondedMessage(type, value, meta) else null
        if (chat != null) {
            if (chatViewHolder.messageInput != null) {
                LiveChatUtil.hideKeyboard(chatViewHolder.messageInput)
            }
            // Only these two statuses send anything. With any other status the keyboard is hidden
            // and the message is dropped.
            if (chat?.status == 2) {
                sendReplyMessage(message, repliedMsgObj)
            } else if (chat?.status == 6) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    var consentMessage = getString(R.string.livechat_gdpr_chatconsent)
                    val gdprLearnMore = getString(R.string.livechat_gdpr_learnmore)
                    val hookUrl = LiveChatUtil.getChatConsentPolicyUrl()
                    var spannableMessage: SpannableString? = null
                    // Without a policy URL the consent text is shown without a link.
                    if (!TextUtils.isEmpty(hookUrl)) {
                        consentMessage = "$consentMessage $gdprLearnMore"
                        spannableMessage = SpannableString(consentMessage)
                        // The link covers only the appended learn-more text. For example, a 6-char
                        // consent text, a space and a 10-char link text give 17 chars, so the span
                        // runs from 7 to 17.
                        spannableMessage.setSpan(ContextLinkSpan(hookUrl, this), consentMessage.length - gdprLearnMore.length, consentMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableMessage.setSpan(ForegroundColorSpan(ThemeUtil.getAccentColor(activity)), consentMessage.length - gdprLearnMore.length, consentMessage.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    } else {
                        spannableMessage = SpannableString(consentMessage)
                    }
                    // Accepting continues through onRespondConfirmed, and cancelling hands the
                    // unsent text to onEditDialogDismissed.
                    MobilistenAlertDialog.show(
                        context,
                        getString(R.string.livechat_gdpr_chatconsent_title),
                        spannableMessage,
                        getString(R.string.livechat_gdpr_chatconsent_accept),
                        { dialog, which -> onRespondConfirmed(this, repliedMsgObj, message, dialog, which) },
                        negativeButtonText = getString(R.string.livechat_gdpr_chatconsent_decline),
                        negativeButtonTextColor = ThemeUtil.getColorFromAttr(context, R.attr.siq_chillie_red),
                        onCancelListener = { onEditDialogDismissed(this, message, it) }
                    )
                } else {
                    // The queued view is refreshed after either kind of send.
                    if (repliedMsgObj != null) {
                        handleOutgoingMessage(message, repliedMsgObj)
                    } else {
                        sendMessage(message)
                    }
                    showHideQueuedView()
                }
            }
        }
    }

    fun shareFile(
        inputStream: InputStream?,
        imageFile: File?,
        mimetype: String?,
        fileSize: Long,
        fileName: String?,
        messageTime: Long? = null,
        isVoiceNote: Boolean = false
    ) {
        // Sending always runs on the IO dispatcher, so it is safe to call from click listeners on
        // the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            sendFileStream(this@ChatFragment, inputStream, imageFile, fileName, fileSize, mimetype, messageTime, isVoiceNote)
        }
    }

    override fun onDepartmentClick(department: Department) {
        if(LiveChatUtil.requireChatGDPRConsent()) {
            // An empty message is passed because a department switch carries no typed text.
            showChatConsentDialog("") { dialog, which -> onDepartmentConfirmed(this, department, dialog, which) }
        } else {
            transferToDepartment(department)
        }
    }

    fun saveCapturedImage() {
        try {
            if (CapturedImageHolder.isImageCaptured && FileUtils.exists(CapturedImageHolder.imageFile)) {
                // The flag is cleared before copying, so if a later step throws, the same capture
                // is not shared again on the next call.
                CapturedImageHolder.isImageCaptured = false
                val fileName = CapturedImageHolder.imageFile.name
                val file = ImageUtils.putImageInSdcard(CapturedImageHolder.imageFile, fileName)
                // The type is fixed as a JPEG image, and the size is read from the copied file
                // rather than the original.
                shareFile(null, file, "image/jpg", file.length(), fileName)
                // The holder is cleared only after the send has been queued.
                CapturedImageHolder.imageFile = null
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
    }
}
