package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import bx.ProactiveQuestionTask
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.modules.messages.ui.bottomsheets.MessageActionsBottomSheet
import com.zoho.livechat.android.modules.messages.ui.helpers.MessagesRecyclerItemTouchHelper
import com.zoho.livechat.android.modules.messages.ui.helpers.MessagesTouchHelperCallback
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.ChatConstants
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.ZohoSalesIQ
import d00.AttachmentActions
import d00.ChatEventListener
import d00.ChatInputListener
import d00.ChatSuggestionListener
import d00.InputCardListener
import d00.MessageActionListener
import dx.AppPrefs
import dx.TimeUtil
import ex.ScreenshotPromptState
import f00.isNotNull
import ui.binding.MessageLoadingDialogBinding
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.ApplicationManager
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder
import app.chat.view.QueueViewHolder
import app.ui.imagepreview.DialogOptionsAdapter

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, AttachmentActions,
    ChatEventListener,
    View.OnTouchListener,
    InputCardListener,
    ChatInputListener,
    MessageActionListener,
    ChatSuggestionListener {

    class MessageScrollData(val message: Message, val offset: Int)

    /**
     * Bound to the main looper, so delayed refreshes of the chat input run on the UI thread.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            refreshChatInput()
        }
    }

    companion object {
        private var defaultLimit: Int? = null

        /**
         * Extensions that MimeTypeMap doesn't know are dropped, so the result can be shorter than
         * the input or empty. Duplicates are kept.
         */
        private fun getMimeTypes(extensions: List<String>): Array<String> {
            val mimeTypes = ArrayList<String>()
            for (extension in extensions) {
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                if (mimeType != null) {
                    mimeTypes.add(mimeType)
                }
            }
            return mimeTypes.toTypedArray()
        }
    }

    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var messagesAdapter: MessagesAdapter? = null
    private var chat: SalesIQChat? = null
    private var actionBar: androidx.appcompat.app.a_2? = null
    private var toolbar: Toolbar? = null
    private var handler: Handler? = null
    private var refreshHandler: Handler? = null
    private var pendingText: String = ""
    private var attachmentViewHolder: AttachmentViewHolder? = null
    private var queueViewHolder: QueueViewHolder? = null
    private var menuViewHolder: MenuViewHolder? = null
    private var wavAudioRecorder: WavAudioRecorder? = null
    private var mediaUri: Uri? = null
    private var isRecording: Boolean = false
    private var firstVisibleOffset: Int = 0
    private var pendingCount: Int = 0
    private var lastTimestamp: Long = 0L
    private var recordingTimer: Int = 0
    private val maxLength: Int = 3600
    private var isLoading: Boolean = false
    private var chatHandler: ChatHandler? = null
    private var attachmentOptionsDialog: AlertDialog? = null
    private var autoScrollEnabled: Boolean = true
    private var chatId: String? = null
    private var conversationId: String? = null
    private var departmentId: String? = null
    private var visitorQuestion: String? = null
    private var scrollListener: MessagesScrollListener = MessagesScrollListener()
    lateinit var chatViewModel: ChatViewModel
    private var isScrolledToEnd: Boolean = false
    private var draftMessage: String? = null
    private var editedMessageId: String? = null
    private var initialLayoutDone: Boolean = false

    /**
     * Result launchers are registered during construction, as the Activity Result API requires
     * registration before the fragment is created.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onPermissionResult(isGranted)
        }

    private val audioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onRecordAudioPermissionResult(isGranted)
        }

    private var messageJob: Job? = null

    private val gson: Gson by lazy {
        Gson()
    }

    private val messageActionsBottomSheetView: MessageActionsBottomSheet by lazy {
        MessageActionsBottomSheet(::onMessageActionClick)
    }

    private var lastMessage: Message? = null

    private var activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleActivityResult(result)
        }

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        onGlobalLayoutChanged()
    }

    private var isKeyboardVisible: Boolean = false
    private var isViewCreated: Boolean = false
    private var isReceiverRegistered: Boolean = false

    private val messageItemTouchHelper: MessagesTouchHelperCallback by lazy {
        // Swipe direction follows the layout direction (4 = left, 8 = right)
        MessagesTouchHelperCallback(
            MessagesRecyclerItemTouchHelper(0, if (MobilistenUtil.isRtl()) 4 else 8, ::onMessageSwiped)
        )
    }

    /**
     * Loaded on first access. If there is no context at that moment, null is cached for the rest
     * of the fragment's life.
     */
    private val slideUpAnimation: Lazy<Animation?> = lazy {
        context?.let {
            AnimationUtils.loadAnimation(it, R.anim.siq_slide_up)
        }
    }

    private val slideDownAnimation: Lazy<Animation?> = lazy {
        context?.let {
            AnimationUtils.loadAnimation(it, R.anim.siq_slide_down)
        }
    }

    private var isChatOpened: Boolean = false

    private val mobilistenBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Handled in the fragment's lifecycle scope, so work still running is cancelled when
            // the fragment is destroyed.
            this@ChatFragment.lifecycleScope.launch {
                handleMobilistenBroadcast(intent, this@ChatFragment)
            }
        }
    }

    private val filePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onFilePickerResult(result)
        }

    private val cameraLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onCameraResult(result)
        }

    private var overlayView: View? = null
    private var keyboardHeight: Int? = null
    private var scrollPosition: Int? = null
    private var isFormSubmitted: Boolean? = null
    private var isInputHidden: Boolean? = null

    /**
     * Read once per fragment instance. Later changes to the WMS ID are not seen.
     */
    private val visitorWmsId: String by lazy {
        LiveChatUtil.getWMSID()
    }

    private val isFileSharingEnabled: Boolean by lazy {
        LiveChatUtil.isFileSharingEnabled()
    }

    private val isVoiceMessageEnabled: Boolean by lazy {
        LiveChatUtil.isVoiceMessageEnabled()
    }

    private var pendingMessageTime: Long? = null
    private var isFirstLoad: Boolean = true
    private var isPaused: Boolean = false
    private var isReconnecting: Boolean = false

    private val messageScrollDataHelper: MutableStateFlow<MessageScrollData?> by lazy {
        MutableStateFlow<MessageScrollData?>(null)
    }

    /**
     * The first access inflates the overlay and adds it to the fragment's root view, so the view
     * must exist by then. If the root isn't a ViewGroup, the overlay is created but never
     * attached.
     */
    private val loadMessagesDialogView by lazy {
        val binding = MessageLoadingDialogBinding.inflate(
            layoutInflater,
            view as? ViewGroup,
            false
        ).apply {
            // Expects the modal background to be a GradientDrawable. Any other drawable throws
            // here.
            val background = modalBackground.background as GradientDrawable
            background.setColor(ThemeUtils.getColorFromAttr(context, R.attr.siq_dialog_background_color))
            modalBackground.background = background
            root.setBackgroundColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.dim_background_color,
                    context?.theme
                )
            )
        }
        (view as? ViewGroup)?.addView(binding.root)
        binding.root
    }

    private var pendingScrollMessage: Message? = null
    private var pendingScrollPosition: Int? = null

    private fun sendProactiveQuestion(chat: SalesIQChat?) {
        if (chat != null && chat.deptid != null) {
            val preferences = AppPrefs.getPreferences()
            // Falls back to an empty time when the preference is absent or preferences are
            // unavailable.
            val questionTime = preferences?.getString("proactive_question_time", "")
            val proactiveQuestionTask = ProactiveQuestionTask(
                chat.question,
                questionTime,
                chat.chid,
                chat.convID
            )
            // When not connected, the task is queued to run after connecting rather than being
            // dropped.
            if (LiveChatAdapter.isConnected()) {
                proactiveQuestionTask.start()
            } else {
                TimeUtil.connect()
                TimeUtil.addPendingTask(proactiveQuestionTask)
            }
        }
    }

    private fun getRecordingDuration(): Int {
        // Integer division truncates, so 35 gives 3.
        return recordingTimer / 10
    }

    private fun leaveMissedConversation(temporaryChatId: String?) {
        val chat = LiveChatUtil.getChat(temporaryChatId)
        // A chat with status 7 is not left as missed. Its queue layout is refreshed instead.
        if (chat.isNotNull() && chat.deptid.isNotNull() && chat.status != 7) {
            // The typed text is cleared before the leave request is sent.
            chatViewHolder.messageEditText.setText("")
            chatViewModel.leaveAsMissedConversation(
                chat.chid, chat.convID, chat.deptid!!,
                chat.question, ZohoSalesIQ.ActivityUtil.getPageTitle(activity)
            )
        } else {
            updateQueueLayout()
            ChatConstants.refresh()
        }
    }

    private val activityRootView: View?
        get() = activity?.window?.decorView?.rootView

    private fun onRecordAudioPermissionResult(isGranted: Boolean) {
        if (!isGranted) {
            // A rationale means the user can still be asked again, so a toast is enough. Otherwise
            // the permission can only be granted from the settings dialog. A granted result needs
            // no action.
            if (shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                MobilistenUtil.showToast(R.string.mobilisten_permission_microphone_denied, 0)
            } else {
                PermissionUtil.showPermissionSettingsDialog(
                    activity, 305,
                    resources.getString(R.string.livechat_permission_microphone)
                )
            }
        }
    }

    private fun getInputStream(uri: Uri?): InputStream? {
        var inputStream: InputStream? = null
        runCatching {
            if (uri.toString().startsWith("content://")) {
                activity?.contentResolver?.let {
                    inputStream = it.openInputStream(uri!!)
                }
            } else {
                inputStream = FileInputStream(uri?.path)
            }
        }.onFailure {
            LiveChatUtil.log(it)
        }
        return inputStream
    }

    /**
     * Gives false when the chat, the layout manager or the last message is missing.
     */
    private fun shouldHideMessageInput(): Boolean {
        var hideInput = false
        if (chat.isNotNull() && layoutManager.isNotNull()) {
            val message = chatViewModel.messagesStateFlow.value?.lastOrNull()
            if (message != null) {
                if (chat?.isBotAttender == true) {
                    // For bot chats, the input is hidden when the last message came from the
                    // visitor or is an input card.
                    hideInput = if (message.sender != LiveChatUtil.getAnnonID() && !message.isInputCard) {
                        val meta = message.meta
                        if (meta != null && !message.isUnImplementedCard) {
                            val action = meta.action
                            if (action != null && action.equals("pending", true)) {
                                // A "pending" action keeps the input hidden for at most 180000 ms
                                // after the message's server time. After that it no longer hides
                                // the input.
                                val elapsedTime = TimeUtil.currentTime() - message.serverTime
                                if (elapsedTime < 180000L) {
                                    // Re-evaluate the input once the pending action has timed out
                                    refreshHandler?.removeMessages(0)
                                    refreshHandler?.sendEmptyMessageDelayed(0, 180000 - elapsedTime)
                                    true
                                } else {
                                    false
                                }
                            } else {
                                meta.hideInput == true
                            }
                        } else {
                            false
                        }
                    } else {
                        true
                    }
                    // A department form always hides the input. Otherwise "wait_for_user_input"
                    // hides it only when typing is explicitly disallowed and the card is
                    // implemented.
                    if (!message.isDepartmentForm) {
                        val behaviour = message.meta?.behaviour
                        if (behaviour != null && behaviour.equals("wait_for_user_input", true)
                            && message.meta?.allowTyping == false
                            && !message.isUnImplementedCard
                        ) {
                            hideInput = true
                        }
                    } else {
                        hideInput = true
                    }
                } else if (!message.isDepartmentForm && (!message.meta.isNotNull()
                            || message.meta?.hideInput != true)
                ) {
                    val behaviour = message.meta?.behaviour
                    hideInput = behaviour != null && behaviour.equals("wait_for_user_input", true)
                            && message.meta?.allowTyping == false
                            && !message.isUnImplementedCard
                } else {
                    hideInput = true
                }
            }
        }
        // Even when a hide was decided above, status 3 or 4 keeps the input visible.
        if (hideInput) {
            if (!chat.isNotNull()) {
                return true
            }
            if (chat?.status != 4 && chat?.status != 3) {
                return true
            }
        }
        return false
    }

    /**
     * The returned time is the creation time even when no message could be created.
     */
    private fun sendReopenQuestion(enteredMessage: String): Long {
        val messageTime = TimeUtil.currentTime()
        val message = MessagesUtil.createMessage(
            chat, enteredMessage, messageTime, LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(), null, Message.Type.ReopenQuestion, Message.Status.Sending
        )
        if (message != null) {
            // Scrolls to the new message only when the list is already at the bottom.
            chatViewModel.addMessageAsync(message, getScrollOffsetFromBottom() == 0)
        }
        return messageTime
    }

    private fun onAttachmentOptionSelected(dialogAdapter: DialogOptionsAdapter, position: Int) {
        val option = dialogAdapter.getItem(position)
        if (option.icon == R.drawable.salesiq_vector_screenshot) {
            // While a screenshot is in progress, the pending one is handled instead of starting a
            // second capture.
            if (ScreenshotPromptState.isScreenshotInProgress) {
                ApplicationManager.handlePendingScreenshot()
            } else {
                ScreenshotPromptState.isScreenshotInProgress = true
                MessagesUtil.setScreenshotChatId(chat?.chid)
                if (activity.isNotNull()) {
                    ApplicationManager.takeScreenshot(requireActivity())
                    LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", chat)
                }
            }
        } else if (option.icon == R.drawable.salesiq_vector_camera) {
            openCamera()
        } else if (option.icon == R.drawable.ic_salesiq_file_filled) {
            openFilePicker()
        }
        // The dialog is dismissed for every option, including ones matching no icon.
        attachmentOptionsDialog?.dismiss()
    }
}
