package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.ui.ConversationsHelper
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import formatting.TextFormatter
import listeners.AttachmentActions
import listeners.AttachmentRequestListener
import listeners.BundleFactory
import listeners.ChatActionListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import prefs.AppPrefs
import utils.FileUtils
import utils.ThemeUtil
import utils.ViewBackgroundUtil
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder
import kotlinx.coroutines.Job
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, AttachmentActions,
    ChatActionListener, View.OnTouchListener, InputCardListener, BundleFactory, GetMessageUseCase,
    AttachmentRequestListener {
    private var inputViewHolder: MenuViewHolder? = null
    private var chatInputHolder: AttachmentViewHolder? = null
    private var hasHandOff: Boolean = false
    private lateinit var gson: Lazy<Gson>
    private var conversationId: String? = null
    private var handOffAcknowledgement: String? = null
    private lateinit var fileLauncher: f.c_2<Intent>
    private var mediaUri: Uri? = null
    private var handler: Handler? = null
    private var layoutManager: LinearLayoutManager? = null
    private var lastTimestamp: Long = 0
    private var lastMessage: Message? = null
    private var coroutineJob: Job? = null
    private lateinit var chatViewHolder: ChatViewHolder

    private var firstVisibleOffset = 0
    private var pendingCount = 0
    private var messageCount = 0
    private var inputFocused = false
    private var chat: SalesIQChat? = null
    private var chatId: String? = null
    private var toolbar: Toolbar? = null
    private var actionBar: androidx.appcompat.app.a_2? = null
    private val maxLength = SIQ_MAX_MESSAGE_LENGTH
    private var messageHandler: RecordingTimerHandler? = null
    private var isTyping: Boolean = false
    private var pendingText: String = ""
    private var refreshHandler: Handler? = null
    private var isFormShown: Boolean = false
    private var messagesAdapter: MessagesAdapter? = null
    private var isLoading: Boolean = false

    companion object

    /**
     * Every message posted to this handler runs handleBottomView on the main thread, whatever its
     * contents.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    fun onEmailTranscriptClick() {
        val context: Context? = context
        // With no context the builder is null, and every builder and dialog call below does
        // nothing.
        val builder: AlertDialog.Builder? = if (context != null) MobilistenAlertDialog.createBuilder(context) else null
        val parentLayout = LinearLayout(activity)
        val lparams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        parentLayout.layoutParams = lparams
        val emailView = EditText(activity)
        emailView.typeface = AppPrefs.getTypeface()
        val elparams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        elparams.setMargins(
            AppPrefs.dpToPx(16f),
            AppPrefs.dpToPx(16f),
            AppPrefs.dpToPx(16f),
            0
        )
        emailView.layoutParams = elparams
        // The field is prefilled only when the visitor's email is already known.
        if (FileUtils.isNotNull(ZohoLiveChat.VisitorInfo.getEmail())) {
            setMessageText(emailView, ZohoLiveChat.VisitorInfo.getEmail())
        }
        parentLayout.addView(emailView)
        builder?.setView(parentLayout)
        builder?.q(R.string.livechat_messages_email_dialog_title)
        builder?.setPositiveButton(R.string.livechat_messages_email_send) { dialog, which ->
            confirmEmailAndSend(emailView, this@ChatFragment, dialog, which)
        }
        val eDialog = builder?.create()
        eDialog?.let {
            // The keyboard is hidden before the dialog is dismissed.
            MobilistenAlertDialog.setupButtons(it) {
                LiveChatUtil.hideKeyboard(emailView)
                it.dismiss()
            }
        }
        eDialog?.setOnShowListener { dialog ->
            onEmailDialogShow(eDialog, this@ChatFragment, parentLayout, emailView, dialog)
        }
        eDialog?.show()
    }

    override fun openFile(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The receiving app gets read access to the content URI built below through this flag.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // The URI is null when the fragment is detached. The authority must match the provider
        // declared for this package with the ".siqfileprovider" suffix.
        val uri = activity?.let {
            FileProvider.getUriForFile(
                it,
                MobilistenUtil.getPackageName() + ".siqfileprovider",
                file
            )
        }
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.name)
        val type = (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*").let {
            if (it.startsWith("text/")) {
                "text/*"
            } else {
                it
            }
        }
        intent.setDataAndType(uri, type)
        // With no app able to handle this type, a toast is shown instead of the exception
        // escaping.
        try {
            activity?.startActivity(intent)
        } catch (ae: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.livechat_messages_attachment_notopen, Toast.LENGTH_SHORT).show()
        }
    }

    fun refreshChat() {
        // The chat's own id is used when a chat exists, then chatId, and "temp_chid" when both are
        // missing.
        AppPrefs.setChatActive(AppPrefs.isChatActive(), if (FileUtils.isNotNull(chat)) chat?.chid else (chatId ?: "temp_chid"))
        handleBottomView()
        updateQueueLayout()
        updateAttachmentButton()
        updateSubtitle()
        updateOfflineMessage()
        sendTextMessageDefaults()
    }

    override fun onImageClick(imageView: ImageView, message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.messageInput)
            val imageFragment = ImageViewerFragment()
            val bundle = Bundle()
            // Captured before the viewer opens. When the viewer's view is destroyed, messages are
            // refreshed only if the list was at position 0 at this point.
            val isScrolledToEnd = getFirstVisiblePosition() == 0
            imageFragment.setOnDestroyViewCallback {
                chatViewHolder.parentLayout.setPadding(0, 0, 0, 0)
                chatViewHolder.parentLayout.post {
                    if (isScrolledToEnd)
                        refreshMessages(this@ChatFragment)
                }
            }
            bundle.putString("chat_id", chat?.chid)
            bundle.putString("message_id", message.id)
            // Prefers the server time and falls back to the client time when the server time is
            // zero or negative. For example, serverTime 0 and clientTime 1700 gives 1700.
            bundle.putLong("time", message.serverTime.let { if (it <= 0L) null else it } ?: message.clientTime)
            // Senders whose id starts with "$" are labelled with the localized "you" string. Any
            // other sender uses the formatted display name.
            if (message.sender?.startsWith("$") == true && FileUtils.isNotNull(context)) {
                context?.resources?.getString(R.string.livechat_messages_you)?.let {
                    bundle.putString("display_name", it)
                }
            } else {
                bundle.putString("display_name", TextFormatter.getInstance().format(message.displayName).toString())
            }

            message.attachment?.let {
                it.fileName?.let {
                    bundle.putString("file_name", it)
                }
            }
            imageFragment.arguments = bundle
            if (FileUtils.isNotNull(activity)) activity?.supportFragmentManager?.s()?.apply {
                z(true)
                c(R.id.siq_articles_framelayout, imageFragment, ImageViewerFragment::class.java.name)
                addToBackStack(ImageViewerFragment::class.java.name)
                j()
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
    }

    fun onMessagesLoaded(messages: List<Message>) {
        // Cleared on every load, so a hand-off offer from an earlier list never carries over.
        hasHandOff = false
        // Only the first message is checked, and only while the chat has status 2 and a bot
        // attender. That message must not be a typing indicator, must come from a bot and must
        // have canHandOff set.
        if (chat?.status == 2 && chat?.isBotAttender == true) {
            messages.firstOrNull()?.let {
                if (it.isTyping == null && it.isBot && FileUtils.isNotNull(it.meta) && it.meta?.canHandOff == true) {
                    it
                } else null
            }?.let {
                hasHandOff = true
                it.meta?.handOffConfiguration?.let { configuration ->
                    conversationId = configuration.text
                    handOffAcknowledgement = configuration.acknowledgement
                }
            }
        }

        if (!AppPrefs.isHandOffDisabled()) {
            chatViewHolder.noInternetLayout.visibility = View.VISIBLE
        } else {
            chatViewHolder.noInternetLayout.visibility = View.GONE
        }

        if (hasHandOff && AppPrefs.isHandOffDisabled()) {
            chatViewHolder.actionLayout.visibility = View.VISIBLE
            // An empty or null configuration text or acknowledgement leaves the current label text
            // unchanged.
            if (!conversationId.isNullOrEmpty()) {
                chatViewHolder.transferContent.text = conversationId
            }
            if(!handOffAcknowledgement.isNullOrEmpty()){
                chatViewHolder.transferYesText.text = handOffAcknowledgement
            }

            chatViewHolder.transferYes.setOnClickListener { view -> onHandOffClicked(this@ChatFragment, view) }
        } else {
            chatViewHolder.actionLayout.visibility = View.GONE
        }
    }

    /**
     * chatId is not used here. Only the message text and question id are submitted.
     */
    fun onQuestionClick(chatId: String, message: String, questionId: String) {
        submitFeedback(message, questionId)
    }

    fun updateQueueLayout() {
        val chat = chat

        if (FileUtils.isNotNull(chat) && chat?.canShowQueueLayout() == true) {
            // Read before the banner becomes visible. onQueueLayoutShown is posted so it runs
            // after the banner has been laid out.
            val isScrolledToEnd = getFirstVisiblePosition() == 0
            chatViewHolder.queueParent.visibility = View.VISIBLE
            chatViewHolder.queueParent.post {
                onQueueLayoutShown(isScrolledToEnd, this@ChatFragment)
            }

            // There are three banner styles. Title only is centred with its own colour and no
            // position box. Position disabled is start-aligned without the box. Otherwise the box
            // is shown with the padded position.
            if (ConversationsHelper.isQueuePositionEnabled().not() && ConversationsHelper.isQueueTitleOnly()) {
                val params: LinearLayout.LayoutParams =
                    chatViewHolder.queueTitle.layoutParams as LinearLayout.LayoutParams
                params.gravity = Gravity.CENTER_HORIZONTAL
                chatViewHolder.queueTitle.layoutParams = params
                chatViewHolder.queueTitle.setTextColor(
                    ThemeUtil.resolveColor(
                        chatViewHolder.queueTitle.context, R.attr.siq_chat_queue_banner_only_title_text_color
                    )
                )
                ViewBackgroundUtil.hide(chatViewHolder.queuePositionParent)
            } else if (ConversationsHelper.isQueuePositionEnabled().not()) {
                val params: LinearLayout.LayoutParams =
                    chatViewHolder.queueTitle.layoutParams as LinearLayout.LayoutParams
                params.gravity = Gravity.START
                chatViewHolder.queueTitle.layoutParams = params
                chatViewHolder.queueTitle.setTextColor(
                    ThemeUtil.resolveColor(
                        chatViewHolder.queueTitle.context, R.attr.siq_chat_queuebanner_title_textcolor
                    )
                )
                ViewBackgroundUtil.hide(chatViewHolder.queuePositionParent)
            } else {
                val params: LinearLayout.LayoutParams =
                    chatViewHolder.queueTitle.layoutParams as LinearLayout.LayoutParams
                params.gravity = Gravity.START
                chatViewHolder.queueTitle.layoutParams = params
                chatViewHolder.queueTitle.setTextColor(
                    ThemeUtil.resolveColor(
                        chatViewHolder.queueTitle.context, R.attr.siq_chat_queuebanner_title_textcolor
                    )
                )
                // Pads the queue position to at least two digits: 3 shows as "03", 12 as "12" and
                // 123 as "123".
                val integerFormat: NumberFormat = DecimalFormat("00")
                val queuePosition =
                    integerFormat.format(LiveChatUtil.getLong(chat?.queuePosition))
                chatViewHolder.queuePosition.text = queuePosition
                ViewBackgroundUtil.show(chatViewHolder.queuePositionParent)
            }

            // The countdown starts only when start time, end time and queue position are all
            // positive. Its length is position times queueEndTime, so position 3 with queueEndTime
            // 60 gives 180. Otherwise the banner is hidden again and any running timer is
            // cancelled.
            if (chat!!.queueStartTime > 0 && chat!!.queueEndTime > 0 && chat!!.queuePosition > 0) {
                startCountdown(
                    chat!!.queueStartTime,
                    (LiveChatUtil.getInteger(chat!!.queuePosition.toLong() * chat!!.queueEndTime))
                )
            } else {
                chatViewHolder.queueParent.visibility = View.GONE
                if (FileUtils.isNotNull(chatInputHolder)) {
                    val countDownTimer = chatInputHolder as AttachmentViewHolder
                    countDownTimer.cancel()
                }
            }
        } else {
            chatViewHolder.queueParent.visibility = View.GONE
            if (FileUtils.isNotNull(chatInputHolder)) {
                val countDownTimer = chatInputHolder as AttachmentViewHolder
                countDownTimer.cancel()
            }
        }

        activity?.invalidateOptionsMenu()
    }

    override fun onMessageMenuClick(message: Message, position: Int) {
        showMessageActions(message)
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun onAttachmentRequest(message: Message) {
        // Nothing is launched when the input card has no allowed extensions.
        message.meta?.inputCard?.allowedFileExtensions?.let {
            val intent =
                Intent(Intent.ACTION_GET_CONTENT)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypesFromExtensions(it))
            // Multiple selection is enabled only when the card allows more than one file.
            if (message.meta.inputCard.maximumLimit > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            intent.type = "*/*"
            // Restricts the picker to content that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            fileLauncher.a(intent)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    class MessageOffset(val message: Message, val offset: Int)
}
