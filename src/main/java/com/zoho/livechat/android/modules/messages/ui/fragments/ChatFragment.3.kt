package com.zoho.livechat.android.modules.messages.ui.fragments

import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import com.zoho.livechat.android.modules.messages.domain.entities.MessageTextUtils
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.messages.ui.bottomsheets.MessageActionsBottomSheet
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.livechat.android.utils.WavAudioRecorder
import common.AppPrefs
import common.TimeUtil
import extensions.hide
import extensions.isNotNull
import extensions.show
import formatters.MessageTextFormatter
import listeners.AttachmentActions
import listeners.BundleFactory
import listeners.ChatCallbackListener
import listeners.ChatStateListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatCountdownTimer
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder
import java.io.File
import kotlinx.coroutines.Job

internal class ChatFragment :
    BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    AttachmentActions,
    ChatStateListener,
    View.OnTouchListener,
    InputCardListener,
    BundleFactory,
    GetMessageUseCase,
    ChatCallbackListener {
    private val cameraPermissionLauncher: ActivityResultLauncher<String>
    private val documentLauncher: ActivityResultLauncher<String>

    private var lastMessage: Message? = null
    private var chat: SalesIQChat? = null

    private lateinit var chatViewHolder: ChatViewHolder
    private var messagesAdapter: MessagesAdapter? = null
    private var inputViewHolder: MenuViewHolder? = null
    private var actionBar: ActionBar? = null
    private var coroutineJob: Job? = null
    private var chatInputHolder: AttachmentViewHolder? = null
    private var attachmentHolder: ChatCountdownTimer? = null
    private var toolbar: Toolbar? = null
    private var layoutManager: LinearLayoutManager? = null
    private var mediaUri: Uri? = null
    private var pendingCount: Int = 0
    private var messageCount: Int = 0
    private var overlayView: View? = null
    private var lastInputText: String = ""
    private var isChatInputDisabled: Boolean = false

    companion object

    private fun showMessageActions(data: MessageActionsBottomSheet.MessageOperationData) {
        val binding = chatViewHolder
        // The draft is saved only when no edit is already in progress. Moving from one edit to
        // another keeps the text typed before the first edit.
        if (chatViewModel.currentEditMessage.value == null) {
            chatViewModel.originalMessageContent.value = chatViewHolder.msgEditText.text.toString()
        }
        val message = data.message
        // The close listener is set once per fragment, and the flag guards against adding it
        // again.
        if (!isEditListenerSet) {
            binding.editOrReplyClose.setOnClickListener { view ->
                binding.editReplyLayout.elevation = 0f
                updateAdvertiseBadge()
                setChatViewPercentage(0f)
                binding.bottomSeparator.visibility = View.VISIBLE
                // Only an edit replaces the draft, so closing it puts the saved text back. Closing
                // a reply leaves the typed text as it is.
                if (chatViewModel.currentEditMessage.value != null) {
                    chatViewHolder.msgEditText.setText("${chatViewModel.originalMessageContent.value}")
                    chatViewHolder.msgEditText.setSelection(chatViewHolder.msgEditText.length())
                }
                chatViewModel.resetMessageActionState()
            }
            isEditListenerSet = true
        }
        val layout = binding.editReplyLayout

        if (message.isNotNull()) {
            activity?.let {
                if (data.action == MessageAction.Edit) {
                    binding.editOrReplyAttachmentImage.hide()
                    binding.editOrReplyPreviewImage.hide()
                    chatViewModel.replyMessageUId.value = null
                    chatViewModel.currentEditMessage.value = message
                    binding.editOrReplyTitle.text = getString(R.string.mobilisten_message_status_edit)
                    binding.editOrReplyMessage.text =
                        MessageTextUtils.format(message, binding.editOrReplyMessage.textSize)
                    binding.msgEditText.setText(message.content)
                    binding.msgEditText.setSelection(binding.msgEditText.length())
                } else if (data.action == MessageAction.Reply) {
                    chatViewModel.currentEditMessage.value = null
                    chatViewModel.replyMessageUId.value = message.uniqueID
                    binding.editOrReplyTitle.text =
                        if (LiveChatUtil.showVisitorName()) {
                            MessageTextFormatter.getInstance().format(
                                message.displayName,
                                binding.editOrReplyTitle.textSize - AppPrefs.dp(4f)
                            )
                        } else {
                            // A null sender, or one starting with "$", is labelled with the "you"
                            // string instead of a display name.
                            if (message.sender == null || message.sender?.startsWith("$") == true) {
                                requireActivity().getString(R.string.livechat_messages_you)
                            } else {
                                MessageTextFormatter.getInstance().format(
                                    message.displayName,
                                    binding.editOrReplyTitle.textSize - AppPrefs.dp(4f)
                                )
                            }
                        }
                    binding.editOrReplyMessage.text =
                        MessageTextUtils.format(message, binding.editOrReplyMessage.textSize)
                    var drawableId: Int? = null

                    when (message.messageType) {
                        Message.Type.Image -> {
                            drawableId = R.drawable.salesiq_vector_image
                        }

                        Message.Type.File -> {
                            drawableId = R.drawable.ic_salesiq_file_filled
                        }

                        Message.Type.Audio -> {
                            drawableId =
                                if (message.attachment?.attachmentType == Message.Attachment.AttachmentType.VoiceNote) {
                                    R.drawable.ic_microphone
                                } else {
                                    R.drawable.salesiq_ic_audio
                                }
                        }

                        Message.Type.Video -> {
                            drawableId = R.drawable.salesiq_ic_video
                        }

                        Message.Type.Article -> {
                            drawableId = R.drawable.ic_salesiq_article_filled
                        }

                        else -> {}
                    }

                    // Only attachment message types get an icon. Other types hide the image so an
                    // icon from an earlier reply does not stay on screen.
                    drawableId?.let { drawable ->
                        binding.editOrReplyAttachmentImage.setImageDrawable(
                            context?.let {
                                LiveChatUtil.changeDrawableColor(
                                    it,
                                    drawable,
                                    ThemeUtils.getThemeColor(
                                        context,
                                        R.attr.siq_text_tertiary_color
                                    )
                                )
                            }
                        )
                        binding.editOrReplyAttachmentImage.show()
                    } ?: binding.editOrReplyAttachmentImage.hide()
                }
            }
        } else {
            binding.bottomSeparator.visibility = View.VISIBLE
        }
        binding.editReplyLayout.elevation = AppPrefs.dp(1f).toFloat()

        // A layoutBias of 0 means the panel is still closed, so it is measured and animated open.
        // Otherwise only the image content is refreshed.
        if (layoutBias == 0.0f) {
            chatViewHolder.advertiseBadgeParent.hide()
            val heightSpec = 0

            // Measure the full height first, then collapse the layout so it can be animated open.
            layout.measure(
                View.MeasureSpec.makeMeasureSpec(
                    (layout.parent as ViewGroup).width,
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                )
            )
            layout.layoutParams.height = heightSpec

            layout.layoutParams = layout.layoutParams
            // This reads the natural height from the UNSPECIFIED measure. It must happen before
            // the second measure, which sets the measured height to 0.
            val measuredHeight = layout.measuredHeight
            // Measure again with an exact zero height so the collapsed state is applied.
            layout.measure(
                View.MeasureSpec.makeMeasureSpec(
                    (layout.parent as ViewGroup).width,
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.EXACTLY
                )
            )
            layout.layoutParams.height = heightSpec
            layout.layoutParams = layout.layoutParams

            if (data.action == MessageAction.Reply || data.action == MessageAction.Edit) {
                binding.msgEditText.requestFocus()
                // Edit and reply both focus the input and force the keyboard open so typing can
                // start at once.
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(binding.msgEditText, 0)
            }
            // The first visible position is captured before the animation starts. If it was 0,
            // scrollToTopAndRefresh runs on every frame.
            val position = firstVisiblePosition
            clearEditState()
            val animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("height", AppPrefs.dp(1f), measuredHeight)
            )
            animator.duration = 120
            animator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int

                val layoutParams: ViewGroup.LayoutParams = layout.layoutParams
                layoutParams.height = value
                layout.layoutParams = layoutParams

                if (position == 0) scrollToTopAndRefresh()
                if (layoutBias == 0f) {
                    // While the bias is still 0 and the current measured height differs from the
                    // full height, the chat view is set to 0.1 and the separator is hidden.
                    if (measuredHeight != layout.measuredHeight) {
                        setChatViewPercentage(0.1f)
                        binding.bottomSeparator.hide()
                    }
                }
            }

            animator.addListener(LayoutResetAnimatorListener(layout, position, this, message, binding))
            animator.start()
        } else {
            loadMessageImage(message, binding)
        }
    }

    class MessageOffset(val message: Message, val offset: Int)

    private var isEditListenerSet: Boolean = false
    private var handler: Handler? = null
    private var refreshHandler: Handler? = null
    private var audioRecorder: WavAudioRecorder? = null
    private var departmentId: String? = null

    /**
     * This handler runs on the main looper and calls handleBottomView for every message it
     * receives, whatever its content.
     */
    private inner class MainHandler :
        Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private fun onPromptConfirmed(
        fragment: ChatFragment,
        message: String,
        dialog: DialogInterface,
        which: Int
    ) {
        // The flag is removed from the arguments so later reads of the bundle no longer find it.
        fragment.arguments?.remove("is_from_start_chat")
        // The message text is filled in only when no overlay is shown. With an overlay, the send
        // button is disabled instead.
        if (fragment.overlayView == null) {
            fragment.setMessageText(fragment.chatViewHolder.msgEditText, message)
        } else {
            fragment.updateSendButton(false)
        }
        dialog.dismiss()
    }

    private fun onPromptDismissed(
        fragment: ChatFragment,
        message: String,
        dialog: DialogInterface
    ) {
        if (fragment.overlayView == null) {
            fragment.setMessageText(fragment.chatViewHolder.msgEditText, message)
        }
    }

    private fun onDepartmentConfirmed(
        fragment: ChatFragment,
        department: Department,
        dialog: DialogInterface,
        which: Int
    ) {
        fragment.overlayView.hide()
        fragment.saveGdprConsent()
        fragment.transferToDepartment(department)
    }

    /**
     * Besides hiding the input views, this removes the text watcher and the editor action
     * listener, so typing and the IME action have no effect.
     */
    private fun hideChatInputIfDisabled(fragment: ChatFragment) {
        if (fragment.isChatInputDisabled) {
            fragment.chatViewHolder.inputLayout.visibility = View.GONE
            fragment.chatViewHolder.inputOptionsLayout.visibility = View.GONE
            fragment.chatViewHolder.msgEditText.removeTextChangedListener(fragment)
            fragment.chatViewHolder.msgEditText.setOnEditorActionListener(null)
            LiveChatUtil.hideKeyboard(fragment.chatViewHolder.inputLayout)
        }
    }

    private fun onFilePickerResult(
        fragment: ChatFragment,
        result: ActivityResult
    ) {
        val message = fragment.lastMessage
        var shouldProceed = true
        // Only successful picks for a WidgetFileUpload message are handled. Any other result is
        // ignored.
        if (result.resultCode == Activity.RESULT_OK && message?.messageType == Message.Type.WidgetFileUpload) {
            if (result.data?.clipData == null && result.data?.data == null) {
                // If the result holds neither clipData nor a single URI, there is nothing to
                // upload.
                MobilistenUtil.showToast(R.string.mobilisten_file_uri_error, 0)
                return
            }

            // Multi-select results come in clipData and take priority over the single data URI.
            // The !! relies on the check above, which makes sure at least one of the two is
            // non-null.
            val uriList = result.data
                ?.clipData
                ?.let { clipData -> List(clipData.itemCount) { index -> clipData.getItemAt(index).uri } }
                ?: listOf(result.data?.data!!)

            val minimumLimit = message.meta?.inputCard?.minimumLimit ?: -1
            val maximumLimit = message.meta?.inputCard?.maximumLimit ?: -1

            // Both bounds are inclusive. With min 1 and max 3, picking 3 files passes and 4 files
            // opens the maximum-limit dialog. When the input card has no limits, both are -1, so
            // this check fails and the maximum-limit dialog shows.
            if (minimumLimit <= uriList.size && uriList.size <= maximumLimit) {
                var messageTime = TimeUtil.now()

                val messagesList = mutableListOf<Message>()
                val filesList = mutableListOf<File>()

                for (uri in uriList) {
                    // Each URI is handled on its own. A failure is logged and the loop goes on,
                    // but shouldProceed turns false, so nothing from this pick is sent.
                    runCatching {
                        val fileSize = uri.getFileSize()
                        // 10 MB per file
                        if (fileSize <= 10485760L) {
                            // A URI with no path cannot be copied to the cache. It shows an error
                            // and blocks sending.
                            if (uri.path != null) {
                                val inputStream = openStreamFromUri(uri)
                                val fileName = ImageUtils.getFileNameFromUri(uri)
                                val createdFile = ImageUtils.writeFileToCacheDirectory(
                                    inputStream,
                                    ImageUtils.getFileName(fileName, messageTime)
                                )!!

                                filesList.add(createdFile)
                                val mimeType = context?.contentResolver?.getType(uri)
                                val fileMessage = createFileMessage(createdFile, mimeType, fileSize, fileName, messageTime)
                                // createFileMessage may return null. The cached file is still kept
                                // in filesList, but no message is added for it.
                                fileMessage?.let { messagesList.add(it) }
                            } else {
                                MobilistenUtil.showToast(R.string.mobilisten_file_uri_error, 0)
                                shouldProceed = false
                            }
                        } else {
                            fragment.showFileSizeLimitDialog(true) { dialog, which ->
                                fragment.onRetryDialogClick(fragment, message, dialog, which)
                            }
                            shouldProceed = false
                        }
                    }.onFailure {
                        shouldProceed = false
                        LiveChatUtil.log(it)
                    }
                    // This runs for every URI, even one that failed, so each file gets a distinct
                    // time. Starting at T, three files get T, T+1 and T+2 for their cache names
                    // and message times.
                    messageTime++
                }

                // Sending happens only when a chat exists, every file passed, and chid, visitorid
                // and rchatid are all set.
                fragment.chat?.let { chat ->
                    if (shouldProceed) {
                        if (chat.chid.isNotNull() && chat.visitorid.isNotNull() && chat.rchatid.isNotNull()) {
                            // Every message carries the same list of all the file ids, so the
                            // batch goes out as one message.
                            val inputFileIds = ArrayList(messagesList.map { it.id })
                            chatViewModel.sendAllAsSingleMessage(
                                chat.convID,
                                chat.chid,
                                chat.visitorid!!,
                                messagesList.map {
                                    it.copy(
                                        extras = it.extras?.copy(inputFileIds = inputFileIds)
                                    )
                                }
                            )
                        }
                    }
                }
            } else {
                if (minimumLimit > uriList.size) {
                    fragment.showFileLimitError(minimumLimit) { dialog, which ->
                        fragment.onResendDialogPositive(fragment, message, dialog, which)
                    }
                } else {
                    fragment.showFileLimitDialog(maximumLimit) { dialog, which ->
                        fragment.onResendDialogNegative(fragment, message, dialog, which)
                    }
                }
            }
        }
    }
}
