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
import androidx.appcompat.app.AppCompatActivity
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
import listeners.AttachmentActions
import listeners.ChatEventListener
import listeners.ChatInputListener
import listeners.ChatSuggestionListener
import listeners.QueueTimerListener
import listeners.TimerListener
import listeners.InputCardListener
import listeners.MessageActionListener
import prefs.AppPrefs
import common.TimeUtil
import ex.ScreenshotPromptState
import extensions.isNotNull
import ui.binding.MessageLoadingDialogBinding
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import appstate.ApplicationManager
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder
import app.chat.view.QueueViewHolder
import app.ui.imagepreview.DialogOptionsAdapter
import android.content.DialogInterface
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import adapters.DepartmentAdapter
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.utils.DepartmentUtils
import com.zoho.livechat.android.utils.OfflineMessageUtil
import extensions.FileUtils
import viewutils.ViewBackgroundUtil
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.ActivityResult
import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import com.zoho.livechat.android.modules.messages.domain.entities.MessageTextUtils
import com.zoho.livechat.android.utils.ImageUtils
import extensions.hide
import extensions.show
import formatters.MessageTextFormatter
import app.chat.view.ChatCountdownTimer
import java.io.File
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Base64
import android.util.Patterns
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.constants.SalesIQConstants
import extensions.isNotNullOrEmpty
import images.ImageLoader
import threads.SendEmailThread
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import bx.ChatTransfer
import viewutils.FileSizeFormatter
import java.util.UUID
import com.google.gson.JsonObject
import com.zoho.livechat.android.utils.DepartmentUtil
import core.PreferenceHelper
import extensions.AvatarUtil
import extensions.GsonUtil
import android.provider.OpenableColumns
import android.text.Spannable
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.documentfile.provider.DocumentFile
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import extensions.isValid
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.utils.ConversationUtil
import com.zoho.livechat.android.utils.DepartmentsUtil
import messageusecases.UpdateMessageExtrasUseCase
import android.content.pm.PackageManager
import android.graphics.Rect
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.collectLatest
import com.zoho.livechat.android.messaging.wms.common.WmsUtil
import com.zoho.livechat.android.ui.activities.BaseActivity
import tasks.AppConfigThread
import android.text.SpannableStringBuilder
import android.text.Spanned
import messageusecases.SendAllMessageAsSingleMessageUseCase
import bx.StopVisitorChatUseCase
import com.zoho.livechat.android.modules.messages.domain.usecases.SyncMessagesTranscriptUseCase
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder
import ex.SessionFlags
import extensions.orZero
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.messages.domain.entities.UploadFileType
import com.zoho.livechat.android.modules.messages.ui.helpers.ChatHelper
import core.PreferencesProvider

import com.zoho.livechat.android.modules.uts.ui.helpers.UtsHelper
import messageusecases.RefreshMessagesUseCase
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView
import capture.CapturedImageHolder
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.ThemeUtil
import core.Font
import extensions.DrawableUtil
import extensions.FileExtensions
import images.ImageLoadingUtil
import android.graphics.Typeface
import android.text.style.StyleSpan
import com.zoho.livechat.android.modules.conversations.ui.ConversationsHelper
import extensions.ColorUtil
import java.text.DecimalFormat
import java.text.NumberFormat
import android.content.ActivityNotFoundException
import android.os.Bundle
import android.text.Editable
import formatters.TextFormatter
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.salesiqembed.android.tracking.UTSUtil
import requests.ChatTimeoutTask
import debuginfo.DebugInfoData
import java.util.Timer
import java.util.TimerTask
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.ChatFileTransfer
import extensions.getThemeColor
import result.OperationResult
import android.Manifest
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import com.zoho.livechat.android.utils.LogUtil
import java.util.Hashtable
import kotlin.math.abs
import android.graphics.PorterDuffColorFilter
import androidx.core.view.isVisible
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase
import com.zoho.livechat.android.ui.fragments.PrechatFormFragment
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.ranges.IntRange
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * A fragment that displays a chat conversation and handles sending messages and attaching files.
 * Fragment that represents the chat window for an on-going conversation.
 * Chat screen that reacts to the input field, the hold-to-record button, attachments, and results
 * of sending messages.
 */
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, AttachmentActions, ChatEventListener, View.OnTouchListener, InputCardListener, ChatInputListener, MessageActionListener, ChatSuggestionListener, TimerListener, QueueTimerListener {

    /**
     * Holds a message together with an integer offset.
     */
    class MessageScrollData(val message: Message, val offset: Int)

    /**
     * Every message posted to this main-looper handler runs handleBottomView, so the input area is
     * evaluated again on the main thread whatever the message's what value is.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    /**
     * Set once in onCreateView; reading it before then throws, which is why handleKeyboardShown
     * checks isInitialized first.
     */
    internal lateinit var chatViewHolder: ChatViewHolder

    /**
     * Created in initializeRecyclerView with reverseLayout and stackFromEnd, so adapter position 0
     * is the row drawn at the bottom; the scroll helpers treat "first visible position is 0" as
     * "the list shows its bottom end".
     */
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Null until initializeRecyclerView runs; updateMessages leaves the list alone while it is
     * null but still calls handleBottomView and onMessagesLoaded.
     */
    internal var messagesAdapter: MessagesAdapter? = null

    /**
     * The chat on screen, or null before one exists. Many methods replace it with a fresh copy
     * from storage (prepareChat, handleChatUpdate, loadChatState, initializeRecyclerView) and save
     * it back with CursorUtility.syncConversation; its status number selects most branches of this
     * class.
     */
    internal var chat: SalesIQChat? = null

    /**
     * Taken from the AppCompatActivity's support action bar in onCreateView; updateTitle and
     * updateSubtitle write to it, so both do nothing when the host activity has no support action
     * bar.
     */
    internal var actionBar: androidx.appcompat.app.ActionBar? = null

    /**
     * Looked up by the appcompat action bar id in onCreateView; clearTypingState clears its
     * subtitle.
     */
    internal var toolbar: Toolbar? = null

    /**
     * Becomes a DraftSaveHandler in initializeChatView; onTextChanged restarts its loop with
     * message 0, and onDestroyView removes everything it has queued.
     */
    private var handler: Handler? = null

    /**
     * Becomes a MainHandler in initializeChatView; shouldHideMessageInput queues a delayed message
     * 0 on it so handleBottomView runs again once a pending bot action has timed out.
     */
    private var refreshHandler: Handler? = null

    /**
     * The last draft text that DraftSaveHandler saved. Sending a text empties it, and
     * onTextChanged only restarts the draft loop while it is empty.
     */
    private var pendingText: String = ""

    private var attachmentViewHolder: AttachmentViewHolder? = null

    private var queueViewHolder: QueueViewHolder? = null

    private var menuViewHolder: MenuViewHolder? = null

    private var wavAudioRecorder: WavAudioRecorder? = null

    /**
     * File Uri of the voice note being recorded, set by startVoiceRecording; onUriSelected may
     * replace it with the Uri the media scanner reports, and the ACTION_UP branch of onTouch reads
     * it to send the note.
     */
    private var mediaUri: Uri? = null

    /**
     * True only between startVoiceRecording and stopVoiceRecording; RecordingTimerHandler advances
     * the clock only while it is set.
     */
    private var isRecording: Boolean = false

    /**
     * Raw X position of the finger at ACTION_DOWN on the record button; ACTION_MOVE measures the
     * slide-to-cancel distance from it.
     */
    private var firstVisibleOffset: Int = 0

    /**
     * A quarter of the screen width, set on ACTION_DOWN: the slide distance at which the cancel
     * view's alpha reaches 0. On a 1080 px wide screen it is 270, so a 135 px slide leaves the
     * alpha at 0.5.
     */
    private var pendingCount: Int = 0

    /**
     * When sendTypingIndicator last noted that the visitor typed.
     */
    private var lastTimestamp: Long = 0L

    /**
     * Counts the 100 ms ticks of RecordingTimerHandler since the recording began;
     * getRecordingDuration turns it into whole seconds.
     */
    private var recordingTimer: Int = 0

    /**
     * Upper bound for recordingTimer in 100 ms ticks: 3600 ticks are 360 s, after which
     * RecordingTimerHandler releases the record button to end the recording.
     */
    private val maxLength: Int = 3600

    /**
     * Set when scrollToTopAndRefresh runs or a sync of older messages starts; cleared by
     * handleMessagesSyncData and when the list reaches position 0.
     */
    private var isLoading: Boolean = false

    private var chatHandler: ChatHandler? = null

    /**
     * The options dialog built by showAttachmentOptions; it is dismissed after any choice and by
     * dismissDialogs.
     */
    private var attachmentOptionsDialog: AlertDialog? = null

    /**
     * True while layoutListener is registered on the list's view tree observer;
     * registerGlobalLayoutListener and removeLayoutListener check it, so the listener is added at
     * most once and removed at most once.
     */
    private var autoScrollEnabled: Boolean = true

    /**
     * The chat id passed as "chid"; several methods fall back to the placeholder "temp_chid" while
     * it is null.
     */
    internal var chatId: String? = null

    /**
     * From the "convID" argument, else "acknowledgement_key"; cleared when a trigger fails or the
     * waiting chat is given up.
     */
    internal var conversationId: String? = null

    /**
     * The "department_id" argument; sendPendingMessage gives it to the chat it creates.
     */
    private var departmentId: String? = null

    private var visitorQuestion: String? = null

    /**
     * Added to the list in initializeRecyclerView; it keeps the scroll-to-end button in step and
     * loads older messages near the top of the list.
     */
    private var scrollListener: ChatScrollListener = ChatScrollListener()

    /**
     * Set in onCreateView from ViewModelProvider(requireActivity()), so it is scoped to the
     * activity: it outlives this fragment's view and is the same instance other fragments of that
     * activity get. viewModel points to the same object.
     */
    lateinit var chatViewModel: ChatViewModel

    /**
     * The JVM name differs from getChatViewModel, the getter Kotlin generates for the public
     * property chatViewModel; without it the two signatures would clash.
     */
    @JvmName("chatViewModelOf")
    internal fun getChatViewModel(): ChatViewModel = chatViewModel

    /**
     * The JVM name avoids a clash with getChat, the getter Kotlin generates for the internal
     * property chat.
     */
    @JvmName("chatOf")
    internal fun getChat(): SalesIQChat? = chat

    /**
     * Gives the department id from the arguments (or from updateDepartmentId) to callers outside
     * this class.
     */
    internal fun getDepartmentId(): String? = departmentId

    /** The root view of the activity showing the chat. */
    private fun getActivityRootView(): View? = activity?.window?.decorView?.rootView

    /** The number of the chat's messages the visitor has not read. */
    private fun getUnreadMessageCount(): Int = chat?.unreadCount ?: 0

    /** The number of rows in the chat's list. */
    private fun getTotalMessageCount(): Int = messagesAdapter?.itemCount ?: 0

    /** The last message asks for the input to be hidden, as a bot's card that takes its answer itself. */
    private fun shouldHideInput(): Boolean = lastMessage?.meta?.hideInput == true

    /** Shows an alert titled [title] with one button, [buttonText]. */
    internal fun showDialog(
        title: String,
        buttonText: String,
        onClick: DialogInterface.OnClickListener,
        onCancel: DialogInterface.OnCancelListener,
    ) {
        // Passes null as the message, so the dialog shows only the title and the one button;
        // onCancel runs when the visitor cancels it instead of pressing the button.
        MobilistenAlertDialog.show(context, title, null, buttonText, onClick, onCancelListener = onCancel)
    }

    /** Tells the visitor that a request for the chat on screen failed; errors of other chats are not shown. */
    internal fun showErrorForChat(chatId: String?, errorCode: Int) {
        // A null chatId counts as this chat; any other id must match either the chat's chid or its
        // convID, or the error is ignored.
        if (chatId != null && chatId != chat?.chid && chatId != chat?.convID) return
        LiveChatUtil.log("Chat request failed with code $errorCode")
        // The visitor sees a general failure toast; the error code goes only to the log.
        MobilistenUtil.showToastFromResource(R.string.mobilisten_general_failure_error)
    }

    /** The visitor's id on the chat's messaging connection. */
    private val getVisitorWmsId: () -> String = VisitorWmsIdProvider()

    /**
     * Set when the transcript is synced from the bottom or a triggered chat loads; the next
     * onScrolled then removes the layout listener and clears it again.
     */
    private var isScrolledToEnd: Boolean = false

    private var draftMessage: String? = null

    private var editedMessageId: String? = null

    /**
     * layoutListener forwards layout passes to handleKeyboardShown only while this is true.
     */
    private var initialLayoutDone: Boolean = false

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created; onCameraPermissionResult takes the answer.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =

        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onCameraPermissionResult(this, isGranted)
        }

    /**
     * Launched by onTouch when the record button is pressed without the microphone permission;
     * onRecordAudioPermissionResult handles the answer.
     */
    private val audioPermissionLauncher: ActivityResultLauncher<String> =

        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onRecordAudioPermissionResult(isGranted)
        }

    private var messageJob: Job? = null

    /**
     * One Gson instance, made on first use, that turns JsonObjects into Message.Meta for the form,
     * reply and intro messages built here.
     */
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Built on first access around the content view with showMessageActions as its callback;
     * dismissDialogs dismisses it when it is added.
     */
    private val messageActionsBottomSheetView: MessageActionsBottomSheet by lazy {
        MessageActionsBottomSheet(chatViewHolder.getContentView(), ::showMessageActions)
    }

    /**
     * The first message of the latest list, set in handleMessages; shouldHideInput,
     * handleBottomView and onFilePickerResult read its meta.
     */
    private var lastMessage: Message? = null

    /**
     * Launched by onAttachmentRequest when a bot's card asks for files; onFilePickerResult checks
     * the chosen files against the card's limits.
     */
    private var activityResultLauncher: ActivityResultLauncher<Intent> =

        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onFilePickerResult(this, result)
        }

    /**
     * Calls handleKeyboardShown on every layout pass of the view tree it is attached to.
     */
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        handleKeyboardShown()
    }

    /**
     * The keyboard visibility last seen; handleKeyboardShown compares the live value from the
     * function isKeyboardVisible() with it, so it acts only when the keyboard opens or closes.
     */
    private var isKeyboardVisible: Boolean = false

    private var isViewCreated: Boolean = false

    private var isReceiverRegistered: Boolean = false

    /**
     * Built on first use; the adapter's bind callback in initializeRecyclerView attaches it to the
     * list only in status 2 and detaches it otherwise, and ChatHelper also receives it.
     */
    internal val messageItemTouchHelper: MessagesTouchHelperCallback by lazy {
        // Swipe direction follows the layout direction (4 = left, 8 = right)
        MessagesTouchHelperCallback(
            MessagesRecyclerItemTouchHelper(0, if (MobilistenUtil.isRtl()) 4 else 8, SwipeToReplyHandler(this))
        )
    }

    /**
     * Loaded on first use; when there is no context then, the lazy keeps null and the animation is
     * never played.
     */
    private val slideUpAnimation: Lazy<Animation?> = lazy {
        context?.let {
            AnimationUtils.loadAnimation(it, R.anim.siq_slide_up)
        }
    }

    /**
     * Loaded on first use like slideUpAnimation; animationLazy is the same lazy and slides the
     * connected banner in.
     */
    private val slideDownAnimation: Lazy<Animation?> = lazy {
        context?.let {
            AnimationUtils.loadAnimation(it, R.anim.siq_slide_down)
        }
    }

    private var isChatOpened: Boolean = false

    /**
     * Receives the local "receivelivechat" broadcasts (registered in onCreateView, unregistered in
     * onDestroyView); each intent is handled in a coroutine on the fragment's lifecycle scope so
     * handleMobilistenBroadcast may suspend.
     */
    private val mobilistenBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@ChatFragment.lifecycleScope.launch {
                handleMobilistenBroadcast(intent, this@ChatFragment)
            }
        }
    }

    /**
     * Launched by launchFilePicker from the attachment menu; onFilePickerResult2 ignores anything
     * but RESULT_OK and handles the file off the main thread.
     */
    private val filePickerLauncher: ActivityResultLauncher<Intent> =

        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onFilePickerResult2(this, result)
        }

    /**
     * takePicture launches the camera with it; onTakePictureResult handles the captured photo.
     */
    private val cameraLauncher: ActivityResultLauncher<Intent> =

        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onTakePictureResult(this, result)
        }

    /**
     * While it is set, the consent dialogs' decline and cancel refresh the send button instead of
     * putting the text back; startConversationFlow removes the view from its parent and clears
     * this field.
     */
    private var overlayView: View? = null

    /**
     * The keyboard's bottom inset in pixels as last reported to onApplyWindowInsets.
     */
    private var keyboardHeight: Int? = null

    private var scrollPosition: Int? = null

    private var isFormSubmitted: Boolean? = null

    private var isInputHidden: Boolean? = null

    /**
     * The visitor's messaging id, read once on first use; an empty string stands in when none is
     * known.
     */
    private val visitorWmsId: String by lazy {
        LiveChatUtil.getWMSID().orEmpty()
    }

    /**
     * Read once on first use and kept for the fragment's life, so a change to the setting
     * afterwards is not seen here.
     */
    private val isFileSharingEnabled: Boolean by lazy {
        LiveChatUtil.isFileSharingEnabled()
    }

    /**
     * Read once on first use and kept for the fragment's life.
     */
    private val isVoiceMessageEnabled: Boolean by lazy {
        LiveChatUtil.isVoiceMessageEnabled()
    }

    private var pendingMessageTime: Long? = null

    private var isFirstLoad: Boolean = true

    private var isPaused: Boolean = false

    private var isReconnecting: Boolean = false

    /**
     * Remembers where the visitor was before jumping to a replied-to message: scrollToReplyMessage
     * pushes an entry, the scroll-to-end button pops one, and reaching position 0 clears them all.
     */
    private val messageScrollDataHelper: MessageScrollDataHelper by lazy {
        MessageScrollDataHelperFactory()
    }

    /**
     * On first use a loading overlay is inflated and added to the fragment's own root view; the
     * lazy's value is that overlay's root, which stays added.
     */
    private val loadMessagesDialogView by lazy {
        val binding = MessageLoadingDialogBinding.inflate(
            layoutInflater,
            view as? ViewGroup,
            false
        ).apply {
            // The modal's background must be a GradientDrawable for this cast; it is recoloured
            // with the theme's dialog colour and set back.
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
        // The root view is the lazy's value.
        binding.root
    }

    /**
     * The message a transcript sync was started for; scrollToMessage clears it once the message's
     * position is found.
     */
    private var pendingScrollMessage: Message? = null

    /**
     * The position a scroll is heading for; ChatScrollListener hides chatLayout and clears this
     * once the position comes into view.
     */
    private var pendingScrollPosition: Int? = null

    /**
     * Sends the chat's question as the first question of a proactive chat; only a chat with a
     * department qualifies.
     */
    private fun sendProactiveQuestion(chat: SalesIQChat?) {
        if (chat != null && chat.deptid != null) {
            val preferences = AppPrefs.getPreferences()
            // The time stored by handleProactiveReplyMessage when the visitor's first reply became
            // the question; an empty string when it was never stored.
            val questionTime = preferences?.getString("proactive_question_time", "")
            val proactiveQuestionTask = ProactiveQuestionTask(
                chat.question,
                questionTime,
                chat.chid,
                chat.convID
            )
            if (LiveChatAdapter.isConnected()) {
                proactiveQuestionTask.start()
            } else {
                // The repository keeps the question in the outgoing queue until the connection is up.
                proactiveQuestionTask.start()
            }
        }
    }

    /**
     * Integer division: 37 ticks of 100 ms give 3 whole seconds, and anything under 10 ticks gives
     * 0.
     */
    private fun getRecordingDuration(): Int {
        return recordingTimer / 10
    }

    /**
     * Gives up the chat waiting for an offline department by leaving it as a missed conversation.
     */
    private fun leaveMissedConversation(temporaryChatId: String?) {
        // Read again from storage by id, so the department and status checked are the stored ones.
        val chat = LiveChatUtil.getChat(temporaryChatId)
        // Only a stored chat with a department and a status other than 7 is left as missed;
        // otherwise just the queue banner and the shared chat state are refreshed.
        if (chat != null && chat.deptid != null && chat.status != 7) {
            chatViewHolder.messageEditText.setText("")
            // The department id was checked non-null on the line above; the page title comes from
            // the current activity.
            chatViewModel.leaveAsMissedConversation(
                chat.chid, chat.convID, chat.deptid!!,
                chat.question, ZohoSalesIQ.ActivityUtil.getPageTitle(activity)
            )
        } else {
            updateQueueLayout()
            ChatConstants.refresh()
        }
    }

    @get:JvmName("activityRootViewValue") private val activityRootView: View?
        get() = activity?.window?.decorView?.rootView

    /**
     * Called with the answer to the microphone request from audioPermissionLauncher; a granted
     * permission needs nothing more, since the visitor presses the record button again.
     */
    private fun onRecordAudioPermissionResult(isGranted: Boolean) {
        if (!isGranted) {
            // When the system would show a rationale, the visitor denied only this time and gets a
            // toast; otherwise the dialog pointing to the app's settings is shown with request
            // code 305.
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

    internal fun getInputStream(uri: Uri?): InputStream? {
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
     * Decides from the last message of the list whether the input should be hidden. With a bot as
     * attender: the visitor's own message or an input card hides it; a "pending" action hides it
     * for at most 180000 ms after the message's server time; otherwise meta.hideInput decides.
     * Department forms, and "wait_for_user_input" cards that disallow typing, always hide it.
     */
    private fun shouldHideMessageInput(): Boolean {
        var hideInput = false
        // Without a chat or a layout manager the answer stays false.
        if (chat.isNotNull() && layoutManager.isNotNull()) {
            val message = chatViewModel.messagesStateFlow.value?.lastOrNull()
            if (message != null) {
                if (chat?.isBotAttender == true) {
                    hideInput = if (message.sender != LiveChatUtil.getAnnonID() && !message.isInputCard) {
                        val meta = message.meta
                        if (meta != null && !message.isUnImplementedCard) {
                            val action = meta.action
                            if (action != null && action.equals("pending", true)) {
                                // Age of the pending action. Example: a message 60000 ms old gives
                                // a re-check in 120000 ms, and the input stays hidden until then.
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
                    // For bot chats this runs after the choice above and can only turn hiding on.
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
                    // Chats without a bot hide the input only for a "wait_for_user_input" card
                    // that disallows typing and is a card this code implements.
                    val behaviour = message.meta?.behaviour
                    hideInput = behaviour != null && behaviour.equals("wait_for_user_input", true)
                            && message.meta?.allowTyping == false
                            && !message.isUnImplementedCard
                } else {
                    hideInput = true
                }
            }
        }
        // Even when hiding was chosen, statuses 3 and 4 return false.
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
     * Adds the visitor's text as a ReopenQuestion in Sending state and returns its timestamp,
     * which sendTextMessage stores as the chat's last message time and uses as the question id.
     */
    private fun sendReopenQuestion(enteredMessage: String): Long {
        val messageTime = TimeUtil.currentTimeMillis()
        val message = MessagesUtil.createMessage(
            chat, enteredMessage, messageTime, LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(), null as Message.RespondedMessage?, Message.Type.ReopenQuestion, Message.Status.Sending
        )
        if (message != null) {
            // The second argument says whether the list shows its bottom end (position 0).
            chatViewModel.addMessageAsync(message, getFirstVisiblePosition() == 0)
        }
        return messageTime
    }

    /**
     * The options are told apart by their icon resource, not by position.
     */
    private fun onAttachmentOptionSelected(dialogAdapter: DialogOptionsAdapter, position: Int) {
        val option = dialogAdapter.getItem(position)
        if (option.icon == R.drawable.salesiq_vector_screenshot) {
            // A screenshot already in progress is handled instead of starting a second one.
            if (ScreenshotPromptState.isScreenshotInProgress) {
                ApplicationManager.handlePendingScreenshot()
            } else {
                // The flag and the chat id are set before the screenshot, so
                // checkAndShareScreenshot can later match the screenshot to this chat;
                // CHATVIEW_CLOSE tells the chat listeners that the chat view is being left for the
                // capture.
                ScreenshotPromptState.isScreenshotInProgress = true
                MessagesUtil.setScreenshotChatId(chat?.chid)
                if (activity.isNotNull()) {
                    ApplicationManager.takeScreenshot(requireActivity())
                    LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", chat)
                }
            }
        } else if (option.icon == R.drawable.salesiq_vector_camera) {
            requestCameraPermission()
        } else if (option.icon == R.drawable.ic_salesiq_file_filled) {
            launchFilePicker()
        }
        // The options dialog closes after any choice.
        attachmentOptionsDialog?.dismiss()
    }

    /**
     * On a grant the host BaseActivity opens the camera; on a denial the camera alert is shown 500
     * ms later.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        if (isGranted) {
            (getActivity() as? BaseActivity)?.launchCameraInternal()
        } else {
            if (getActivity() != null && getActivity() is BaseActivity) {
                Handler().postDelayed({
                    // isFinishing != false is true both when the activity is gone and when it is
                    // finishing; in either case, or when the fragment is detached, nothing is
                    // shown.
                    if (activity?.isFinishing != false || isDetached) return@postDelayed
                    (getActivity() as? BaseActivity)?.showCameraPermissionAlert(true)
                }, 500)
            }
        }
    }

    /**
     * Registered while autoScrollEnabled is true; it forwards each layout pass to
     * handleKeyboardShown once initialLayoutDone is set.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (initialLayoutDone) {
            handleKeyboardShown()
        }
    }

    /**
     * The countdown that startCountdownTimer starts with this fragment as listener; it is
     * cancelled on pause and, while offline, by enableChatInput.
     */
    internal var inputViewHolder: MenuViewHolder? = null

    private var chatInputHolder: AttachmentViewHolder? = null

    private var isTyping: Boolean = false

    class MessageWithOffset(val message: Message, val offset: Int)

    /**
     * Used as refreshHandler: every message it gets runs handleBottomView on the main thread.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    /**
     * Shows a dialog with text and one button; onDismissListener runs however the dialog closes,
     * including after the button.
     */
    private fun showAlertDialog(
        content: String,
        positiveButtonContent: String,
        positiveButtonOnclickListener: DialogInterface.OnClickListener,
        onDismissListener: DialogInterface.OnDismissListener
    ) {
        MobilistenAlertDialog.show(
            context,
            content = content,
            positiveButtonContent = positiveButtonContent,
            positiveButtonOnclickListener = positiveButtonOnclickListener,
            onDismissListener = onDismissListener
        )
    }

    /**
     * Adds layoutListener only when it is not registered yet, so a second call adds nothing.
     */
    private fun registerGlobalLayoutListener() {
        if (!autoScrollEnabled) {
            chatViewHolder.messagesRecycler.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            autoScrollEnabled = true
        }
    }

    /**
     * Shows the advertising badge when the setting allows it and the chat is missing or in a
     * status other than 3 and 4; otherwise the badge is hidden.
     */
    private fun updateAdvertiseBadge() {
        if (chat != null && chat?.status != 4 && (chat == null || chat?.status != 3) && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeParent.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeLayout.setOnClickListener { LiveChatUtil.openUrl("https://www.vendor.example/") }
            // With the badge shown, the list is moved back to its bottom row.
            if (FileUtils.isNotNull(chatViewHolder.messagesRecycler)) {
                scrollToTopAndRefresh()
            }
        } else if (chat == null && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeParent.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeLayout.setOnClickListener { LiveChatUtil.openUrl("https://www.vendor.example/") }
            if (FileUtils.isNotNull(chatViewHolder.messagesRecycler)) {
                scrollToTopAndRefresh()
            }
        } else {
            ViewBackgroundUtil.hide(chatViewHolder.advertiseBadgeParent)
        }
    }

    /**
     * Starts a chat from the visitor's question. Without a chat it uses the stored "temp_chid"
     * chat, then the one for chatId or "trigger_temp_chid". A chat that already has a department
     * sends the question at once; a single department is assigned and the question sent; several
     * departments open a picker; none resets the chat.
     */
    private fun prepareChat(chat: SalesIQChat?, message: String?, respondedMessage: Message.RespondedMessage?) {
        this.chat = chat ?: LiveChatUtil.getChat("temp_chid")
        if (this.chat == null) {
            this.chat = LiveChatUtil.getChat(chatId ?: "trigger_temp_chid")
        }
        if (FileUtils.isNotNull(this.chat)) {
            this.chat?.question = message
            val isChatConsentRequired = LiveChatUtil.requireChatGDPRConsent()
            // Without a pending consent the chat, now holding the question, is saved before a
            // department is chosen.
            if (!isChatConsentRequired) {
                CursorUtility.syncConversation(this.chat)
            }
            val statusCheck = (this.chat?.status == 6 || this.chat?.status == 5)
            val departments = DepartmentUtils.getDepartments(statusCheck, null, this.chat?.convID)
            val did = this.chat?.getDeptid()
            // Path 1: the chat already has a department.
            if (FileUtils.isNotNull(did) && this.chat != null && !did.isNullOrEmpty()) {
                // Status 6 is moved to 5 and saved before the question is sent.
                if (this.chat?.status == 6) {
                    this.chat?.status = 5
                    CursorUtility.syncConversation(this.chat)
                }
                val department = DepartmentUtils.getDepartment(this.chat?.getDeptid())
                // The department's availability decides inside sendQuestion whether the chat
                // starts or waits.
                sendQuestion(this.chat, this.chat?.question.orEmpty(), LiveChatUtil.getChatConsentConfig(), department?.isAvailable == true, respondedMessage)
            } else if (departments.size == 1) {
                this.chat?.setDeptid(departments.first().id)
                this.chat?.setDepartmentName(departments.first().name)
                // While consent is pending, the chat is synced only if it has status 6
                if (!isChatConsentRequired || this.chat?.status == 6) {
                    if (this.chat?.status == 6) {
                        this.chat?.status = 5
                    }
                    CursorUtility.syncConversation(this.chat)
                }
                val department = DepartmentUtils.getDepartment(departments.first().id)
                sendQuestion(this.chat, this.chat?.question.orEmpty(), LiveChatUtil.getChatConsentConfig(), department?.isAvailable == true, respondedMessage)
            } else {
                // Path 3: several departments; a list dialog with a custom centred title lets the
                // visitor pick one, and onDepartmentSelected or onDepartmentDialogCancelled
                // continue the flow.
                if (departments.isNotEmpty()) {
                    val departmentAdapter = DepartmentAdapter(activity, departments)
                    val builder = activity?.let { MobilistenAlertDialog.getBuilder(it) }
                    val layout = RelativeLayout(activity)
                    layout.setPadding(0, 0, 0, AppPrefs.dpToPx(10.0f))
                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    val deptListView = ListView(activity)
                    deptListView.layoutParams = params
                    deptListView.adapter = departmentAdapter
                    deptListView.divider = null
                    layout.addView(deptListView)
                    val dialogTitle = TextView(activity)
                    dialogTitle.setText(R.string.livechat_messages_department)
                    dialogTitle.setPadding(AppPrefs.dpToPx(10.0f), AppPrefs.dpToPx(20.0f), AppPrefs.dpToPx(10.0f), 0)
                    dialogTitle.gravity = Gravity.CENTER
                    dialogTitle.textSize = 20f
                    builder?.setCustomTitle(dialogTitle)
                    builder?.setView(layout)
                    val dialog = builder?.create()
                    deptListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onDepartmentSelected(deptListView, this, isChatConsentRequired, respondedMessage, dialog, parent, view, position, id) }
                    dialog?.setOnCancelListener { onDepartmentDialogCancelled(this, it) }
                    dialog?.show()
                } else {
                    // Path 4: no department at all. A chat in status 5 or 6 keeps its row but
                    // loses its question, goes to status 6 and its question message is deleted;
                    // any other chat's row is deleted from the provider and it stops being the
                    // active chat.
                    if (this.chat?.status == 5 || this.chat?.status == 6) {
                        this.chat?.setQuestion("")
                        this.chat?.setStatus(6)
                        CursorUtility.syncConversation(this.chat)
                        this.chat?.chid?.let {
                            chatViewModel.deleteMessage(it, Message.Type.Question)
                        }
                    } else {
                        val resolver = activity?.contentResolver
                        CursorUtility.delete(resolver, ZohoLDContract.ChatColumns.CONTENT_URI, "CHATID=?", arrayOf(this.chat?.chid))
                        this.chat = null
                        LiveChatUtil.removeActiveChatPKID()
                    }
                    // The screen then shows the chat's new state.
                    refreshChat()
                }
            }
        }
    }

    /**
     * Shows the explanation dialog first (request code 301) when PermissionUtil says one is due;
     * otherwise asks the system directly through cameraPermissionLauncher.
     */
    private fun requestCameraPermission() {
        if (activity != null) {
            if (PermissionUtil.shouldShowPermissionDialog("android.permission.CAMERA")) {
                PermissionUtil.showPermissionDialog(activity, 301, activity?.getString(R.string.livechat_permission_camera))
                    .setOnDismissListener { onCameraPermissionDismissed(this, it) }
            } else {
                cameraPermissionLauncher.launch("android.permission.CAMERA")
            }
        }
    }

    /**
     * Asks for consent to chat before enteredMessage is sent; accepting runs
     * positiveButtonClickListener. Declining and cancelling put the message back in the input (or
     * refresh the send button while an overlay is shown).
     */
    private fun showChatConsentDialog(enteredMessage: String, positiveButtonClickListener: DialogInterface.OnClickListener) {
        val chatConsent = SpannableString(getString(R.string.livechat_gdpr_chatconsent))
        val learnMore = getString(R.string.livechat_gdpr_learnmore)
        val chatConsentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
        val consentMessage: SpannableString
        if (!TextUtils.isEmpty(chatConsentPolicyUrl)) {
            // With a policy page, " learn more" is appended and made a link to it. Example: a
            // 20-character consent text gives a span from 21 to the end, which covers exactly the
            // appended words.
            consentMessage = SpannableString("$chatConsent $learnMore")
            // The "learn more" part opens the consent policy
            consentMessage.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    LiveChatUtil.openUrl(chatConsentPolicyUrl)
                }
            }, chatConsent.length + 1, consentMessage.length, 33)
            consentMessage.setSpan(ForegroundColorSpan(ThemeUtils.getThemeColor(activity)), chatConsent.length + 1, consentMessage.length, 18)
        } else {
            consentMessage = chatConsent
        }
        MobilistenAlertDialog.show(
            context,
            title = getString(R.string.livechat_gdpr_chatconsent_title),
            content = consentMessage,
            positiveButtonContent = getString(R.string.livechat_gdpr_chatconsent_accept),
            positiveButtonOnclickListener = positiveButtonClickListener,
            negativeButtonContent = getString(R.string.livechat_gdpr_chatconsent_decline),
            negativeButtonOnclickListener = DialogInterface.OnClickListener { di, which -> onPromptConfirmed(this, enteredMessage, di, which) },
            negativeButtonTextColorId = ThemeUtils.getAttributeColor(context, R.attr.siq_chillie_red),
            onCancelListener = DialogInterface.OnCancelListener { onPromptDismissed(this, enteredMessage, it) }
        )
    }

    /**
     * Shows the offline message above the input unless the chat or the settings rule it out.
     */
    internal fun updateOfflineMessage() {
        val conversationEnabled = LiveChatUtil.isConversationEnabled()
        // With conversations enabled status 4 hides the message too; statuses 2 and 7, the embed
        // status and a disallowed offline message hide it either way.
        val hideOfflineMessage = if (!conversationEnabled) {
            (chat != null && (chat?.status == 2 || chat?.status == 7)) ||
                LiveChatUtil.getEmbedStatus() || !OfflineMessageUtil.canShowOfflineMessage()
        } else {
            (chat != null && (chat?.status == 2 || chat?.status == 7 || chat?.status == 4)) ||
                LiveChatUtil.getEmbedStatus() || !OfflineMessageUtil.canShowOfflineMessage()
        }
        // The queue banner takes precedence: while it can show, the offline message stays hidden.
        if (!hideOfflineMessage && chat?.canShowQueueLayout() != true) {
            chatViewHolder.offlineMessageView.visibility = View.VISIBLE
            chatViewHolder.offlineMessageView.text = context?.let { LiveChatUtil.getOfflineMessage(it) }
            return
        }
        chatViewHolder.offlineMessageView.visibility = View.GONE
    }


    /**
     * The 10-second wait for a bot trigger started by waitForTriggerIfNeeded; it is cancelled in
     * onDestroyView and when the trigger call fails.
     */
    internal var coroutineJob: Job? = null

    /**
     * The countdown that startCountdown(Long, Long) runs; it is cancelled on pause and before a
     * new one starts.
     */
    internal var attachmentHolder: ChatCountdownTimer? = null

    private var messageCount: Int = 0

    private var lastInputText: String = ""

    private var isChatInputDisabled: Boolean = false

    /**
     * Opens the bar above the input for an edit or a reply of the message in data. The input text
     * from before the first action is kept in the view model; the close button is wired once; an
     * edit copies the message's text into the input, a reply shows the sender and a type icon. A
     * collapsed bar is measured and animated open, an open one only reloads the preview image.
     */
    internal fun showMessageActions(data: MessageActionsBottomSheet.MessageOperationData) {
        val binding = chatViewHolder
        // Only when no edit is already in progress is the input's text kept, so moving from one
        // edit to another keeps the text from before the first.
        if (chatViewModel.currentEditMessage.value == null) {
            chatViewModel.originalMessageContent.value = chatViewHolder.msgEditText.text.toString()
        }
        val message = data.message ?: return
        // The close listener is installed once per fragment; isEditListenerSet marks it.
        if (!isEditListenerSet) {
            binding.editOrReplyClose.setOnClickListener { view ->
                binding.editReplyLayout.elevation = 0f
                updateAdvertiseBadge()
                setChatViewPercentage(0f)
                binding.bottomSeparator.visibility = View.VISIBLE
                // Closing puts the kept text back only when an edit was active, since an edit
                // replaced the input with the edited message's text.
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
                // Edit: the reply id is cleared and the message's text goes into the input with
                // the caret at the end.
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
                                message.displayName
                            )
                        } else {
                            // When names are not shown, a sender that is null or starts with "$"
                            // is titled with the "you" string, as onImageClick does for the same
                            // senders.
                            if (message.sender == null || message.sender?.startsWith("$") == true) {
                                requireActivity().getString(R.string.livechat_messages_you)
                            } else {
                                MessageTextFormatter.getInstance().format(
                                    message.displayName
                                )
                            }
                        }
                    binding.editOrReplyMessage.text =
                        MessageTextUtils.format(message, binding.editOrReplyMessage.textSize)
                    var drawableId: Int? = null

                    // Each attachment type gets its own icon; any other type leaves drawableId
                    // null and hides the icon.
                    when (message.messageType) {
                        Message.Type.Image -> {
                            drawableId = R.drawable.salesiq_vector_image
                        }

                        Message.Type.File -> {
                            drawableId = R.drawable.ic_salesiq_file_filled
                        }

                        Message.Type.Audio -> {
                            // A voice note gets the microphone icon, other audio the audio icon.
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
        // The bar is raised by 1 dp.
        binding.editReplyLayout.elevation = AppPrefs.dp(1f).toFloat()

        // When the content view's percent height is 0, the bar is measured and animated open.
        if (getLayoutBias() == 0.0f) {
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
            // Measured first with an unspecified height to learn its full height, then with an
            // exact zero height so it starts collapsed.
            layout.layoutParams.height = heightSpec

            layout.layoutParams = layout.layoutParams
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

            // An edit or a reply puts focus in the input and shows the keyboard.
            if (data.action == MessageAction.Reply || data.action == MessageAction.Edit) {
                binding.msgEditText.requestFocus()
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(binding.msgEditText, 0)
            }
            // Taken before the animation, so each frame knows whether the list was at its bottom
            // row when the bar began to open.
            val position = getFirstVisiblePosition()
            // The preview image stays hidden while the bar grows.
            clearEditState()
            // Grows the bar from 1 dp to its measured height in 120 ms; each frame sets the
            // height, keeps the list at its bottom row when it started there, and once the height
            // differs from the measured one sets the percentage.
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
                if (getLayoutBias() == 0f) {
                    if (measuredHeight != layout.measuredHeight) {
                        // setChatViewPercentage divides by 100, so this sets 0.001 as the bar's
                        // percent height.
                        setChatViewPercentage(0.1f)
                        binding.bottomSeparator.hide()
                    }
                }
            }

            // The listener gets the layout, the starting position and the message for when the
            // animation ends.
            animator.addListener(LayoutResetAnimatorListener(layout, position, this, message, binding))
            animator.start()
        } else {
            // The bar is open already, so only the preview image of the message is loaded.
            loadMessageImage(message, binding)
        }
    }

    /**
     * A message together with the pixel distance between the list's inner bottom and that
     * message's row; scrollToReplyMessage stores them and onScrollToBottomClick scrolls back with
     * the offset.
     */
    class MessageOffset(
        private val message: Message,
        private val offset: Int,
    ) {
        fun getMessage(): Message = message

        fun getOffset(): Int = offset
    }

    private var isEditListenerSet: Boolean = false

    private var audioRecorder: WavAudioRecorder? = null


    /**
     * Bound to the decline button of the consent dialog in showChatConsentDialog(String, ...).
     * Removing "is_from_start_chat" makes isFromStartChat false, so the input is no longer held
     * disabled for a chat being opened.
     */
    private fun onPromptConfirmed(
        fragment: ChatFragment,
        message: String,
        dialog: DialogInterface,
        which: Int
    ) {
        fragment.arguments?.remove("is_from_start_chat")
        // With no overlay the declined text goes back into the input; with one only the send
        // button is refreshed.
        if (fragment.overlayView == null) {
            fragment.setMessageText(fragment.chatViewHolder.msgEditText, message)
        } else {
            fragment.updateSendButton(false)
        }
        dialog.dismiss()
    }

    /**
     * The consent dialog was cancelled: with no overlay the text goes back into the input, and
     * nothing is sent.
     */
    private fun onPromptDismissed(
        fragment: ChatFragment,
        message: String,
        dialog: DialogInterface
    ) {
        if (fragment.overlayView == null) {
            fragment.setMessageText(fragment.chatViewHolder.msgEditText, message)
        }
    }

    /**
     * Consent was given for a department choice: the overlay is hidden, the consent saved, and the
     * chat transferred.
     */
    private fun onDepartmentConfirmed(
        fragment: ChatFragment,
        department: Department,
        dialog: DialogInterface,
        which: Int
    ) {
        fragment.overlayView.hide()
        fragment.saveGdprConsent()
        fragment.transferChat(department)
    }

    /**
     * When the chat input is disabled, the text and attachment areas are hidden and the text
     * watcher and editor action listener are removed, so the hidden field no longer triggers sends
     * or updates.
     */
    private fun hideChatInputIfDisabled(fragment: ChatFragment) {
        if (fragment.isChatInputDisabled) {
            fragment.chatViewHolder.textFileInputLayout.visibility = View.GONE
            fragment.chatViewHolder.attachLayout.visibility = View.GONE
            fragment.chatViewHolder.msgEditText.removeTextChangedListener(fragment)
            fragment.chatViewHolder.msgEditText.setOnEditorActionListener(null)
            LiveChatUtil.hideKeyboard(fragment.chatViewHolder.textFileInputLayout)
        }
    }

    /**
     * Handles the files picked for a bot's file-upload card. Nothing happens unless the picker
     * returned RESULT_OK and the first message of the list is a WidgetFileUpload card. Several
     * files arrive in clipData, one in data. The count must lie within the card's limits; each
     * file must be at most 10485760 bytes. All files are copied to the cache and sent together as
     * one message, or none is sent.
     */
    private fun onFilePickerResult(
        fragment: ChatFragment,
        result: ActivityResult
    ) {
        val message = fragment.lastMessage
        var shouldProceed = true
        if (result.resultCode == Activity.RESULT_OK && message?.messageType == Message.Type.WidgetFileUpload) {
            // Neither a clip nor a single Uri: the visitor is told and nothing is sent.
            if (result.data?.clipData == null && result.data?.data == null) {
                MobilistenUtil.showToast(R.string.mobilisten_file_uri_error, 0)
                return
            }

            val uriList = result.data
                ?.clipData
                ?.let { clipData -> List(clipData.itemCount) { index -> clipData.getItemAt(index).uri } }
                ?: listOf(result.data?.data!!)

            // A limit missing from the card counts as -1.
            val minimumLimit = message.meta?.inputCard?.minimumLimit ?: -1
            val maximumLimit = message.meta?.inputCard?.maximumLimit ?: -1

            // Example: limits 1 and 3 with 2 files pass; 4 files show the too-many dialog.
            if (minimumLimit <= uriList.size && uriList.size <= maximumLimit) {
                // Each file gets the next millisecond as its time so their ids and file names
                // differ: t, t+1, t+2.
                var messageTime = TimeUtil.now()

                val messagesList = mutableListOf<Message>()
                val filesList = mutableListOf<File>()

                for (uri in uriList) {
                    runCatching {
                        val fileSize = getFileSize(uri)
                        // 10 MB per file
                        if (fileSize <= 10485760L) {
                            // A Uri without a path cannot be copied: the visitor is told and the
                            // whole selection is dropped.
                            if (uri.path != null) {
                                val inputStream = getInputStream(uri)
                                val fileName = ImageUtils.getFileNameFromUri(uri)
                                // Copied into the cache under a name made from the original name
                                // and the file's time.
                                val createdFile = ImageUtils.writeFileToCacheDirectory(
                                    inputStream,
                                    ImageUtils.getFileName(fileName, messageTime)
                                )!!

                                filesList.add(createdFile)
                                val mimeType = context?.contentResolver?.getType(uri)
                                val fileMessage = createFileMessage(createdFile, mimeType, fileSize, fileName, messageTime)
                                fileMessage?.let { messagesList.add(it) }
                            } else {
                                MobilistenUtil.showToast(R.string.mobilisten_file_uri_error, 0)
                                shouldProceed = false
                            }
                        } else {
                            // An oversized file shows the size dialog; its button reopens the
                            // picker through onResendDialogClick, and nothing of this selection is
                            // sent.
                            fragment.showFileSizeLimitDialog(true) { dialog, which ->
                                onResendDialogClick(fragment, message, dialog, which)
                            }
                            shouldProceed = false
                        }
                    }.onFailure {
                        shouldProceed = false
                        LiveChatUtil.log(it)
                    }
                    messageTime++
                }

                // Sending needs the chat's chid, visitor id and rchatid.
                fragment.chat?.let { chat ->
                    if (shouldProceed) {
                        if (chat.chid.isNotNull() && chat.visitorid.isNotNull() && chat.rchatid.isNotNull()) {
                            // Every message carries the ids of all files of the selection, so they
                            // go out as one message with the whole group.
                            val inputFileIds = ArrayList(messagesList.map { it.id })
                            chatViewModel.sendAllAsSingleMessage(
                                chat.convID,
                                chat.chid,
                                chat.visitorid!!,
                                messagesList.map {
                                    it.copy(
                                        inputFileIds = inputFileIds
                                    )
                                }
                            )
                        }
                    }
                }
            } else {
                // Too few files show the minimum dialog, too many the maximum dialog; each
                // dialog's button reopens the picker.
                if (minimumLimit > uriList.size) {
                    fragment.showFileLimitError(minimumLimit) { dialog, which ->
                        onResendDialogPositive(fragment, message, dialog, which)
                    }
                } else {
                    fragment.showFileLimitDialog(maximumLimit) { dialog, which ->
                        onResendDialogNegative(fragment, message, dialog, which)
                    }
                }
            }
        }
    }

    // Set while the connected banner is being shown
    private var inputFocused = false

    private var fileLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Shows, updates or hides the banner naming the operator the visitor is connected to. While a
     * banner is up (inputFocused), a new call only changes its text. A call to show slides the
     * banner in, keeps it for 4000 ms, slides it out over 300 ms and then hides it.
     */
    private fun handleConnectedToBannerVisibility(
        showBanner: Boolean = false,
        attenderName: String? = null
    ) {
        lifecycleScope.launch {
            if (inputFocused) {
                // With no name given or stored, the running banner keeps its text.
                val name = attenderName ?: chat?.attenderName
                    ?: return@launch
                val isFirstItemVisible = getFirstVisiblePosition() == 0
                chatViewHolder.updateConnectedBanner(
                    withContext(Dispatchers.IO) {
                        // The banner text is built on the IO dispatcher, then set on the main
                        // thread.
                        connectedBannerMessage(name)
                    }
                )
                // The banner changes the layout, so a list at its bottom row is refreshed and kept
                // there.
                if (isFirstItemVisible) {
                    refreshMessages()
                }
            } else if (!showBanner) {
                chatViewHolder.getConnectedBanner().visibility = View.GONE
            } else {
                val banner = chatViewHolder.getConnectedBanner()
                val name = attenderName ?: chat?.attenderName
                // Without a name the banner shows with whatever text it had.
                if (name != null) {
                    val isFirstItemVisible = getFirstVisiblePosition() == 0
                    chatViewHolder.updateConnectedBanner(
                        withContext(Dispatchers.IO) {
                            connectedBannerMessageFallback(name)
                        }
                    )
                    if (isFirstItemVisible) {
                        refreshMessages()
                    }
                }
                // Set before the animation so calls during the 4.3 s only update the text.
                inputFocused = true
                banner.visibility = View.VISIBLE
                animationLazy.value?.let {
                    banner.startAnimation(it)
                }
                delay(4000L)
                slideUpAnimation.value?.let {
                    banner.startAnimation(it)
                }
                delay(300L)
                banner.visibility = View.GONE
                inputFocused = false
            }
        }
    }

    /**
     * Handles an error for a chat id; errors of other chats are ignored.
     */
    private fun handleChatError(chatId: String, errorCode: Int){
        if(isNotNull(chat) && chat?.chid == chatId){
            // An invalid conversation id deletes the stored conversation before the dialog tells
            // the visitor.
            if(errorCode == SalesIQConstants.Error.Codes.INVALID_CONVERSATION_ID.code){
                CursorUtility.deleteConversation(ZohoLiveChat.getApplicationManager()?.getContext()?.contentResolver, LiveChatUtil.getString(chat?.visitorid), chatId, true, false)
            }
            // The dialog is posted to the UI thread because the error may arrive on another
            // thread.
            activity?.runOnUiThread { showConversationDeletedDialog(errorCode, this@ChatFragment) }
        }
    }

    /**
     * Starts the countdown to the chat's end time. With 30 s remaining it runs 30000 ms and ticks
     * every 1000 ms, calling back into this fragment; with nothing remaining no timer starts, and
     * a running one is replaced.
     */
    internal fun startCountdownTimer(startTime: Long, endTime: Int) {
        if (LiveChatUtil.getTimeRemaining(startTime, endTime) > 0) {
            if(isNotNull(inputViewHolder)){
                inputViewHolder?.cancel()
            }
            inputViewHolder = MenuViewHolder(LiveChatUtil.getTimeRemaining(startTime, endTime) * 1000, 1000L)
            inputViewHolder?.setListener(this@ChatFragment)
            inputViewHolder?.start()
        }
    }

    private var departmentName: String? = null

    private var isBotFileUpload = false

    private var isFormShown = false

    private var isAttachmentPending = false

    /**
     * Decides whether the input counts as open for typing. It needs chat enabled and no edit in
     * progress; the chat must be active (any status but 3, 4, 6 and 7, unless the input is forced
     * on) with the input not hidden; a form in progress for a chat with a visitor id and the
     * "temp_chid" chat rule it out, as does a typing row as the last message.
     */
    private fun canShowTypingIndicator(): Boolean {
        if (AppPrefs.isChatEnabled() && getChatViewModel().currentEditMessage.value == null) {
            val isChatActive: Boolean
            if (ChatConstants.isInputAlwaysEnabled()) {
                isChatActive = true
            } else {
                isChatActive = FileUtils.isNotNull(chat) && (chat?.status != 7 && chat?.status != 6 && chat?.status != 3 && chat?.status != 4)
            }

            // An inactive chat leaves canShow false.
            var canShow = if (isChatActive) !shouldHideInput() else isChatActive
            // trim with the predicate c <= ' ' removes spaces and control characters from both
            // ends.
            canShow = if (canShow && !(FileUtils.isNotNullOrEmpty(chat?.visitorid) && LiveChatUtil.isFormContextStarted())) {
                !(FileUtils.isNotNull(chat) && "temp_chid".equals(chat?.chid, true)) && canShow
            } else {
                false
            }

            if (FileUtils.isNotNull(chat)) {
                val entry = getChatViewModel().messagesStateFlow.value
                val currentMessage = entry?.lastOrNull()
                if (currentMessage?.isTyping == true) {
                    canShow = false
                }
            }

            return canShow
        }
        return false
    }

    /**
     * updateSendButton reads it as isConsentPending.
     */
    private fun isTypingIndicatorNeeded(): Boolean {
        return canShowTypingIndicator()
    }

    /**
     * Tells the visitor a file is too large; a bot upload quotes 10485760 bytes, any other upload
     * 50000000 bytes, both formatted for display. The positive button runs the given listener and
     * the other just closes.
     */
    internal fun showFileSizeLimitDialog(isBotFileUpload: Boolean = false, positiveButtonOnClickListener: DialogInterface.OnClickListener? = null) {
        activity?.let {
            MobilistenAlertDialog.show(it, null,
                if (isBotFileUpload) getString(R.string.mobilisten_bot_file_upload_size_limit_exceeded, FileSizeFormatter.format(10485760L)) else getString(R.string.mobilisten_file_upload_size_limit_exceeded, FileSizeFormatter.format(50000000L)),
                getString(R.string.mobilisten_file_upload_dialog_error_select_text),
                positiveButtonOnClickListener, null,
                getString(R.string.mobilisten_file_upload_dialog_error_cancel_text))
        }
    }

    /**
     * Creates the chat for the visitor's first message. The conversation id is kept or made from a
     * random UUID, the chat id falls back to "temp_chid", and a chat in status 1 holding the
     * message as its question is stored. A pre-chat form or a single department lets the question
     * go out through sendOrPromptConsent; otherwise the message is stored as sent and the
     * introduction form starts.
     */
    private fun sendPendingMessage(message: String, messageStringResourceId: Int? = null) {
        val id = conversationId ?: UUID.randomUUID().toString()
        val cId = chatId ?: "temp_chid"

        conversationId = id
        // The view model switches to the new ids before any message is added.
        getChatViewModel().setAndRefreshCurrentConversationData(id, cId)

        val chat = SalesIQChat(id, cId, null, TimeUtil.getCurrentTime(), 1).apply {
            deptid = departmentId
            departmentName = this@ChatFragment.departmentName
            isTopSyncCompleted = true
            question = message
        }

        val brandingPreChatForm = ChatConstants.getBrandingPreChatForm()
        val customPreChatForm = ChatConstants.getCustomPreChatForm()
        // The operator name shown for a pre-chat form: the form's name when it is not blank, else
        // a default string; with no form it stays null.
        val attenderName = when {
            FileUtils.isNotNull(brandingPreChatForm) -> brandingPreChatForm?.getName()?.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() }
                ?: getString(R.string.livechat_messages_prechatform_introduction_name)
            FileUtils.isNotNull(customPreChatForm) -> customPreChatForm?.getName()?.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() }
                ?: getString(R.string.livechat_messages_prechatform_introduction_name)
            else -> null
        }

        chat.lastmsgtime = TimeUtil.getCurrentTime()
        CursorUtility.syncConversation(chat)
        this.chat = chat

        // The visitor's question, stamped with the chat's time and in Sending state.
        val messageEntity = Message.createMessage(chat.convID, chat.visitorid, chat.chid, Message.Type.Question, Message.Status.Sending, chat.time, "", message, chat.time, chat.time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), messageStringResourceId)

        if (ChatConstants.isPreChatFormEnabled() || (LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatConstants.getSuggestions())
                        && (LiveChatUtil.hasOnlySingleDepartment(chat.convID, brandingPreChatForm)
                        || LiveChatUtil.hasOnlySingleDepartment(chat.convID, customPreChatForm)
                        || FileUtils.isNotNullOrBlank(chat.deptid)))) {
            getChatViewModel().addMessageAsync(messageEntity, getFirstVisiblePosition() == 0)
            ChatConstants.setConversationPending(false)
            // The first department returned is assigned to the chat.
            val departmentEntity = DepartmentUtils.getDepartments(false, null, chat.convID)[0]
            chat.deptid = departmentEntity.id
            chat.departmentName = departmentEntity.name
            if (ChatConstants.isPreChatFormEnabled()) {
                chat.attenderName = attenderName
            }
            chat.lastmsgtime = TimeUtil.getCurrentTime()
            CursorUtility.syncConversation(chat)
            // Read back from storage so this.chat is the stored copy.
            this.chat = LiveChatUtil.getChat(cId)
            sendOrPromptConsent(chat, getChatViewModel().getQuestionBlocking(chat.chid), false)
        } else {
            // Without a department decision the question counts as sent and the introduction form
            // takes over.
            getChatViewModel().addMessageBlocking(messageEntity.copy(status = Message.Status.Sent))
            sendIntroductionMessage(false)
        }
    }

    /**
     * Tells whether the input holds text that could be sent and differs from the message being
     * edited. The text must be non-blank; in a chat the input must not be hidden, and in status 1
     * only a known visitor id allows it. After a visitor's form message the answer holds only for
     * the branding form and a message older than 30000 ms.
     */
    private fun hasPendingEditChanges(): Boolean {
        val canSend = if (AppPrefs.isChatEnabled()) {
            if (!FileUtils.isNotNull(chat)) {
                FileUtils.isNotNull(getVisitorWmsId()) && chatViewHolder.getMessageEditText().text.toString().trim { it <= ' ' }.isNotEmpty()
            } else {
                var hasText = chatViewHolder.getMessageEditText().text.toString().trim().isNotEmpty() && !shouldHideInput()
                if (!hasText) {
                    if (chat?.status == 1) {
                        hasText = FileUtils.isNotNull(getVisitorWmsId()) && chatViewHolder.getMessageEditText().text.toString().trim { it <= ' ' }.isNotEmpty()
                    }
                } else {
                    val entry = getChatViewModel().messagesStateFlow.value
                    val lastMessage = entry?.lastOrNull()
                    if (lastMessage != null) {
                        val isVisitorFormMessage = LiveChatUtil.isFormContextStarted() && chat?.status != 2 && FileUtils.isNotNull(getVisitorWmsId()) && getVisitorWmsId().equals(lastMessage.sender, true)
                        if (isVisitorFormMessage || lastMessage.isTyping == true) {
                            // Example: a form message sent 40000 ms ago passes, one sent 10000 ms
                            // ago does not.
                            hasText = FileUtils.isNotNull(getVisitorWmsId()) && getVisitorWmsId().equals(lastMessage.sender, true) && FileUtils.isNotNull(ChatConstants.getBrandingPreChatForm()) && lastMessage.clientTime + 30000 < TimeUtil.getCurrentTime()
                        }
                    }
                }
                hasText
            }
        } else {
            false
        }
        // Only report a change when the input differs from the message being edited
        if (canSend) {
            // Both the edited message's content and its comment must differ from the input; with
            // no edit both are null, so any text counts. Editing "hi" with "hi" still in the input
            // gives false.
            val editContent = getChatViewModel().currentEditMessage.value?.content
            if (editContent != chatViewHolder.getMessageEditText().text.toString()) {
                val editComment = getChatViewModel().currentEditMessage.value?.comment
                if (editComment != chatViewHolder.getMessageEditText().text.toString()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Shown while a form is in progress; its OK button closes the dialog and goes back through
     * onExitConfirmed.
     */
    private fun showFormAlert() {
        MobilistenAlertDialog.show(context, null,
                getString(R.string.livechat_messages_form_alert_message),
                getString(R.string.livechat_common_ok),
                { di, i -> onExitConfirmed(di, i) })
    }

    /**
     * True for an enabled SDK in status 2 with no bot as attender; updateSendButton then turns the
     * send button into the microphone.
     */
    private fun isHandOffAvailable(): Boolean {
        return (getCanSend && (chat?.isBotAttender != true && (chat?.status == 2)))
    }

    private var action_bar: ActionBar? = null

    private var temporaryChatId: String? = null

    private var mPendingSendNotification = 0

    private var isLoadingMore = false

    private var hasHandOff = false


    /*************************** Intro message ****************************************************************************************************************/
    private fun sendIntroductionMessage(hasFormInProActiveEngagement: Boolean) {
        // The input is emptied before the form messages appear.
        with(chatViewHolder) { messageInput.setText("") }
        var fid: String? = null
        val preMsg = ChatConstants.getPreChatMessage()
        val time = TimeUtil.getTime()
        // The pre-chat message's meta, marked as a form message.
        val formMeta = preMsg?.meta?.let { MessagesUtil.buildMeta(chat?.convID, it) }?.copy(isFormMessage = true)
        // The form message is stamped time + 1.
        val formMessage = Message.create(
            chat!!.convID,
            chat?.visitorid,
            chat!!.chid,
            Message.Type.Text,
            Message.Status.Sent,
            time + 1,
            "",
            preMsg?.text,
            time + 1,
            time + 1,
            null,
            null,
            formMeta,
            preMsg?.labelResId
        )
        // With a pre-chat message configured, its text becomes the form's first message.
        if (FileUtils.isNonNull(preMsg)) {
            var name: String? = null
            var isBotAttender = false
            if (hasFormInProActiveEngagement && FileUtils.isNonNull(chat)) {
                name = chat?.attenderName
                isBotAttender = chat!!.isBotAttender
                fid = chat?.attenderid
            }
            // Sender id and name fall back in turn: the chat's attender (for a proactive form),
            // then "form_sender"; for the name the pre-chat message's sender, then the default
            // introduction name.
            fid = if (fid?.trim { it <= ' ' }.isNullOrEmpty()) "form_sender" else fid
            name = if (name?.trim { it <= ' ' }.isNullOrEmpty()) preMsg!!.senderName else name
            name = if (name?.trim { it <= ' ' }.isNullOrEmpty()) this.getString(R.string.livechat_messages_prechatform_introduction_name) else name
            // A chat in status 7 does not start the form context here.
            if(chat?.status != 7){
                LiveChatUtil.setFormContextStarted()
            }
            formMessage.copy(cuid = fid, senderResult = Message.MessageResult(name, AvatarUtil.getAvatar(name)), isBotAttender = isBotAttender).let {
                // The message is added only when its meta carries suggestions or an input card; an
                // input card message gets ids and times of time + 1.
                if (FileUtils.isNonNull(preMsg!!.meta) && FileUtils.isNonNull(preMsg.meta!!.suggestions)) {
                    chatViewModel.addMessageAsync(it, getUnreadMessageCount() == 0)
                } else if (FileUtils.isNonNull(preMsg.meta) && FileUtils.isNonNull(preMsg.meta!!.inputCard)) {
                    val inputCardMessage = it.copy(messageType = Message.Type.Text, id = (time + 1).toString(), uniqueID = (time + 1).toString(), clientTime = time + 1, serverTime = time + 1, meta = formMeta)
                    chatViewModel.addMessageAsync(inputCardMessage, getUnreadMessageCount() == 0)
                }
            }
            chatViewModel.loadDraftIntoConversation()
        } else {
            // Without a pre-chat message, only department suggestions with one department skip the
            // form and start the conversation directly.
            if ((LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatConstants.getPreChatForm()) && LiveChatUtil.hasOnlySingleDepartment(ChatConstants.getPreChatForm(), hasFormInProActiveEngagement, chat?.convID))
            ) {
                chat?.let { startConversationFlow(it, preMsg?.let { formMessage }, preMsg != null) }
                return
            }
            LiveChatUtil.setFormContextStarted()
            val prechatForm = ChatConstants.getPreChatForm()
            var name: String? = null
            var isBotAttender = false
            if (hasFormInProActiveEngagement && FileUtils.isNonNull(chat)) {
                name = chat?.attenderName
                isBotAttender = chat!!.isBotAttender
                fid = chat?.attenderid
            }
            fid = if (fid?.trim { it <= ' ' }.isNullOrEmpty()) "form_sender" else fid
            // Here the form's department name comes between the attender and the default name.
            if (name?.trim { it <= ' ' }.isNullOrEmpty()) { name = if (FileUtils.isNonNull(prechatForm)) prechatForm!!.departmentName else name }
            name = name.takeUnless { it?.trim { c -> c <= ' ' }.isNullOrEmpty() } ?: getString(R.string.livechat_messages_prechatform_introduction_name)

            // The inline form step carries {"hide_input": true}, so the input stays hidden while
            // the form is shown.
            val formStepMeta = GsonUtil.fromJson(gson, JsonObject().apply {
                addProperty("hide_input", true)
            }, Message.Meta::class.java)
            // A non-blank title gives no label, so the title itself is the text; a missing or
            // blank title uses the greeting resource. Example: "Welcome" gives null and the text
            // "Welcome"; "  " gives the greeting.
            val messageLabelResId = when{
                FileUtils.isNonNull(prechatForm) && FileUtils.isNonNull(prechatForm!!.title) ->
                    prechatForm.title!!.trim().isNotEmpty().takeIf { !it }?.let { R.string.livechat_messages_prechatform_introduction_greeting_message }
                else -> R.string.livechat_messages_prechatform_introduction_greeting_message
            }
            val introText = messageLabelResId?.let { getString(it) } ?: prechatForm?.title
            val introMessage = formMessage.copy(status = Message.Status.Sent, labelResId = messageLabelResId, content = introText, cuid = fid, senderResult = Message.MessageResult(name, AvatarUtil.getAvatar(name)), isBotAttender = isBotAttender)
            // Two messages: the greeting at time + 1 and the inline form at time + 2, so the form
            // follows the greeting.
            val messages = mutableListOf<Message>(introMessage).apply {
                val introInlineFormMessageTime = time + 2
                val introInlineFormMessage = introMessage.copy(id = introInlineFormMessageTime.toString(), content = getString(R.string.livechat_messages_prechatform_inline_message), clientTime = introInlineFormMessageTime, serverTime = introInlineFormMessageTime, meta = formStepMeta, messageType = Message.Type.InlineForm, labelResId =R.string.livechat_messages_prechatform_inline_message)
                add(introInlineFormMessage)
            }
            chatViewModel.syncMessagesAsync(messages, 1L)
        }
    }

    /**
     * Closes the dialog and sends the activity a back press.
     */
    private fun onExitConfirmed(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        activity?.onBackPressed()
    }

    /**
     * The attachment icon is active only for a blank input, with sharing allowed, no bot as
     * attender, no edit in progress and status 2.
     */
    private fun shouldShowAttachmentIcon() = isInputBlank() && getCanAttach && chat?.isBotAttender != true && chatViewModel.currentEditMessage.value == null && chat?.status == 2

    /**
     * Handles the visitor's reply to a proactive chat. The first reply becomes the chat's question
     * and its time is stored. With forms enabled (and not just a department choice) the chat moves
     * to status 1 or 7: with a pre-chat form the question goes straight out, with a proactive form
     * the answer is validated, otherwise the form starts. Without forms the chat moves to status 1
     * and consent is asked.
     */
    private fun handleProactiveReplyMessage(message: String, messageStringResourceId: Int?) {
        // While a form is in progress, show the form alert instead of sending
        if (LiveChatUtil.isFormContextStarted() && LiveChatUtil.isFormEnabled()) {
            showFormAlert()
            return
        }
        val time = TimeUtil.getTime()
        // Only the first reply is a Question; later ones are plain text.
        val findQuestionBlank = chat?.question.isNullOrEmpty()
        if (findQuestionBlank) {
            // sendProactiveQuestion reads this time back.
            PreferenceHelper.getPreferences()?.edit()?.run {
                putString("proactive_question_time", time.toString())
                apply()
            }
            chat?.question = message
        }
        val proactiveMessage = MessagesUtil.buildMessage(
            chat = chat,
            data = message,
            time = time,
            cuid = LiveChatUtil.getAnnonID(),
            name = LiveChatUtil.getVisitorName(),
            fid = "",
            type = if (findQuestionBlank) Message.Type.Question else Message.Type.Text,
            status = Message.Status.Sent,
            labelResId = messageStringResourceId
        )
        if (LiveChatUtil.isFormEnabled() && !((FileUtils.isNonNull(chat) && FileUtils.isNonNull(
                chat?.deptid
            ) && LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatConstants.getPreChatForm()))
                    || LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatConstants.getPreChatMessage()))
        ) {
            chat?.draft = ""
            // Status 1 when a pre-chat form is on, 7 otherwise.
            chat?.status = if (ChatConstants.isPreChatEnabled()) 1 else 7
            CursorUtility.syncConversation(chat)
            if (ChatConstants.isPreChatEnabled()) {
                with(chatViewHolder) { messageInput.setText("") }
                proactiveMessage?.let { messageToAdd ->
                    chatViewModel.addMessageBlocking(messageToAdd)
                }
                ChatConstants.setPreChatFlag(false)
                // The first department returned goes onto the chat before the question is sent.
                val dept: Department = DepartmentUtil.getDepartments(
                    false,
                    null,
                    chat?.convID
                )[0]
                chat?.deptid = dept.id
                chat?.departmentName = dept.name
                CursorUtility.syncConversation(chat)
                sendProactiveQuestion(chat)
                return
            }
            // A proactive form in progress validates the answer first; the input is emptied only
            // when it passed.
            if (LiveChatUtil.isProActiveFormContextStarted() && FileUtils.isNonNull(message)) {
                validateAndSend(message, true) { isSuccess ->
                    if (isSuccess) {
                        with(chatViewHolder) { messageInput.setText("") }
                    }
                }
            } else {
                with(chatViewHolder) { messageInput.setText("") }
                proactiveMessage?.copy(
                    status = Message.Status.Sent,
                )?.let { messageCopy ->
                    chatViewModel.addMessageBlocking(messageCopy)
                }
                // Marks the proactive form as started so later replies take the validation path
                // above.
                LiveChatUtil.setProActiveFormContextStarted()
                sendIntroductionMessage(false)
            }
        } else {
            // Without forms the reply is stored and the chat moves to status 1; the consent
            // dialog, or the chat itself when no consent is due, follows.
            with(chatViewHolder) { messageInput.setText("") }
            chat?.draft = ""
            chat?.status = 1
            proactiveMessage?.let { messageToAdd ->
                chatViewModel.addMessageBlocking(messageToAdd)
            }
            chat?.let { showChatConsentDialog(it, LiveChatUtil.getChatConsentConfig()) }
        }
    }

    /************************** File methods *******************************************************************************************************************/
    internal fun launchFilePicker() {
        // Lets the visitor pick any openable document; every MIME type is offered.
        with(filePickerLauncher) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }
            launch(intent)
        }
    }

    /**
     * Says that at most limit files may be chosen; the positive button runs the given listener and
     * the negative just closes.
     */
    private fun showFileLimitDialog(limit: Int, positiveButtonOnClickListener: DialogInterface.OnClickListener) {
        MobilistenAlertDialog.show(
            context = context,
            content = String.format(getString(R.string.mobilisten_maximum_file_selection_limit_error), limit),
            positiveButtonContent = getString(R.string.mobilisten_file_upload_dialog_error_select_text),
            positiveButtonOnclickListener = positiveButtonOnClickListener,
            negativeButtonContent = getString(R.string.mobilisten_file_upload_dialog_error_cancel_text)
        )
    }

    /**
     * The countdown that startCountdown(Long, Int) runs for the queue and the waiting time.
     */
    internal var countdownTimer: ChatCountdownTimer? = null

    /**
     * percentage is in percent: 10f sets 0.1 of the parent's height. Zero also forces the bar's
     * height to 0 and asks for a new layout, so the bar collapses at once.
     */
    private fun setChatViewPercentage(percentage: Float) {
        chatViewHolder.editReplyLayout.updateLayoutParams<ConstraintLayout.LayoutParams> {
            this.matchConstraintPercentHeight = percentage / 100f
        }

        if (percentage == 0f) {
            chatViewHolder.editReplyLayout.layoutParams.height = 0
            chatViewHolder.editReplyLayout.requestLayout()
        }
    }

    /**
     * Sends a read receipt for the first message of the list that is not from the visitor, not
     * seen yet, not a bot's and has a unique id with "_" in it. This runs in the SDK's own
     * coroutine scope, not the fragment's, so leaving the screen does not cancel it.
     */
    private fun markLastMessageAsRead() {
        MobilistenCoroutine.getScope().launch {
            val lastMessage = getChatViewModel().messagesStateFlow.value?.firstOrNull { msg ->
                return@firstOrNull msg?.sender != LiveChatUtil.getAnnonID() &&
                        msg?.status != Message.Status.Seen &&
                        msg != null && !msg.isBot &&
                        msg.uniqueID.isValid() &&
                        msg.uniqueID.contains("_")
            }

            // Only in status 2, with a visitor id and read receipts enabled.
            val shouldSendRead = lastMessage.isValid() &&
                    chat.isValid() &&
                    chat?.status == 2 &&
                    chat?.visitorid.isValid() && AppPrefs.isReadReceiptEnabled()


            if (shouldSendRead) {
                getChatViewModel().readMessage(
                    chat?.visitorid!!,
                    lastMessage!!.uniqueID
                )
            }
        }
    }

    /**
     * Opens the actions sheet for a message; focus leaves the input first, and only the actions
     * the view model allows are offered.
     */
    private fun setChatActions(message: Message) {
        chatViewHolder.msgEditText.clearFocus()
        getActionsBottomSheet().setChat(chat)
        getActionsBottomSheet().setMessage(message)
        getActionsBottomSheet().show(
            parentFragmentManager, "message_actions",
            getChatViewModel().isActionEnabled(MessageAction.Edit),
            getChatViewModel().isActionEnabled(MessageAction.Delete),
            getChatViewModel().isActionEnabled(MessageAction.Reply)
        )
    }

    /**
     * Stores and sends the visitor's question once consent is settled. When the consent setting is
     * 1 and no consent is stored, a dialog asks first; accepting stores the consent, adds the
     * question and starts the chat; declining or cancelling puts the text back. Either way, a
     * department without operators and a waiting time above 0 leaves the chat as missed.
     */
    private fun sendQuestion(
        chat: SalesIQChat?,
        message: String,
        chatConsentConfig: Int,
        isAvailable: Boolean,
        respondedMessage: Message.RespondedMessage?
    ) {
        val pref = AppPrefs.getSharedPreferences()
        // A missing preference file leaves this null, which does not show the dialog.
        val isGdprAccepted: Boolean? = pref?.getBoolean("chat_gdpr_consent", false)

        lateinit var question: Message
        val time = TimeUtil.currentTimeMillis()

        // With no chat on screen nothing is stored or sent.
        this.chat?.let { salesIQChat ->
            question = Message.createMessage(
                salesIQChat.convID,
                salesIQChat.visitorid,
                salesIQChat.chid,
                Message.Type.Question,
                Message.Status.Sending,
                time,
                "",
                message,
                time,
                time,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                respondedMessage
            )

            if (chatConsentConfig == 1 && isGdprAccepted == false) {
                var chat_gdpr_content = SpannableString(LiveChatUtil.getChatConsentContent())
                // An empty configured consent text falls back to the default string.
                if (chat_gdpr_content.isEmpty()) chat_gdpr_content =
                    SpannableString(getString(R.string.livechat_gdpr_chatconsent))

                val gdpr_learn_more = getString(R.string.livechat_gdpr_learnmore)
                val policyUrl: String? = LiveChatUtil.getChatConsentPolicyUrl()
                var chat_gdpr_learnmore: SpannableString

                if (!TextUtils.isEmpty(policyUrl)) {
                    // The policy link covers just the words after the space: a 30-character text
                    // gives a link from 31 to the end.
                    chat_gdpr_learnmore = SpannableString(chat_gdpr_content.toString() + " " + gdpr_learn_more)

                    chat_gdpr_learnmore.setSpan(
                        ThemedLinkSpan(policyUrl.orEmpty(), this),
                        chat_gdpr_content.length + 1,
                        chat_gdpr_learnmore.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    chat_gdpr_learnmore.setSpan(
                        ForegroundColorSpan(ThemeUtils.getAccentColor(activity)),
                        chat_gdpr_content.length + 1,
                        chat_gdpr_learnmore.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                } else
                    chat_gdpr_learnmore = chat_gdpr_content

                var positiveButtton = LiveChatUtil.getChatConsentPositiveButtonContent()
                var negativeButtton = LiveChatUtil.getChatConsentNegativeButttonContent()

                // Empty or missing configured button texts fall back to the default accept and
                // decline strings.
                if (positiveButtton == null || positiveButtton!!.isEmpty())
                    positiveButtton = activity?.getString(R.string.livechat_gdpr_chatconsent_accept)

                if (negativeButtton == null || negativeButtton!!.isEmpty())
                    negativeButtton = activity?.getString(R.string.livechat_gdpr_chatconsent_decline)

                MobilistenAlertDialog.show(
                    context,
                    getString(R.string.livechat_gdpr_chatconsent_title),
                    chat_gdpr_learnmore,
                    positiveButtton,
                    DialogInterface.OnClickListener { di, i ->
                        saveGdprConsent()
                        // The question is added only after consent, so a declined chat shows no
                        // question.
                        getChatViewModel().addMessageAsync(question, getFirstVisiblePosition() == 0)
                        CursorUtility.syncConversation(salesIQChat)
                        chat?.let {
                            // Starts when the department is available or no waiting time is set; a
                            // waiting time of 0 starts even with nobody online.
                            if (isAvailable || LiveChatUtil.getChatWaitingTime() <= 0) sendOrPromptConsent(
                                it,
                                question,
                                false
                            ) else {
                                leaveMissedConversation(it.chid)
                            }
                        }
                        updateQueueLayout()
                    },
                    negativeButtonContent = negativeButtton,
                    negativeButtonOnclickListener = DialogInterface.OnClickListener { dialog, which ->
                        arguments?.remove("is_from_start_chat")
                        dialog.dismiss()

                        if (overlayView == null) {
                            val messageEditText = chatViewHolder.msgEditText
                            setMessageText(messageEditText, message)
                        } else {
                            updateSendButton(false)
                        }
                    },
                    negativeButtonTextColorId = ThemeUtils.getThemeColor(context, R.attr.siq_chillie_red),
                    onCancelListener = DialogInterface.OnCancelListener { dialog ->
                        dialog.dismiss()

                        if (overlayView == null) {
                            val messageEditText = chatViewHolder.msgEditText
                            setMessageText(messageEditText, message)
                        } else {
                            updateSendButton(false)
                        }
                    }
                )
            } else {
                // No consent due: the question is stored before the chat starts.
                getChatViewModel().addMessageBlocking(question)
                updateQueueLayout()
                chat?.let {
                    if (isAvailable || LiveChatUtil.getChatWaitingTime() <= 0) sendOrPromptConsent(
                        it,
                        question,
                        false
                    ) else {
                        leaveMissedConversation(it.chid)
                    }
                }
            }
        }
    }

    /**
     * Starts the countdown for the queue or the waiting time, replacing a running one. A remaining
     * time below 0 starts the queue recalculation, and the timer is then started with 0 ms;
     * example: -5 s gives -5000 ms, which becomes 0.
     */
    private fun startCountdown(
        startTime: Long,
        endTime: Int
    ) {
        var timerDuration = LiveChatUtil.getTimeRemaining(
            startTime,
            endTime
        )

        if (countdownTimer.isValid()) {
            countdownTimer?.cancel()
        }

        if (timerDuration < 0) {
            startQueueCountdown()
        }

        // Duration must be non-negative
        timerDuration *= 1000
        if (timerDuration < 0) {
            timerDuration = 0
        }

        countdownTimer = ChatCountdownTimer(
            chat?.chid,
            timerDuration,
            1000L
        )
        countdownTimer?.addListener(this)
        countdownTimer?.start()

    }

    /**
     * Says that at least limit files must be chosen; the positive button runs the given listener.
     */
    private fun showFileLimitError(limit: Int, positiveButtonOnClickListener: DialogInterface.OnClickListener) {
        val message =
            String.format(getString(R.string.mobilisten_minimum_file_selection_limit_error), limit)

        MobilistenAlertDialog.show(
            context,
            content = message,
            positiveButtonContent = getString(R.string.mobilisten_file_upload_dialog_error_select_text),
            positiveButtonOnclickListener = positiveButtonOnClickListener,
            negativeButtonContent = getString(R.string.mobilisten_file_upload_dialog_error_cancel_text)
        )
    }

    /**
     * Turns the input back on after a reopen or a bot's input: the reopen bar goes away, the
     * watcher and editor listener return, and the keyboard opens.
     */
    private fun enableChatInput() {
        isTyping = false
        if (!LiveChatAdapter.isConnected()) {
            inputViewHolder?.cancel()
        }
        chatViewHolder.reopenGroup.visibility = View.GONE
        updateTitle()
        chatViewHolder.bottomLayout.visibility = View.VISIBLE
        chatViewHolder.textFileInputLayout.visibility = View.VISIBLE
        chatViewHolder.textFileInputLayout.alpha = 1f
        chatViewHolder.msgEditText.isEnabled = true
        chatViewHolder.msgEditText.addTextChangedListener(this)
        // Done or Enter only hides the keyboard; returning false lets the field handle the key as
        // usual.
        chatViewHolder.msgEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || event?.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(
                    chatViewHolder.msgEditText.windowToken,
                    0
                )
            false
        }
        chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
        updateSendButton(true)
        updateAttachmentButton()
        chatViewHolder.msgEditText.requestFocus()
        LiveChatUtil.showKeyboard(chatViewHolder.msgEditText)
    }

    /**
     * The size of a picked file in bytes, or -1 when it cannot be learned. DocumentFile is asked
     * first; when that gives nothing, the provider's OpenableColumns.SIZE column is read.
     */
    internal fun getFileSize(uri: Uri): Long {
        var fileSize: Long = -1
        val documentFile = context?.let { DocumentFile.fromSingleUri(it, uri) }
        if (documentFile != null && documentFile.exists() && !documentFile.isDirectory) {
            fileSize = documentFile.length()
        }
        if (fileSize == -1L) {
            val returnCursor = activity?.contentResolver?.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            // The cursor is closed whether or not it had a row.
            if (returnCursor != null && returnCursor.moveToFirst()) {
                val sizeIndex: Int = returnCursor.getColumnIndex(OpenableColumns.SIZE)
                fileSize = returnCursor.getLong(sizeIndex)
            }
            returnCursor?.close()
        }
        return fileSize
    }

    private var pendingPosition: Int? = null

    private var chatCountDownTimer: ChatCountdownTimer? = null


    /**
     * Removes layoutListener only when it is registered, and notes that it is gone.
     */
    private fun removeLayoutListener() {
        if (autoScrollEnabled) {

            chatViewHolder.messagesRecycler.viewTreeObserver.removeOnGlobalLayoutListener(
                layoutListener
            )
            autoScrollEnabled = false
        }
    }

    /**
     * Moves the chat to another department: the change is saved, a visitor message naming the
     * department is shown in Sending state, and the same text goes out under that message's id.
     * Without a network only a toast appears.
     */
    private fun transferChat(newDepartment: Department) {
        if (AppPrefs.isNetworkAvailable() && FileUtils.isNotNull(chat)) {
            // hide input keyboard
            if (FileUtils.isNotNull(chatViewHolder.msgEditText)) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }

            // persist new department data in chat and save it in db
            chat?.setDeptid(newDepartment.id)
            chat?.setDepartmentName(newDepartment.name)
            CursorUtility.syncConversation(chat)
            val time = TimeUtil.getCurrentTime()

            // insert transfer chat intimation message in db
            val message = Message.createMessage(chat!!.convID, chat?.visitorid, chat!!.chid, Message.Type.Text, Message.Status.Sending, time, "", newDepartment.name, time, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())
            chatViewModel.addMessageAsync(message, (getFirstVisiblePosition() == 0))

            // send API call to transfer chat
            sendChatText(chat, newDepartment.name, message.id)
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends what the visitor typed, by the chat's status. No chat creates one; status 2 sends
     * (with credit card masking and consent); status 7 handles a proactive reply; status 6 sends
     * after consent; statuses 3 and 4 reopen the chat when allowed; statuses 1 and 5 answer a form
     * or update the question. Any other status sends nothing.
     */
    private fun sendTextMessage(enteredTextMessage: String) {
        if (!isTyping) {
            isTyping = true
        }

        // Emptying pendingText lets the draft loop save the next change again.
        pendingText = ""

        if (chat == null) {
            sendPendingMessage(enteredTextMessage)
            updateQueueLayout()
            handleBottomView()
            updateSubtitle()
        } else if (chat?.status == 2) {

            // Check if credit mask enabled then show warning popup if message has
            // credit card number(s) else send prompt the consent
            if (LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(
                    enteredTextMessage
                )
            ) {

                // Masking keeps the numbers out: OK sends the masked text, cancel puts the
                // original back for editing.
                MobilistenAlertDialog.show(context,
                    content = getString(R.string.livechat_gdpr_creditcardmask),
                    positiveButtonContent = getString(R.string.livechat_gdpr_creditcardmask_ok),
                    positiveButtonOnclickListener = { _, _ ->
                        chatViewHolder.msgEditText.setText("")
                        sendWithConsent(LiveChatUtil.getMaskedMessage(enteredTextMessage))
                    },
                    negativeButtonContent = getString(R.string.livechat_gdpr_creditcardmask_cancel),
                    negativeButtonOnclickListener = { dialog, _ ->
                        onSendUnmaskedMessage(
                            enteredTextMessage,
                            dialog
                        )
                    }
                )

            } else {
                sendWithConsent(enteredTextMessage)
            }

        } else if (chat?.status == 7) {
            handleProactiveReplyMessage(enteredTextMessage, null)
            updateQueueLayout()
            handleBottomView()
        } else if (chat?.status == 6) {
            chatViewHolder.msgEditText.setText("")
            sendWithConsent(enteredTextMessage)
            updateQueueLayout()
            this.handleBottomView()
        } else if (chat?.status == 4 || chat?.status == 3) {
            // A reopen clears the attender, adds the text as a reopen question and returns the
            // chat to status 1.
            if (LiveChatUtil.isReopenEnabled()) {
                updateTitle()
                chat?.setDraft("")
                chat?.setAttenderName("")
                chat?.setAttenderEmail("")
                chat?.setAttenderid("")
                chat?.setAttenderImgkey("")
                chatViewHolder.msgEditText.setText("")

                val lastMsgTime = sendReopenQuestion(enteredTextMessage)
                chat?.setLastmsgtime(lastMsgTime)
                chat?.setStatus(1)
                CursorUtility.syncConversation(chat)

                // A "refreshchat" broadcast on "receivelivechat" tells this screen's receiver and
                // any other to reload the chat.
                val localBroadCastIntent = Intent("receivelivechat")
                localBroadCastIntent.putExtra("message", "refreshchat")
                localBroadCastIntent.putExtra("chid", chat?.chid)
                ZohoLiveChat.getApplicationManager()?.application?.let { application ->
                    LocalBroadcastManager.getInstance(application)
                        .sendBroadcast(localBroadCastIntent)
                }

                // The old feedback card goes, and the text is attached as an extra to the question
                // stamped with lastMsgTime.
                chat?.chid?.let { chatId ->

                    chatViewModel.deleteMessage(chatId, Message.Type.Feedback)

                    onQuestionClick(
                        chatId,
                        enteredTextMessage,
                        lastMsgTime.toString()
                    )
                }
            }
        } else if (chat?.status == 1 || chat?.status == 5) {
            // With a form in progress the text is the form's answer.
            if (LiveChatUtil.isFormContextStarted()) {
                sendWithConsent(enteredTextMessage, true)
            } else {
                chat?.setDraft("")
                chat?.setQuestion(enteredTextMessage)
                CursorUtility.syncConversation(chat)

                chatViewHolder.msgEditText.setText("")

                val time = TimeUtil.getCurrentTime()
                val messageSender = Message.createMessage(chat!!.convID, chat?.visitorid, chat!!.chid, Message.Type.Text, Message.Status.Sending, time, "", enteredTextMessage, time, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())

                // A stored chat that is not "temp_chid" and not triggered gets the message
                // directly; otherwise it goes through the consent check and is added to the list
                // there.
                if (!chat?.chid.equals("temp_chid", true) && chat?.isTriggeredChat == false) {
                    sendMessage(chat, messageSender)
                } else {
                    sendOrPromptConsent(chat, messageSender, true)
                }
            }
        }
    }

    /**
     * Attaches message to the question questionId as an extra; errors are shown only when they
     * concern the chat on screen.
     */
    private fun submitFeedback(message: String, questionId: String) {
        UpdateMessageExtrasUseCase(message, chat?.visitorid, questionId, chat?.chid, object : api.ChatCallback {
            override fun onError(chatId: String?, errorCode: Int, errormessage: String?) {
                showErrorForChat(chatId, errorCode)
            }

            override fun onComplete() {
            }

            override fun onSuccess() {
            }

        }).execute()
    }

    /**
     * Starts the conversation on the server through the view model; without a department only a
     * failure toast appears and nothing is started.
     */
    private fun startNewConversation(chat: SalesIQChat) {
        val departmentId = chat.deptid
        if (FileUtils.isNotNull(departmentId)) {
            conversationId = chat.convID
            chatViewModel.startNewConversation(
                chat.convID,
                chat.deptid!!,
                chat.status,
                chat.question,
                null,
                false
            )
        } else {
            LiveChatUtil.log("Department Id is Null")
            val message = getString(R.string.mobilisten_general_failure_error)
            MobilistenUtil.showToast(message, Toast.LENGTH_LONG)
        }
    }

    /**
     * Asks for consent to join the chat when the setting is 1 and none is stored; otherwise, or
     * once accepted, the chat continues from its stored question.
     */
    private fun showChatConsentDialog(chat: SalesIQChat, chatConsentConfig: Int) {
        val isConsentGiven = AppPrefs.getPreferences()?.getBoolean("chat_gdpr_consent", false)
        if (chatConsentConfig == 1 && isConsentGiven == false) {
            var consentMessage: SpannableString =
                SpannableString(getString(R.string.livechat_gdpr_chatconsent))
            val learnMore: String = getString(R.string.livechat_gdpr_learnmore)
            val policyUrl = LiveChatUtil.getChatConsentPolicyUrl()
            if (!TextUtils.isEmpty(policyUrl)) {
                // The link and its colour cover the last learnMore.length characters, so only the
                // appended words are linked.
                consentMessage = SpannableString((consentMessage.toString() + " " + learnMore))
                consentMessage.setSpan(
                    PlainLinkSpan(policyUrl.orEmpty()),
                    consentMessage.length - learnMore.length,
                    consentMessage.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                val colorSpan = ForegroundColorSpan(
                    ThemeUtils.getAccentColor(this.activity)
                )

                consentMessage.setSpan(
                    colorSpan,
                    consentMessage.length - learnMore.length,
                    consentMessage.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            MobilistenAlertDialog.show(context,
                title = getString(R.string.livechat_gdpr_chatconsent_title),
                content = consentMessage,
                positiveButtonContent = getString(R.string.livechat_gdpr_chatconsent_accept),
                positiveButtonOnclickListener = { dialog, _ ->
                    onConsentAccepted(chat, dialog)
                },
                negativeButtonContent = getString(R.string.livechat_gdpr_chatconsent_decline),
                negativeButtonOnclickListener = { dialog: DialogInterface, _: Int ->
                    onConsentDeclined(
                        chat,
                        dialog
                    )
                },
                negativeButtonTextColorId = ThemeUtils.getColor(context, R.attr.siq_chillie_red)
            )
        } else {
            resetChatSession(chat)
        }
    }

    /**
     * Makes the screen's content follow the system bars and keyboard. The listener is installed
     * only when the keyboard is hidden at the time of the call.
     */
    private fun applyWindowInsets() {
        getActivityRootView()?.let { it ->
            if (!isKeyboardVisible()) {
                ViewCompat.setOnApplyWindowInsetsListener(it) { v: View, insets: WindowInsetsCompat ->
                    onApplyWindowInsets(
                        v,
                        insets
                    )
                }
            }
        }
    }

    /**
     * Starts the chat with [message] once the visitor's consent to chat is settled: when it is still needed, the
     * consent dialog is shown first and the chat starts only on accepting it.
     */
    private fun sendOrPromptConsent(chat: SalesIQChat?, message: Message?, insertMessage: Boolean) {
        // A null chat ends here.
        val currentChat = chat ?: return
        if (LiveChatUtil.requireChatGDPRConsent()) {
            showChatConsentDialog(message?.content ?: "") { _, _ ->
                saveGdprConsent()
                startConversationFlow(currentChat, message, insertMessage)
            }
        } else {
            startConversationFlow(currentChat, message, insertMessage)
        }
    }

    /**
     * Starts the chat once consent is settled. The overlay goes, the input is emptied and, when
     * asked, the message is stored. An unavailable department with a waiting time starts the
     * waiting countdown. Otherwise, with a first message: a chat without a department picks one
     * (after syncing the form settings when none are known); a chat with one starts unless its
     * last message failed.
     */
    private fun startConversationFlow(
        chat: SalesIQChat,
        message: Message?,
        insertMessage: Boolean
    ) {
        overlayView?.let { ViewBackgroundUtil.removeView(it) }
        overlayView = null

        lifecycleScope.launch {

            chatViewHolder.msgEditText.setText("")

            if (FileUtils.isNotNull(chat)) {


                if (insertMessage && message != null) {
                    chatViewModel.addMessage(message)
                }

                val department = DepartmentsUtil.getDepartment(chat.deptid)

                // Without a message passed in, the chat's first stored message stands in.
                val firstMessage: Message? =
                    message ?: chatViewModel.getFirstMessage(null, chat.chid)


                if (FileUtils.isNotNull(department) && !department!!.isAvailable && LiveChatUtil.getChatWaitingTime() > 0) {

                    LiveChatUtil.setFormContextCompleted()

                    notifyTemporaryChatId(chat.chid)
                } else {

                    if (FileUtils.isNotNull(firstMessage)) {
                        if (chat.deptid == null) {
                            if (FileUtils.isNotNull(ConversationUtil.getDepartments())) {
                                applyTrigger(chat.isTriggeredChat)
                            } else {
                                if (LiveChatUtil.isFormEnabled()) {
                                    // The settings are fetched first; a single department starts
                                    // the conversation, several go to the department choice.
                                    LiveChatUtil.syncFormConfiguration {
                                        if (FileUtils.isNotNull(ConversationUtil.getDepartments())) {
                                            if (LiveChatUtil.hasOnlySingleDepartment(this@ChatFragment.chat?.convID, ConversationUtil.getDepartments())) {
                                                startNewConversation(chat)
                                            } else {
                                                applyTrigger(chat.isTriggeredChat)
                                            }
                                        }
                                    }
                                }
                            }
                        } else {

                            val lastMessage =
                                chatViewModel.getLastMessage(null, chat.chid)

                            // A failed last message leaves the chat for a retry instead of
                            // starting it.
                            if (lastMessage?.status != Message.Status.Failure) {
                                LiveChatUtil.setFormContextCompleted()
                                startNewConversation(chat)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the camera to take a photo into a new file. The file is made on the IO dispatcher,
     * shared through the app's FileProvider authority (package name + ".siqfileprovider") and its
     * Uri kept in ChatConstants.mediaUri for the result handler.
     */
    internal fun takePicture() {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val photoFile = ImageUtils.getFileFromDisk("photo_" + TimeUtil.now() + ".jpg")
                // Any file left from an earlier photo with the same name is replaced.
                if (photoFile.exists()) photoFile.delete()
                photoFile.createNewFile()

                val uri = context?.let { FileProvider.getUriForFile(it, MobilistenUtil.appPackageName() + ".siqfileprovider", photoFile) }
                ChatConstants.mediaUri = uri

                cameraLauncher.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                })
            }.onFailure { ex ->
                LiveChatUtil.log(ex)

                // A SecurityException without the camera permission asks for it on the main
                // thread; any other failure shows the camera error toast.
                when (ex) {
                    is SecurityException -> {
                        if (FileUtils.isNotNull(activity)) {
                            if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                withContext(Dispatchers.Main) { requestCameraPermission() }
                            }
                        }
                    }
                    else -> MobilistenUtil.showToast(R.string.livechat_messages_camera_notopen, Toast.LENGTH_SHORT)
                }
            }
        }

    }

    /**
     * Collects the messages, the sync data and the transfer progress from the chat view model,
     * then starts collecting the edit and reply states.
     */
    private fun collectDataFromViewModel() {
        // Each collector runs in the fragment's lifecycle scope; collectLatest drops the handling
        // of a value when a newer one arrives.
        lifecycleScope.launch {
            chatViewModel.messagesStateFlow.collectLatest { messages ->
                handleMessages(messages)
            }
        }

        lifecycleScope.launch {
            chatViewModel.messagesSyncDataStateFlow.collectLatest { messageSyncData ->
                handleMessagesSyncData(messageSyncData)
            }
        }

        lifecycleScope.launch {
            chatViewModel.messageDataTransferProgressStateFlow.collectLatest { data ->
                data?.let {
                    handleTransferProgress(it)
                }
            }
        }
        // Edit and reply states are collected last, in their own coroutines.
        this.collectEditOrReplyStates()
    }

    /**
     * Sends a new question message from the user. When a hand-off is pending, the chat is
     * moved to the first department returned before the question is sent.
     *
     * @param message question message sent by user
     */
    private fun sendMessage(message: String, messageStringResourceId : Int? = null) {

        // While any form is in progress the form alert is shown instead.
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showFormAlert()
            return
        }

        // Without forms the chat is prepared from the question directly.
        if (!LiveChatUtil.isFormEnabled()) {
            prepareChat(chat, message, null)
        } else {
            var newMessage: Message? = MessagesUtil.createMessage(
                chat,
                message,
                TimeUtil.now(),
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                null as Message.RespondedMessage?,
                Message.Type.Question,
                Message.Status.Sent,
                messageStringResourceId
            )
            // A pending hand-off is consumed: the chat gets the first department returned, status
            // 5 and the question, and is started through the consent check with its stored
            // question.
            if (ChatConstants.isHandOff()) {
                ChatConstants.setHandOff(false)
                val department = DepartmentUtils.getDepartments(true,null, chat?.convID)[0]
                val updatedChat = chat?.apply {
                    deptid = department.id
                    departmentName = department.name
                    question = message
                    status = 5
                }
                CursorUtility.syncConversation(updatedChat)
                val questionMessage = updatedChat?.chid?.let { chatViewModel.getQuestionBlocking(it) }
                sendOrPromptConsent(updatedChat, questionMessage, false)
                newMessage = newMessage?.copy(status = Message.Status.Sending)
            } else {
                // Otherwise the chat goes to status 5 with the question, and the introduction form
                // follows.
                chat = chat?.apply {
                    draft = ""
                    status = 5
                    question = message
                }
                CursorUtility.syncConversation(chat)
                sendIntroductionMessage(true)
            }

            // The visitor's message is added last: Sending after a hand-off, Sent otherwise.
            newMessage?.let {
                chatViewModel.addMessageBlocking(it)
            }
        }
    }

    /**
     * Saves the input as the chat's draft, except for status 4 or while consent is required.
     */
    private fun saveDraftIfNeeded() {
        if (FileUtils.isNotNull(chat) && (chat == null || chat?.status != 4) &&
            !LiveChatUtil.requireChatGDPRConsent()) {
            chat = chat?.apply {
                draft = chatViewHolder.messageInput.text.toString()
            }
            chatViewModel.saveDraft(chat?.draft)
        }
    }

    /**
     * Starts two collectors that close the edit or reply bar and restore the input when the view
     * model's states clear.
     */
    private fun collectEditOrReplyStates(){
        lifecycleScope.launch {
            chatViewModel.replyMessageUId.collectLatest { messageUid ->
                handleReplyMessageUId(messageUid)
            }
        }

        lifecycleScope.launch {
            chatViewModel.currentEditMessage.collectLatest { message ->
                handleCurrentEditMessage(message)
            }
        }
    }

    private fun adjustScrollForKeyboard(recyclerView: RecyclerView){
        // Only acts when the first child is taller than the list itself, as with one very long
        // message.
        if (recyclerView.childCount > 0 && recyclerView.getChildAt(0).height > recyclerView.height) {
            val visibleFrame = Rect()
            val rootView: View? = activity?.window?.decorView?.rootView
            rootView?.getWindowVisibleDisplayFrame(visibleFrame)
            val contentViewTop: Int = FileUtils.safeHeight(rootView?.height)
            // Example: child 1200 and list 800 give 400; with the keyboard shown, a root height of
            // 2000 and visibleFrame.bottom of 1400 add 600, so the list scrolls by 1000.
            var extraSpace = recyclerView.getChildAt(0).height - recyclerView.height
            extraSpace += if (isKeyboardVisible()) {
                contentViewTop - visibleFrame.bottom
            } else {
                0
            }
            val layoutManager = recyclerView.layoutManager
            // When the layout manager holds one child the scroll is posted to run after the current layout pass;
            // otherwise it scrolls at once.
            if (layoutManager != null && layoutManager.childCount == 1) {
                recyclerView.post { recyclerView.scrollBy(0, extraSpace) }
            } else {
                recyclerView.scrollBy(0, extraSpace)
            }
        }
    }

    /**
     * Checks the visitor's answer against the validation pattern of the first message's display
     * card and then sends it. A pattern that does not compile counts as passed. Example: "\d+"
     * rejects "12a". With no message at all, nothing happens and the callback is never called.
     */
    private fun validateAndSend(enteredTextMessage: String, isFormMessage: Boolean, validationCallback: (Boolean) -> Unit) {
        val latestMessage = chatViewModel.messagesStateFlow.value?.firstOrNull()
        latestMessage?.let { message ->
            var enteredText: String? = enteredTextMessage
            var isValid = true
            var error: String? = null
            val validation = message.meta?.displayCard?.validation
            validation?.let {
                if (enteredText != null) {
                    // The card's validation is a pattern that the whole answer must match.
                    isValid = runCatching { Regex(validation).matches(enteredText!!) }.getOrDefault(true)
                    error = if (isValid) null else "Please enter a valid value"
                }
            }
            // Sending happens in a coroutine on the fragment's lifecycle scope.
            lifecycleScope.launch {
                var validationMessage = error
                validateAndSendMessage(validationCallback, isValid, isFormMessage, enteredText, validationMessage)
            }
        }
    }

    private var mActionBar: ActionBar? = null

    private var mtoolbar: Toolbar? = null

    /**
     * Every message it gets runs handleBottomView on the main thread.
     */
    private inner class BottomViewHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private fun scrollRecyclerBy(recyclerView: RecyclerView, dy: Int) {
        recyclerView.scrollBy(0, dy)
    }

    /**
     * Consent was accepted for a card answer: with a card reference it goes as a reply, otherwise
     * as a typed message.
     */
    private fun onRespondConfirmed(
        respondedMessage: Message.RespondedMessage?,
        message: String,
        dialog: DialogInterface,
        which: Int,
    ) {
        saveGdprConsent()
        if (respondedMessage != null) {
            sendReplyMessage(message, respondedMessage)
        } else {
            sendTextMessage(message)
        }
        updateQueueLayout()
    }

    /**
     * The consent dialog was cancelled; the answer goes back into the input when no overlay is
     * shown.
     */
    private fun onEditDialogDismissed(message: String, dialog: DialogInterface) {
        if (overlayView == null) {
            setMessageText(chatViewHolder.msgEditText, message)
        }
    }

    /**
     * Brings the screen up to date each time it resumes, in this order: the queue banner and
     * input, the chat reloaded from storage, the screen marked visible and open, the active chat
     * id stored. With a chat it then marks messages read, clears the unread count, restarts the
     * end, queue or waiting timers, and restores the draft.
     */
    private fun doOnResume() {
        lifecycleScope.launch {
            updateQueueLayout()
            handleBottomView()
            withContext(Dispatchers.IO) {
                // Storage is read on the IO dispatcher.
                loadChatState()
            }
            AppPrefs.setChatScreenVisible(true)
            AppPrefs.setChatScreenMinimized(false)
            LiveChatUtil.triggerChatListener("CHATVIEW_OPEN", chat)

            if (chat?.status != 4) {
                // Until the chat exists, fall back to a placeholder id
                val conversationID = if (FileUtils.isNotNull(chat)) chat?.chid else chatId ?: "temp_chid"
                AppPrefs.setActiveChat(true, conversationID)
            }

            // Without a chat nothing below applies.
            if (chat == null) return@launch

            markLastMessageAsRead()

            if (chat?.status != 4) {
                withContext(Dispatchers.IO) {
                    refreshLocalState()
                }
            }

            chat?.run {
                if (status == 2) {
                    startCountdownTimer(timerStartTime, timerEndTime.toInt())
                }
                if (status == 1 || status == 5 || status == 2) {
                    // The queue countdown runs for the queue position times the queue end time;
                    // example: position 3 and 60 give 180.
                    if (chat?.canShowQueue() == true) {
                        startCountdown(queueStartTime, LiveChatUtil.getInteger(queuePosition.toLong() * queueEndTime))
                    } else if (status != 2 && waitingTimerStartTime > 0 && LiveChatUtil.getChatWaitingTime() > 0) {
                        startCountdown(waitingTimerStartTime, LiveChatUtil.getChatWaitingTime())
                    }
                }
            }


            chat?.run {
                if (FileUtils.isNotNull(chat?.draft) && draft.isNotEmpty()) {
                    // A draft is put back only when no reply or edit is in progress, so it does
                    // not overwrite the edited text.
                    val isNotEdit = chatViewModel.replyMessageUId.value.isNullOrEmpty() && chatViewModel.currentEditMessage.value?.uniqueID.isNullOrEmpty()

                    if (isNotEdit) {
                        setMessageText(chatViewHolder.msgEditText, chat?.draft)
                    }
                }
            }

            updateOfflineMessage()
        }
    }

    /**
     * Moves the list to its bottom row and sets isLoading. Positions are read before the scroll:
     * when row 0 is showing but no row is fully visible (a row taller than the list), the extra
     * height is scrolled too.
     */
    private fun scrollToTopAndRefresh() {
        val firstVisibleItem = layoutManager?.findFirstCompletelyVisibleItemPosition()
        val actionPosition = layoutManager?.findFirstVisibleItemPosition()
        layoutManager?.scrollToPosition(0)
        isLoading = true
        if (actionPosition == 0 && firstVisibleItem == -1) {
            adjustScrollForKeyboard(chatViewHolder.chatRecyclerView)
        }
    }

    private var messageHandler: RecordingTimerHandler? = null

    /**
     * A bounded stack of reply-jump origins: at most 3 are kept, and pushing a fourth drops the
     * oldest.
     */
    internal class MessageScrollDataHelper {
        private val lastScrolledReplyMessages: MutableList<MessageOffset> by lazy {
            mutableListOf()
        }

        // Only the most recent entries are kept
        private val maxScrollDataSize: Int
            get() = 3

        fun addScrollData(messageScrollData: MessageOffset) {
            if (lastScrolledReplyMessages.size >= maxScrollDataSize) {
                lastScrolledReplyMessages.removeAt(0)
            }
            lastScrolledReplyMessages.add(messageScrollData)
        }

        fun clear() {
            lastScrolledReplyMessages.clear()
        }

        fun pop(): MessageOffset? {
            return if (lastScrolledReplyMessages.isNotEmpty()) {
                lastScrolledReplyMessages.removeAt(lastScrolledReplyMessages.size - 1)
            } else null
        }
    }

    /**
     * Prepares the screen for the chat: the draft, recording and refresh handlers start, the
     * separator follows the theme, and the chat's state decides what to send. With no chat, a
     * question from the arguments is sent (after consent and checks). With a chat, the question of
     * a waiting chat is resent, a proactive chat is joined, an open chat rejoined, or an ended
     * chat reopened.
     */
    private suspend fun initializeChatView() {
        handler = DraftSaveHandler()
        messageHandler = RecordingTimerHandler()
        refreshHandler = MainHandler()
        chatViewHolder.bottomLayout?.let {
            // The dark theme hides the separator above the input.
            if (ThemeUtils.getThemeName(it.context).equals("DARK", ignoreCase = true)) {
                chatViewHolder.bottomSeparator.visibility = View.GONE
            } else {
                chatViewHolder.bottomSeparator.visibility = View.VISIBLE
            }
        }
        if (!chat.isNotNull()) {
            chatViewHolder.reopenGroup.visibility = View.GONE
            // The question from the arguments or the SDK goes into the input first.
            val question = setupQuestionFromArguments()
            refreshChat()
            if (chat == null || (chat?.status != 2 && chat?.status != 7)) {
                if (ChatConstants.shouldSyncAppDetails() && !LiveChatUtil.isConversationEnabled() && !LiveChatUtil.isArticlesEnabled()) {
                    AppConfigThread(LiveChatUtil.getAppID()).start()
                }
            }
            val departments = ChatConstants.getDepartmentConfig()
            val chatLabels = ChatConstants.getPreChatFormConfig()
            // True when no department settings exist at all, or when either the form labels or the
            // department settings name a single department.
            val hasSingleDeptCommon = if (chatLabels != null || departments != null) {
                if (!LiveChatUtil.hasOnlySingleDepartment(chat?.convID, chatLabels)) {
                    LiveChatUtil.hasOnlySingleDepartment(chat?.convID, departments)
                } else {
                    true
                }
            } else {
                true
            }
            if (question != null) {
                // Only a question passed in the arguments is sent; one that came from the SDK
                // stays in the input.
                if (arguments?.getString(QUESTION_KEY, null).isNotNull()) {
                    // With no connection and none coming, the screen is reset to an empty chat.
                    if (!LiveChatAdapter.isConnected() && !WmsUtil.awaitConnection()) {
                        resetChat()
                    } else if (LiveChatUtil.requireChatGDPRConsent()) {
                        showChatConsentDialog(question) { _, _ ->
                            if (LiveChatUtil.isFormEnabled() && !hasSingleDeptCommon) {
                                sendTextMessage(question)
                            } else {
                                sendMessage(question)
                            }
                        }
                    } else if (LiveChatUtil.isFormEnabled() && !hasSingleDeptCommon) {
                        sendTextMessage(question)
                    } else {
                        sendMessage(question)
                    }
                }
            }
        } else {
            if (chat?.status == 1 || chat?.status == 5 || chat?.status == 6) {
                if (chat.isNotNull()) {
                    if (chat?.visitorid == null) {
                        val latestMessage =
                            chatViewModel.messagesStateFlow.value.lastOrNull()
                        if (latestMessage?.meta?.isFormMessage == true) {
                            chatViewModel.loadDraftIntoConversation()
                        }
                    }
                }
                val question = chatViewModel.getQuestion(chat!!.chid)

                // A chat without a visitor id whose question has not failed.
                if (chat?.visitorid == null && question != null &&
                    question.status != Message.Status.Failure
                ) {
                    if (!LiveChatUtil.isFormContextStarted()) {
                        val dept = DepartmentUtil.getDepartment(chat?.deptid)
                        if (dept != null && !dept.isAvailable && LiveChatUtil.getChatWaitingTime() > 0) {
                            leaveMissedConversation(chat!!.chid)
                        } else {
                            if (chat?.chid.isNotNull() && !"temp_chid".equals(chat?.chid, true) && chat?.isTriggeredChat == false) {
                                if (chat?.chid != chat?.convID && TimeUtil.getServerTimeOffset() == null && !ChatConstants.isChatRequestPending()) { // Invoke proactive chat first question
                                    sendProactiveQuestion(chat)
                                } else {
                                    sendOrPromptConsent(chat, question, insertMessage = false)
                                }
                            } else if ("temp_chid".equals(chat?.chid, true) || chat?.isTriggeredChat == true) {
                                // A placeholder or triggered chat goes ahead only with a
                                // department.
                                if (chat?.deptid.isNotNull()) {
                                    CursorUtility.syncConversation(chat)
                                    sendOrPromptConsent(chat, question, insertMessage = false)
                                }
                            }
                        }
                    }
                } else if (arguments?.getString(QUESTION_KEY) == null) {
                    // No argument question: the SDK's question goes into the input.
                    if (chat != null && chat!!.visitorid == null) setupQuestionFromArguments()
                } else if (!LiveChatAdapter.isConnected() && !WmsUtil.awaitConnection()) {
                    resetChat()
                } else if (chat != null && chat?.chid != null) {
                    // The argument question is sent as a new question message.
                    val preChatQuestion = buildMessage(
                        chat, requireArguments().getString(QUESTION_KEY),
                        type = Message.Type.Question
                    )
                    sendOrPromptConsent(chat, preChatQuestion, insertMessage = true)
                }
            } else if (chat?.status == 7 && arguments != null && arguments!!.getBoolean(
                    JOIN_PROACTIVE_CHAT_KEY, false
                )
            ) {
                chat?.let { showChatConsentDialog(it, LiveChatUtil.getChatConsentConfig()) }
            } else if (chat?.status == 2) {
                // Offline, the server time is synced from the device clock before joining.
                if (!LiveChatAdapter.isConnected()) TimeUtil.syncServerTime(System.currentTimeMillis())
                if (chat?.chid != null && chat?.visitorid.isNotNull()) {
                    chatViewModel.join(chat?.chid!!, chat?.convID ?: chat?.chid!!)
                }
            } else if (chat?.status == 4) {
                chat?.chid?.let { chatViewModel.deleteFeedbackCardsIfExpired(it) }
            }

            // Chat ended case - recreate the conversation
            if ((chat?.status == 4 || chat?.status == 3) &&
                arguments?.getBoolean(SHOULD_REOPEN_CHAT_KEY, false) == true
            ) {
                // The flag marks that the opening call is running; updateSendButton and
                // handleBottomView read it to keep the input off until it ends.
                chatViewModel.isChatOpeningApiInProgress = true
                setupQuestionFromArguments()
                chat?.attenderName = ""
                chat?.attenderEmail = ""
                chat?.attenderid = ""
                chat?.attenderImgkey = ""

                // The reopen question is stamped with server time.
                val reopenQuestion = buildMessage(
                    chat, arguments?.getString(QUESTION_KEY),
                    TimeUtil.getServerTime(), Message.Type.ReopenQuestion
                )
                if (reopenQuestion?.content != null) enableChatInput()

                if (!LiveChatAdapter.isConnected() && !WmsUtil.awaitConnection()) {
                    chatViewModel.isChatOpeningApiInProgress = false
                    resetChat()
                } else if (reopenQuestion?.content != null) {
                    withContext(Dispatchers.IO) {
                        CursorUtility.syncConversation(chat)
                    }
                    // The question is stored first; the consent check runs from the callback,
                    // after it is in the list.
                    chatViewModel.addMessageAsync(reopenQuestion, getFirstVisiblePosition() == 0) {
                        sendOrPromptConsent(chat, reopenQuestion, insertMessage = false)
                    }
                }
            }
        }
        // Marks which chat is current for the rest of the SDK; with none, the placeholder id.
        if (chat.isNotNull()) {
            LiveChatUtil.setCurrentChatPKID(chat?.pkid)
            LiveChatUtil.setCurrentChatID(chat?.chid)
        } else {
            LiveChatUtil.setCurrentChatID("temp_chid")
        }
    }

    /**
     * Installs the insets listener only while the list shows its bottom row.
     */
    private fun applyWindowInsetsIfAtStart() {
        if (getFirstVisiblePosition() == 0) {
            applyWindowInsets()
        }
    }

    private var conversationId2: String? = null

    /**
     * Posted from initializeRecyclerView so the list has been measured and its width is not 0.
     */
    private fun updateAdapterWidth() {
        MessagesAdapter.setRecyclerViewWidth(chatViewHolder.chatRecyclerView.measuredWidth)
    }

    /**
     * Moves to targetPosition: with an offset it jumps there at once with that offset, otherwise
     * it scrolls smoothly. onMessageReached runs right after the scroll call returns.
     */
    private fun smoothLandingScroll(
        recyclerView: RecyclerView,
        targetPosition: Int,
        offset: Int? = null,
        isScrollTowardsUp: Boolean = true,
        onMessageReached: (() -> Unit)? = null
    ) {
        lifecycleScope.launch {
            if (offset != null) {
                (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
                    targetPosition,
                    offset
                )
            } else {
                recyclerView.smoothScrollToPosition(targetPosition)
            }
            onMessageReached?.invoke()
        }
    }

    /**
     * Scrolls to a message and highlights it. The position is looked up by unique id, else by id.
     * A message already fully visible is highlighted at once; one elsewhere in the list is
     * scrolled to first. A message not loaded yet shows the loading overlay, syncs the transcript
     * around it, and on success tries once more without fetching.
     */
    private fun scrollToMessage(
        message: Message,
        fetchFromRemoteIfNotExists: Boolean = true,
        offset: Int? = null
    ) {
        val firstPosition = layoutManager?.findFirstCompletelyVisibleItemPosition().orZero()
        val lastPosition = layoutManager?.findLastCompletelyVisibleItemPosition().orZero()
        val position =
            if (message.uniqueID.isNotNullOrEmpty()) chatViewModel.getMessagePositionUID(
                message.uniqueID
            )
            else chatViewModel.getMessagePositionById(message.id)
        if (position != -1) {
            if (pendingScrollMessage?.id == message.id) {
                pendingScrollMessage = null
            }
            // Fully visible positions only.
            if (position in firstPosition..lastPosition) {
                refreshMessageViewAt(position)
            } else {
                // ChatScrollListener clears this and hides the overlay once the row is in view.
                pendingScrollPosition = position
                val recyclerView = chatViewHolder.chatRecyclerView
                smoothLandingScroll(
                    recyclerView,
                    position,
                    offset,
                    isScrollTowardsUp = offset == null
                ) {
                    refreshMessageViewAt(position)
                }
            }
        } else if (fetchFromRemoteIfNotExists) {
            chatLayout.show()
            chat?.chid?.let { chid ->
                chatViewModel.syncMessagesTranscript(
                    chat?.convID,
                    chat?.convID,
                    chid,
                    chat?.visitorid,
                    messageId = message.uniqueID,
                    syncType = SyncMessagesTranscriptUseCase.MessageSyncType.ScrollToMessage,
                    onComplete = { isSuccess: Boolean ->
                        if (isSuccess) {
                            pendingScrollMessage = message
                            scrollToMessage(
                                message = message,
                                fetchFromRemoteIfNotExists = false
                            )
                        } else {
                            // On a failed sync the overlay goes and a toast tells the visitor.
                            chatLayout.hide()
                            MobilistenUtil.showToast(R.string.mobilisten_general_failure_error, 0)
                        }
                    }
                )
            }
        }
    }

    /**
     * Highlights the row at position only when its view holder is bound.
     */
    private fun refreshMessageViewAt(position: Int) {
        val holder = chatViewHolder.chatRecyclerView.findViewHolderForAdapterPosition(position)
        if (holder is MessagesBaseViewHolder) {
            holder.highlightMessage(position)
        }
    }

    /**
     * Sets up the list and loads the chat. The layout is vertical and reversed with stackFromEnd,
     * so row 0 sits at the bottom. The chat is read on the IO dispatcher by conversation id, else
     * by chat id, and a chat with a visitor id or in status 7 syncs its latest messages. When
     * replies are allowed, the swipe helper is set up on the main thread.
     */
    private suspend fun initializeRecyclerView(
        conversationId: String?,
        chid: String?
    ) {
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true).apply {
            stackFromEnd = true
        }
        messagesAdapter =
            MessagesAdapter(
                listOf(),
                chat,
                layoutManager!!.reverseLayout,
                this,
                { isSuccess ->
                    // Posted: the rows may be bound during the list's layout, when no decoration may be added.
                    chatViewHolder.chatRecyclerView.post {
                        // Swipe-to-reply is attached only when binding succeeded and the chat is
                        // in status 2; otherwise any attached helper is removed.
                        if (isSuccess && chat?.status == 2) {
                            messageItemTouchHelper.attachToRecyclerView(chatViewHolder.chatRecyclerView)
                        } else messageItemTouchHelper.attachToRecyclerView(null)
                    }
                }
            )
        chatViewHolder.chatRecyclerView.post {
            updateAdapterWidth()
        }
        messagesAdapter?.setListener(this)
        chatViewHolder.chatRecyclerView.layoutManager = layoutManager
        chatViewHolder.chatRecyclerView.adapter = messagesAdapter
        chatViewHolder.chatRecyclerView.run {
            addOnScrollListener(scrollListener)
        }
        // Loads the chat off the main thread and syncs its transcript when needed
        withContext(Dispatchers.IO) {
            // Read by convID when one is given, else by chid.
            chat =
                if (conversationId.isNotNull()) LiveChatUtil.getChatFromConvID(conversationId)
                else LiveChatUtil.getChat(chid)
            if (chat?.visitorid.isNotNull() || chat?.status == 7) {
                chatViewModel.syncMessagesTranscript(
                    chat?.convID,
                    chat?.convID,
                    chat!!.chid,
                    chat?.visitorid,
                    forceRefresh = true,
                    syncType = SyncMessagesTranscriptUseCase.MessageSyncType.Bottom
                )
                // Makes the first onScrolled remove the layout listener.
                isScrolledToEnd = true
            }
            if (chatViewModel.isActionEnabled(MessageAction.Reply)) {
                withContext(Dispatchers.Main) {
                    setupRecyclerViewHelper()
                }
            }
        }
        chat?.let { chat ->
            chatViewModel.setAndRefreshCurrentConversationData(chat.convID, chat.chid)
        }
        chatViewHolder.scrollToEndButton.setOnClickListener(::onScrollToBottomClick)
    }

    /**
     * At the bottom row already, the button just hides. Otherwise a fling stops and the list
     * returns to the last message the visitor jumped from, else to row 0. After two reply jumps,
     * two taps walk back through them.
     */
    private fun onScrollToBottomClick(it: View?) {
        if (layoutManager?.findFirstCompletelyVisibleItemPosition() == 0) {
            it.hide()
            return
        }
        chatViewHolder.chatRecyclerView.stopScroll()
        val messageScrollData =
            messageScrollDataHelper.pop()
        if (messageScrollData != null) {
            scrollToMessage(
                messageScrollData.getMessage(),
                offset = messageScrollData.getOffset()
            )
        } else {
            smoothLandingScroll(
                chatViewHolder.chatRecyclerView,
                0,
                isScrollTowardsUp = false
            )
        }
    }

    /**
     * Asks before ending the chat; the end button runs onEndChatConfirmed, and the neutral button
     * just closes.
     */
    private fun showEndChatConfirmation() {
        val message = getString(R.string.livechat_messages_endchat_confirmation)
        val span = ForegroundColorSpan(
            ThemeUtils.resolveColor(
                context,
                android.R.attr.textColorPrimary
            )
        )
        val spannableMessage = SpannableStringBuilder(message)
        spannableMessage.setSpan(span, 0, message.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        MobilistenAlertDialog.show(
            context = context,
            content = spannableMessage,
            positiveButtonContent = getString(R.string.mobilisten_chat_menu_option_end),
            positiveButtonOnclickListener = ::onEndChatConfirmed,
            positiveButtonTextColor = ThemeUtils.resolveColor(context, R.attr.siq_chillie_red),
            neutralButtonContent = getString(R.string.livechat_requestlog_negative_button)
        )
    }

    /**
     * Ends the chat when online: in status 2 the stop request goes out, otherwise the visitor's
     * held-back messages are sent. The menu is rebuilt, since it depends on the status. Offline
     * only a toast appears and the dialog stays.
     */
    private fun onEndChatConfirmed(i: DialogInterface, which: Int) {
        if (AppPrefs.isNetworkAvailable()) {
            if (chat.isNotNull()) {
                if (SessionFlags.isEnabled) {
                    ApplicationManager.onEndChat()
                }
                if (chat?.status == 2) {
                    StopVisitorChatUseCase().execute(chat?.visitorid)
                } else {
                    sendHeldBackMessages()
                }
            }
            activity?.invalidateOptionsMenu()
            i.dismiss()
        } else {
            Toast.makeText(
                ApplicationManager.getAppContext(),
                R.string.livechat_common_nointernet,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Consent was given for the answer: with forms on and no AI hand-off it goes through
     * sendTextMessage, otherwise through sendMessage.
     */
    private fun endChatAfterConfirm(
        isAIHandoffEnabled: Boolean,
        responseText: String,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        overlayView.hide()
        saveGdprConsent()
        if (LiveChatUtil.isFormEnabled() && !isAIHandoffEnabled) {
            sendTextMessage(responseText)
        } else {
            sendMessage(responseText)
        }
    }

    /**
     * Built on first use with showMessageActions as callback; getActionsBottomSheet returns it.
     */
    private val actionsBottomSheetLazy = lazy {
        MessageActionsBottomSheet(
            chatViewHolder.getContentView(),
            ::showMessageActions
        )
    }

    /**
     * Built on first use; it receives the messageHandler value of that moment.
     */
    private val helperLazy: Lazy<ChatHelper> =

        lazy { ChatHelper(messageItemTouchHelper, messageHandler) }

    /**
     * Read once on first use.
     */
    private val canSendLazy = lazy { ZohoLiveChat.isSDKEnabled() }

    private val canAttachLazy = lazy { LiveChatUtil.isFileSharingEnabled() }

    /**
     * True when the screen was opened by starting a chat and the flag has not been removed since.
     */
    private fun isFromStartChat(): Boolean {
        return arguments?.getBoolean("is_from_start_chat") ?: false
    }

    private val getCanSend by canSendLazy

    private val getCanAttach by canAttachLazy

    /**
     * Sends a form answer. With persist a new Sending message marked "form_msg" is added; without
     * it the existing message with that id goes back to Sending, as a retry. When the current form
     * field is the visitor's name, email or phone, the answer is stored there too. Then the text
     * goes out under the message's id.
     */
    private fun sendTextMessage(
        text: String,
        persist: Boolean,
        currentTimeMillis: Long? = null
    ) {
        val messageId = currentTimeMillis ?: TimeUtil.getCurrentTime()

        if (persist) {
            val messageObj = MessagesUtil.createMessage(
                chat,
                text,
                messageId,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                null as Message.RespondedMessage?,
                Message.Type.Text,
                Message.Status.Sending
            )

            val tempMessage = messageObj?.let {
                val obj = JsonObject()
                obj.addProperty("form_msg", true)
                it.copy(
                    meta = GsonUtil.fromJsonObject(gson, obj, Message.Meta::class.java)
                )
            }

            if (FileUtils.isNotNull(tempMessage)) {
                getChatViewModel().addMessageAsync(
                    tempMessage!!, getTotalMessageCount() == 0
                )
            }
        } else {
            chat?.chid?.let {
                getChatViewModel().updateMessageStatus(
                    it,
                    currentTimeMillis.toString(),
                    Message.Status.Sending
                )
            }
        }

        // Field ids are compared ignoring case: "Visitor_Email" sets the email.
        ChatConstants.getCurrentFormMessage()?.let {
            it.meta?.formField?.let { id ->
                if (id.equals(
                        "visitor_name", true
                    )
                ) MobilistenUtil.SharedPreferences.getDataSource().setValue(
                    PreferenceKey.VisitorName,
                    text
                )
                else if (id.equals("visitor_email", true)) ZohoLiveChat.Visitor.setEmail(text)
                else if (id.equals("visitor_phone", true)) ZohoLiveChat.Visitor.setContactNumber(text)
            }
        }

        updateQueueLayout()

        sendChatText(chat, text, messageId.toString())
    }

    /**
     * Sends a stored message through the view model; a chat without chid or visitor id sends
     * nothing.
     */
    private fun sendMessage(chat: SalesIQChat?, message: Message) {
        if (FileUtils.isNotNull(chat?.chid) && FileUtils.isNotNull(chat?.visitorid)) {
            getChatViewModel().sendMessage(
                chat!!.convID,
                chat.chid,
                chat.visitorid!!,
                message.content,
                message.messageType,
                message.id,
                message.attachment,
                message.extras,
                message.respondedMessage
            )
        }
    }

    /**
     * Sends a visitor message, optionally as a reply. A responded message is serialized into the
     * meta's "card_data" and also kept on the message. The message is shown first and the chat's
     * last message time updated, then it is sent.
     */
    private fun sendReplyMessage(text: String?, respondMessage: Message.RespondedMessage? = null) {
        if (FileUtils.isNotNull(text)) {
            // call `scrollToTopAndRefresh` only if it's a new message and not editing
            if (getChatViewModel().currentEditMessage.value == null) {
                scrollToTopAndRefresh()
            }
            val messageId = TimeUtil.getCurrentTime()
            val extraMeta: Message.Meta? = respondMessage?.let {
                val json = JsonObject().apply {
                    add(
                        "card_data", gson.toJsonTree(respondMessage)
                    )
                }
                GsonUtil.fromJsonObject(this.gson, json, Message.Meta::class.java)
            }
            var messageObj = MessagesUtil.createMessage(
                chat,
                text,
                messageId,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName()
            )
            messageObj = messageObj?.copy(
                meta = extraMeta,
                respondedMessage = respondMessage
            )

            if (FileUtils.isNotNull(messageObj)) {
                getChatViewModel().addMessageAsync(
                    messageObj!!, getTotalMessageCount() == 0
                )
            }

            chat?.lastmsgtime = messageId
            messageObj?.let { sendMessage(chat, it) }
        }
    }

    /**
     * True when the adapter has at least one row.
     */
    private fun hasMessages(): Boolean {
        return if (FileUtils.orZero(messagesAdapter?.itemCount) > 0) true else false
    }

    /**
     * Stores that the visitor agreed to chat ("chat_gdpr_consent"); later consent checks read it.
     * The chat is saved as well.
     */
    private fun saveGdprConsent() {
        PreferencesProvider.getPreferences()?.edit()?.let { editor ->
            editor.putBoolean("chat_gdpr_consent", true)
            editor.apply()
        }
        chat?.let { CursorUtility.syncConversation(it) }
    }

    /**
     * The content view's percent height; the cast needs ConstraintLayout params.
     */
    private fun getLayoutBias(): Float {
        val layoutParams = chatViewHolder.getContentView().layoutParams
        return (layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentHeight
    }

    /**
     * Reads the keyboard's visibility from the root view's current insets; false when there are no
     * insets.
     */
    private fun isKeyboardVisible(): Boolean {
        return FileUtils.isTrue(
            this.getActivityRootView()?.let { view ->
                ViewCompat.getRootWindowInsets(view)?.isVisible(
                    WindowInsetsCompat.Type.ime()
                )
            }
        )
    }

    /**
     * Builds the visitor's message for a local file. Images up to 51200000 bytes get their
     * dimensions from a bounds-only decode. Video and audio get their duration (125000 ms formats
     * as "02:05"). The type follows the MIME type; a video whose metadata cannot be read is sent
     * as a file. The message carries the file's path, size and duration.
     */
    private fun createFileMessage(
        file: File,
        type: String?,
        length: Long,
        fileName: String?,
        messageId: Long? = null
    ): Message? {
        val messageIdf = messageId ?: TimeUtil.getCurrentTime()
        var dimension: Message.Attachment.Dimension? = null

        if (length <= 51200000 && type?.startsWith("image") == true) {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            options.inInputShareable = false
            options.inPurgeable = true
            options.inPreferredConfig = Bitmap.Config.ALPHA_8
            options.inDither = true
            // With inJustDecodeBounds no bitmap is made; only outWidth and outHeight are filled.
            BitmapFactory.decodeFile(file.absolutePath, options)
            dimension =
                ImageUtils.getDimensions(
                    options.outWidth,
                    options.outHeight
                ).let { Message.Attachment.Dimension(it[0], it[1]) }
        }

        var isExtractionError = false

        var thumbnail: String? = null

        var duration: Long = -1
        if ((type?.startsWith("video") == true || type?.startsWith("audio") == true) && FileUtils.isNotNull(
                context
            )
        ) {
            // Get Metadata using MediaMetadataRetriever
            val mediaMetadataRetriever = MediaMetadataRetriever()
            runCatching {
                mediaMetadataRetriever.setDataSource(context, Uri.fromFile(file))
            }.onFailure {
                LiveChatUtil.log(it)
                isExtractionError = true
            }

            // A missing or non-numeric duration stays -1 and is left out of the extras.
            duration =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: -1
            runCatching { mediaMetadataRetriever.release() }


            if (duration != -1L) {
                val seconds = duration / 1000
                val min = seconds / 60
                val sec = seconds % 60

                val leadingZeroMin = if (min < 10) "0" else ""
                val leadingZeroSec = if (sec < 10) "0" else ""

                thumbnail = "$leadingZeroMin$min:$leadingZeroSec$sec"
            }
        }

        // The first matching rule wins: image, readable video, audio, else file.
        val messageType: Message.Type = when {
            type?.startsWith("image") == true -> Message.Type.Image
            type?.startsWith("video")
                    == true && !isExtractionError -> Message.Type.Video

            type?.startsWith("audio") == true -> Message.Type.Audio

            else -> Message.Type.File
        }

        val message: Message? =
            buildMessage(
                chat,
                null,
                messageIdf,
                messageType
            )

        // Without a chat there is no message and null is returned.
        message?.let {
            return it.copy(
                attachment = Message.Attachment(
                    mimeType = type,
                    size = length,
                    fileName = fileName,
                    url = file.absolutePath,
                    dimension = dimension
                ),
                extras = Message.Extras(
                    localFilePath = file.absolutePath,
                    mediaDuration = duration.takeIf { it >= 0 },
                    localFileSize = length,
                    uploadFileType = UploadFileType.Attachment
                )
            )
        }

        return null
    }

    private fun getActionsBottomSheet() = actionsBottomSheetLazy.value

    /**
     * The SDK's configured title, else the default title.
     */
    private fun updateTitle() {
        if (!ZohoSalesIQ.Chat.getTitle().isNullOrEmpty()) {
            actionBar?.title = ZohoSalesIQ.Chat.getTitle()
        } else actionBar?.setTitle(R.string.livechat_messages_title)
    }

    /**
     * Blank means empty after removing spaces and control characters.
     */
    private fun isInputBlank(): Boolean {
        return chatViewHolder.getMessageEditText().text.toString().trim { it <= ' ' }.isEmpty()
    }

    private val helper: ChatHelper by helperLazy

    /**
     * Forgets the chat: the question argument goes, the placeholder id is used, and the list
     * empties.
     */
    private fun resetChat() {
        arguments?.remove("question")
        chat = null
        chatId = "temp_chid"
        conversationId = null
        updateMessages(emptyList())
    }

    /**
     * Puts the caret at the end and refreshes the send button for the new text.
     */
    internal fun setMessageText(messageEditText: EditText, text: String?) {
        messageEditText.setText(text)
        messageEditText.setSelection(messageEditText.length())

        updateSendButton(false)
    }

    /**
     * The same lazy as slideDownAnimation.
     */
    private val animationLazy: Lazy<Animation?> = slideDownAnimation

    /**
     * Puts a new list of messages on screen. The adapter gets the current chat. A null row is
     * added as a loader for older messages, or at position 0 for more below, outside statuses 1, 5
     * and 6. A bot's typing row appears at position 0 while a triggered bot is awaited. The scroll
     * state is kept across the update, and the progress indicator shows for a real chat that has
     * no rows yet.
     */
    private fun updateMessages(messages: List<Message>) {
        if (messagesAdapter != null) {
            messagesAdapter?.apply {
                if ((this.chat == null || this.chat?.chid != this@ChatFragment.chat?.chid) && FileUtils.isNotNull(this@ChatFragment.chat)) {
                    this@ChatFragment.chat?.let { chat -> this.setChat(chat) }
                }
            }

            // Position 0 being the first visible row means the list shows its bottom end.
            val isScrolledAtTop = FileUtils.isNotNull(layoutManager) && layoutManager?.findFirstVisibleItemPosition() == 0
            val finalList = messages.toMutableList<Message?>()
            val chatStatus = chat?.status

            if (FileUtils.isNotNull(chatStatus) && chatStatus != 1 && chatStatus != 6 && chatStatus != 5) {
                val state = chatViewModel.messagesSyncDataStateFlow.value
                // A first sequence id of 1 means the whole conversation from its start is loaded,
                // so no top loader is needed.
                val conversationStartedBySystem = messages.sortedBy { it.sequenceId }.firstOrNull()?.sequenceId == 1L
                // The null appended last is drawn at the top of the reversed list.
                val shouldShowLoader = messages.isNotEmpty() && !state.isAllMessagesReceivedFromTop && !conversationStartedBySystem
                if (shouldShowLoader) {
                    finalList.add(null)
                }
                val shouldShowEndOfChatLoader = messages.isEmpty() && state.hasMoreDataAvailableAtBottom
                if (shouldShowEndOfChatLoader) {
                    finalList.add(0, null)
                }
            } else if (FileUtils.isNotEmpty(conversationId) && UtsHelper.getWaitingChatDetails(conversationId) != null) {
                // A typing row from the awaited bot, shown in the "temp_chid" chat.
                val chat = UtsHelper.getWaitingChatDetails(conversationId)
                val currentTime = TimeUtil.getCurrentTime()
                val operatorName = chat?.botName
                val operatorId = chat?.botId ?: "bot"
                val operatorResult = Message.MessageResult(operatorName, RefreshMessagesUseCase.resolve(operatorName))
                val senderFallbackName = FileSizeFormatter.format(currentTime)
                val shouldShowOperatorImage = LiveChatUtil.canShowOperatorImageInChat()
                val operatorMessage = Message(
                    conversationId,
                    null,
                    "temp_chid",
                    Message.Type.Text,
                    Message.Status.Sending,
                    currentTime.toString(),
                    "",
                    null,
                    null,
                    null,
                    currentTime,
                    currentTime,
                    operatorId,
                    operatorName,
                    operatorResult,
                    displayMessage = true,
                    isSelected = false,
                    shouldShowOperatorImage = shouldShowOperatorImage,
                    isFromUTS = true,
                    sender_ = senderFallbackName
                ).copy(sender = "bot", isTyping = true, isBot = true)
                finalList.add(0, operatorMessage)
            }

            // A one-time request from the view model to close the edit or reply bar with this
            // update.
            if (chatViewModel.dismissEditReplyLayoutInNextUpdate) {
                chatViewModel.dismissEditReplyLayoutInNextUpdate = false
                chatViewModel.resetMessageActionState()
            }

            val recyclerViewState = chatViewHolder.messagesRecycler.layoutManager?.onSaveInstanceState()
            val previousFirstVisiblePosition = getFirstVisiblePosition()

            // A list that had rows is diffed; an empty one is replaced whole and moved to its
            // bottom.
            if (hasMessages()) {
                messagesAdapter?.updateList(finalList)
            } else {
                messagesAdapter?.setList(finalList)
                messagesAdapter?.notifyDataSetChanged()
                scrollToTopAndRefresh()
            }

            if (previousFirstVisiblePosition == 0) {
                scrollToTopAndRefresh()
            }

            // The saved scroll state is restored only when the list was at its bottom row before.
            if (isScrolledAtTop) {
                chatViewHolder.messagesRecycler.layoutManager?.onRestoreInstanceState(recyclerViewState)
            }

            if (chatId != "temp_chid" && !isFromStartChat() && messagesAdapter?.itemCount == 0) {
                chatViewHolder.messagesProgress.visibility = View.VISIBLE
            } else chatViewHolder.messagesProgress.visibility = View.GONE
        }

        handleBottomView()

        onMessagesLoaded(messages)
    }

    /**
     * Fills the input with the question from the arguments, else the SDK's question. When the
     * screen was opened by starting a chat, the send button and input are turned off and dimmed
     * until the chat opens. Returns the question, or null.
     */
    private fun setupQuestionFromArguments(): String? {
        val questionForSubmission = arguments?.getString("question", null)
            ?: ZohoLiveChat.Chat.getQuestion()
        questionForSubmission?.let {
            if (FileUtils.isNotNull(it)) setMessageText(chatViewHolder.msgEditText, it)
        }

        if (isFromStartChat()) {
            with(chatViewHolder) {
                sendLayout.setOnClickListener(null)
                sendLayout.setOnTouchListener(null)
                sendLayout.setBackgroundResource(0)
                sendButton.alpha = 0.52f
                msgEditText?.isEnabled = false
                msgEditText?.alpha = 0.52f
                textFileInputLayout?.alpha = 0.38f
            }
        }

        return questionForSubmission
    }

    /**
     * A visitor message of type and status in chat, stamped messageTime; null without a chat.
     */
    fun createChatMessage(
        chat: SalesIQChat?,
        message: String,
        messageTime: Long,
        messageType: Message.Type,
        status: Message.Status
    ): Message? {
        return chat?.run {
            val updatedMessage = Message.createMessage(
                convID,
                visitorid,
                chid,
                messageType,
                status,
                messageTime,
                "",
                message,
                messageTime,
                messageTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName()
            )

            updatedMessage
        }
    }

    /**
     * Loads a triggered chat by its acknowledgement key (or "trigger_temp_chid") on the IO
     * dispatcher; when found, the adapter, ids and view model switch to it and the screen is
     * redrawn.
     */
    private suspend fun loadTriggeredChat(acknowledgementKey: String?) {
        withContext(Dispatchers.IO) {
            chat = LiveChatUtil.getChat(acknowledgementKey ?: "trigger_temp_chid")
        }
        chat?.let {
            messagesAdapter?.setChat(it)
            conversationId = chat?.convID
            chatId = chat?.chid
            chatViewModel.setAndRefreshCurrentConversationData(
                acknowledgementKey,
                acknowledgementKey ?: "trigger_temp_chid"
            )
            refreshViews()
        }
    }

    /**
     * Shows a full-screen preview of a shared file before it is sent. The file is copied into the
     * cache on the IO dispatcher; images and readable videos are shown, other files get a file
     * icon. The preview is added through the WindowManager as an application window that does not
     * take focus; back removes it, send removes it and sends the file.
     */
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
                withContext(Dispatchers.IO) {
                    imgFile = ImageUtils.writeFileToCacheDirectory(inputStream, ImageUtils.getFileName(fileName, timeTaken))
                }
                var metaRetriever = MediaMetadataRetriever()
                // A video whose metadata cannot be read is offered as a plain file
                var isMetadataUnavailable = false
                try {
                    // A file whose media metadata cannot be read gets the "share file" title.
                    metaRetriever.setDataSource(imgFile?.absolutePath)
                } catch (t: Throwable) {
                    LiveChatUtil.log(t)
                    isMetadataUnavailable = true
                }
                runCatching { metaRetriever.release() }
                if ((mimetype?.startsWith("image") == true) || (mimetype?.startsWith("video") == true && !isMetadataUnavailable)) {
                    spannableTitle = SpannableString(title.context.getString(R.string.livechat_messages_shareimage))
                    spannableTitle.setSpan(spanBtnFont, 0, spannableTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    title.text = spannableTitle
                    // ImagePreviewRequestListener handles the outcome of the load.
                    ImageLoadingUtil.loadImage(zoomableImage, imgFile?.absolutePath, requestListener = ImagePreviewRequestListener(zoomableImage))
                    zoomableImage.setZoomable(true)
                } else {
                    spannableTitle = SpannableString(title.context.getString(R.string.livechat_messages_option_sharefile))
                    spannableTitle.setSpan(spanBtnFont, 0, spannableTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    title.text = spannableTitle
                    zoomableImage.setZoomable(true)
                    zoomableImage.setImageDrawable(DrawableUtil.getTintedDrawable(this@ChatFragment.requireContext(), R.drawable.ic_salesiq_file_filled, Color.parseColor("#333333")))
                }
                val params = WindowManager.LayoutParams()
                params.height = WindowManager.LayoutParams.MATCH_PARENT
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION
                params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                val windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager

                windowManager?.addView(parent, params)
                priviewBack.setOnClickListener {
                    windowManager?.removeViewImmediate(parent)
                }
                priviewSendLayout.setOnClickListener {
                    // The file name carries the capture time, so it is renamed to the time of sending
                    val newFileName = imgFile?.name?.replace(timeTaken.toString(), TimeUtil.getCurrentTime().also { timeTaken = it }.toString()) ?: ""
                    if (imgFile?.let { FileExtensions.rename(it, newFileName) } == true) {
                        imgFile = File(imgFile?.parent, newFileName)
                    }
                    windowManager?.removeViewImmediate(parent)
                    try {
                        shareFile(inputStream, imgFile, mimetype, fileSize, fileName, timeTaken)
                    } catch (t: Throwable) {
                        LiveChatUtil.log(t)
                    }
                }

            } catch (t: Throwable) {
                LiveChatUtil.log(t)
            }
        }
    }

    /**
     * Sends the visitor's choice on a card. A responded message is built when any of type, value
     * or meta is given. Status 2 sends it as a reply. Status 6 asks for consent first when needed
     * (accepting sends, cancelling restores the text); otherwise it is sent and the queue banner
     * refreshed. Other statuses send nothing.
     */
    override fun sendMessageWithType(message: String, type: Message.Type?, value: Any?, meta: String?) {
        val repliedMsgObj: Message.RespondedMessage? = if (type != null || value != null || meta != null) Message.RespondedMessage(type?.value, value?.toString(), meta?.let { GsonUtil.fromJson(gson, it, Message.Meta::class.java) }) else null
        if (chat != null) {
            if (chatViewHolder.messageInput != null) {
                LiveChatUtil.hideKeyboard(chatViewHolder.messageInput)
            }
            if (chat?.status == 2) {
                sendReplyMessage(message, repliedMsgObj)
            } else if (chat?.status == 6) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    var consentMessage = getString(R.string.livechat_gdpr_chatconsent)
                    val gdprLearnMore = getString(R.string.livechat_gdpr_learnmore)
                    val hookUrl = LiveChatUtil.getChatConsentPolicyUrl()
                    var spannableMessage: SpannableString? = null
                    if (!TextUtils.isEmpty(hookUrl)) {
                        consentMessage = "$consentMessage $gdprLearnMore"
                        spannableMessage = SpannableString(consentMessage)
                        spannableMessage.setSpan(ContextLinkSpan(hookUrl.orEmpty(), this), consentMessage.length - gdprLearnMore.length, consentMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableMessage.setSpan(ForegroundColorSpan(ThemeUtil.getAccentColor(activity)), consentMessage.length - gdprLearnMore.length, consentMessage.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    } else {
                        spannableMessage = SpannableString(consentMessage)
                    }
                    MobilistenAlertDialog.show(
                        context,
                        getString(R.string.livechat_gdpr_chatconsent_title),
                        spannableMessage,
                        getString(R.string.livechat_gdpr_chatconsent_accept),
                        { dialog, which -> onRespondConfirmed(repliedMsgObj, message, dialog, which) },
                        negativeButtonContent = getString(R.string.livechat_gdpr_chatconsent_decline),
                        negativeButtonTextColorId = ThemeUtil.getColorFromAttr(context, R.attr.siq_chillie_red),
                        onCancelListener = { onEditDialogDismissed(message, it) }
                    )
                } else {
                    if (repliedMsgObj != null) {
                        sendReplyMessage(message, repliedMsgObj)
                    } else {
                        sendMessage(message)
                    }
                    updateQueueLayout()
                }
            }
        }
    }

    /**
     * Sends a file of the visitor; the work runs in the lifecycle scope on the IO dispatcher.
     */
    fun shareFile(
        inputStream: InputStream?,
        imageFile: File?,
        mimetype: String?,
        fileSize: Long,
        fileName: String?,
        messageTime: Long? = null,
        isVoiceNote: Boolean = false
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            sendFileStream(inputStream, imageFile, fileName, fileSize, mimetype, messageTime, isVoiceNote)
        }
    }

    /**
     * A department picked in the chat: with consent required the dialog comes first, otherwise the
     * chat is transferred at once.
     */
    override fun onDepartmentClick(department: Department) {
        if(LiveChatUtil.requireChatGDPRConsent()) {
            showChatConsentDialog("") { dialog, which -> onDepartmentConfirmed(this, department, dialog, which) }
        } else {
            transferChat(department)
        }
    }

    /**
     * Sends a photo captured by the app's camera screen, once. The flag is cleared first so a
     * second call sends nothing; the file is moved to storage and sent as image/jpg, then
     * forgotten.
     */
    fun saveCapturedImage() {
        try {
            if (CapturedImageHolder.isImageCaptured && FileUtils.exists(CapturedImageHolder.imageFile)) {
                CapturedImageHolder.isImageCaptured = false
                val fileName = CapturedImageHolder.imageFile?.name ?: return
                val file = ImageUtils.putImageInSdcard(CapturedImageHolder.imageFile, fileName)
                shareFile(null, file, "image/jpg", file.length(), fileName)
                CapturedImageHolder.imageFile = null
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
    }

    /**
     * Set in onCreateView to the same activity-scoped instance as chatViewModel.
     */
    lateinit var viewModel : ChatViewModel

    /**
     * Shows the time left in the queue. Hours and minutes are joined with ":"; seconds show only
     * without hours; the largest unit present names the unit. Examples: 3725000 ms gives "01:02"
     * with the hour unit; 125000 ms gives "02:05" with the minute unit; 45000 ms gives "45" with
     * the second unit; under a second shows nothing.
     */
    override fun showQueueTimeRemaining(
        time: Long
    ) {
        if (!ConversationsHelper.isVisitorChatRestricted()) {
            val formatter: NumberFormat = DecimalFormat("00")
            val hour = time / (1000 * 60 * 60)
            val minute = (time / (1000 * 60)) % 60
            val second = (time / 1000) % 60
            var timeinString = ""
            if (hour != 0L) {
                timeinString += formatter.format(hour)
            }
            if (minute != 0L) {
                if (hour != 0L) {
                    timeinString += ":"
                }
                timeinString += formatter.format(minute)
            }
            if (second != 0L && hour == 0L) {
                if (minute != 0L) {
                    timeinString += ":"
                }
                timeinString += formatter.format(second)
            }

            val applicationContext: Context? =
                ZohoLiveChat.getApplicationManager()?.getContext()?.applicationContext
            if (hour != 0L) {
                timeinString = "$timeinString " + applicationContext?.getString(R.string.time_unit_hour_h)
            } else if (minute != 0L) {
                timeinString = "$timeinString " + applicationContext?.getString(R.string.time_unit_minute_m)
            } else if (second != 0L) {
                timeinString = "$timeinString " + applicationContext?.getString(R.string.time_unit_second_s)
            }
            val builder = SpannableStringBuilder()
            if (timeinString.isNotEmpty()) {
                val string =
                    applicationContext?.resources?.getString(
                        R.string.livechat_chat_queue_banner_timeremaining,
                        timeinString
                    )
                builder.append(string)
                val hourString = builder.toString()
                // The time is bolded where it appears in the formatted sentence.
                val start = hourString.indexOf(timeinString)
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + timeinString.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                val textcolor: Int =
                    ColorUtil.getColorAttribute(chatViewHolder.parentLayout.context,R.attr.siq_chat_queuebanner_subtitle_textcolor)

                // The colour span assumes the time ends the sentence: it covers the last
                // timeinString.length characters.
                builder.setSpan(
                    ForegroundColorSpan(textcolor),
                    builder.length - timeinString.length,
                    builder.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                chatViewHolder.queueSubtitle.setText(builder)
                chatViewHolder.queueSubtitle.setTextColor(
                    ThemeUtils.getThemeColor(
                        chatViewHolder.queueSubtitle.context,
                        R.attr.siq_chat_queuebanner_subtitle_textcolor
                    )
                )
            }
        }
    }

    /**
     * Sends a form answer typed by the visitor (or an edit of one) when online. The message is
     * shown first. The chat is the proactive chat when a proactive form is in progress, else the
     * "temp_chid" chat, else the chat for chatId or "trigger_temp_chid".
     */
    override fun sendTextMessage(messageText: String, isEdit: Boolean) {
        if (AppPrefs.isNetworkAvailable()) {
            if (FileUtils.isNotNull(chatViewHolder.msgEditText)) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            val deleteMessageTime: Long = TimeUtil.getCurrentTime()
            val message =
                MessagesUtil.createMessage(
                    chat,
                    messageText,
                    deleteMessageTime,
                    LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName(),
                    "",
                    Message.Type.Text,
                    Message.Status.Sending
                )
            message?.let {
                getChatViewModel().addMessageAsync(it,getFirstVisiblePosition() == 0)
            }
            val proActiveChid: String? = AppPrefs.getPreferences()?.getString(
                "proactive_chid",null
            )
            var sChat: SalesIQChat? = if (FileUtils.isNotNull(proActiveChid) && LiveChatUtil.isProActiveFormContextStarted()) {
                LiveChatUtil.getChat(proActiveChid)
            } else {
                null
            }
            if (sChat == null) {
                sChat = LiveChatUtil.getChat("temp_chid")
            }
            if (sChat == null) {
                sChat = LiveChatUtil.getChat(chatId ?: "trigger_temp_chid")
            }
            message?.id?.let {
                sendChatText(sChat, messageText, it, isEdit)
            }
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Lays out the input area for the chat's state. ChatHelper's bottom view goes with the list
     * only in status 2 without a bot. Statuses 3 and 4 drop the input and show the reopen bar when
     * reopening is allowed. Any other status shows the input, dimmed and disabled while it is to
     * be hidden (with hints for a pending action or an input card), otherwise enabled or disabled
     * depending on an awaited bot.
     */
    fun handleBottomView(){
        if (chat != null && chat?.status == 2) {
            if (!chat!!.isBotAttender) {
                helper.updateBottomView(chatViewHolder.messagesRecycler)
            } else {
                helper.updateBottomView(null)
            }
        } else {
            helper.updateBottomView(null)
        }
        if ((FileUtils.isNotNull(chat) && (chat?.status == 4 || chat?.status == 3))) {
            // The ended chat's input is emptied and any edit or reply dropped.
            resetInputViews(this@ChatFragment)
            getChatViewModel().isMultipleChatRestrictedAsync { isChatRestricted ->
                if (ConversationsHelper.isReopenAllowed() && LiveChatUtil.isReopenEnabled() && !isChatRestricted && isConversationStarted()) {
                    chatViewHolder.reopenGroup.visibility = View.VISIBLE
                    updateSubtitle()
                    chatViewHolder.reopenButtonText.setOnClickListener { resetChatView() }
                } else {
                    chatViewHolder.reopenGroup.visibility = View.GONE
                }
            }
            updateAdvertiseBadge()
        } else {
            isTyping = true
            chatViewHolder.reopenGroup.visibility = View.GONE
            // While a voice note records, the input views are left as they are.
            if (!isLoadingMore) {
                chatViewHolder.bottomLayout.visibility = View.VISIBLE
                chatViewHolder.audioInput.visibility = View.GONE
                chatViewHolder.textFileInputLayout.visibility = View.VISIBLE
            }
            if (shouldHideInput()) {
                // The keyboard stays open when the last message is an input card.
                if (lastMessage == null || !lastMessage!!.isInputCard) {
                    LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
                }
                chatViewHolder.textFileInputLayout.alpha = 0.38f
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.setOnEditorActionListener(null)
                chatViewHolder.msgEditText.isEnabled = false
                updateSendButton(forceDisable = true)
                getChatViewModel().getLastOperatorMessage {
                    if (FileUtils.isNotNull(it?.meta)) {
                        val action = it?.meta?.action
                        // A pending bot action empties the input and shows the waiting hint.
                        if ("pending".equals(action, ignoreCase = true)) {
                            clearInputActions()
                            chatViewHolder.msgEditText.setText("")
                            chatViewHolder.msgEditText.setHint(R.string.livechat_bot_action_pending_wait)
                        } else {
                            val inputCard = it?.meta?.inputCard
                            if (FileUtils.isNotNull(inputCard)) {
                                val type = it?.meta?.inputCard?.type
                                if (FileUtils.isNotNull(type)) {
                                    clearInputActions()
                                    chatViewHolder.msgEditText.setText("")
                                    chatViewHolder.msgEditText.setHint(R.string.livechat_bot_input_hint)
                                }
                            }
                        }
                    }
                    updateAttachmentButton()
                }
            } else {
                val utsInfo = UtsHelper.getWaitingChatDetails(conversationId)
                // Decides whether the message input is enabled
                var hasBotEnded =
                    if (utsInfo?.botId == null) {
                        // No awaited bot: the input is enabled unless a chat is still being
                        // opened, or unless a chat exists with no messages yet; in those cases a
                        // form message as the last message still enables it.
                        if ((!this.isFromStartChat() || getChatViewModel().isChatOpeningApiInProgress == false) &&
                            (chat == null || !getChatViewModel().messagesStateFlow.value.isNullOrEmpty())
                        ) {
                            true
                        } else {
                            getChatViewModel().messagesStateFlow.value?.lastOrNull()?.meta?.isFormMessage == true
                        }
                    } else {
                        false
                    }

                if (hasBotEnded){
                    chatViewHolder.textFileInputLayout.alpha = 1f
                    chatViewHolder.msgEditText.alpha = 1f
                    chatViewHolder.msgEditText.isEnabled = true
                } else {
                    chatViewHolder.msgEditText.isEnabled = false
                    chatViewHolder.textFileInputLayout.alpha = 0.38f
                    chatViewHolder.msgEditText.alpha = 0.38f
                }

                chatViewHolder.msgEditText.addTextChangedListener(this)
                chatViewHolder.msgEditText.setOnEditorActionListener(object :
                    TextView.OnEditorActionListener {
                    override fun onEditorAction(
                        v: TextView?,
                        actionId: Int,
                        event: KeyEvent?
                    ): Boolean {
                        // Done or Enter hides the keyboard and consumes the key.
                        if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                            val inputManager: InputMethodManager? =
                                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                            inputManager?.hideSoftInputFromWindow(
                                chatViewHolder.msgEditText.windowToken,
                                0
                            )
                            return true
                        }
                        return false
                    }
                })
                // The draft comes back only when no reply or edit is in progress.
                if (FileUtils.isNotNull(chat) && (chat!!.status != 4 && !TextUtils.isEmpty(
                        chat?.draft
                    )) && getChatViewModel().replyMessageUId.value.isNullOrEmpty() && getChatViewModel().currentEditMessage.value?.uniqueID.isNullOrEmpty()
                ) {
                    setMessageText(chatViewHolder.msgEditText, chat?.draft)
                }
                chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
                // A disabled input also disables the send button.
                updateSendButton(forceDisable = !hasBotEnded)
            }
            updateAttachmentButton()
            updateAdvertiseBadge()
        }
    }

    private var handOffAcknowledgement: String? = null

    /** The text offering the hand-off to an operator, as the bot's last message configured it. */
    private var handOffText: String? = null

    /**
     * Asks for an address to mail the transcript to, filled with the visitor's known email. Send
     * confirms through confirmEmailAndSend; when shown, the dialog focuses the field 80 ms later.
     */
    fun onEmailTranscriptClick() {
        val context: Context? = context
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
        if (FileUtils.isNotNull(ZohoLiveChat.VisitorInfo.getEmail())) {
            setMessageText(emailView, ZohoLiveChat.VisitorInfo.getEmail())
        }
        parentLayout.addView(emailView)
        builder?.setView(parentLayout)
        builder?.setTitle(R.string.livechat_messages_email_dialog_title)
        builder?.setPositiveButton(R.string.livechat_messages_email_send) { dialog, which ->
            confirmEmailAndSend(emailView, this@ChatFragment, dialog, which)
        }
        val eDialog = builder?.create()
        eDialog?.let {
            it.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel)) { _, _ ->
                EmailTranscriptDismissAction(emailView, it).invoke()
            }
        }
        eDialog?.setOnShowListener { dialog ->
            onEmailDialogShow(eDialog, this@ChatFragment, parentLayout, emailView, dialog)
        }
        eDialog?.show()
    }

    override fun openFile(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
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
        try {
            activity?.startActivity(intent)
        } catch (ae: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.livechat_messages_attachment_notopen, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Redraws the screen's state after the chat changed, keeping the active-chat flag and storing
     * the current id (or placeholder).
     */
    fun refreshChat() {
        AppPrefs.setChatActive(AppPrefs.isChatActive(), if (FileUtils.isNotNull(chat)) chat?.chid else (chatId ?: "temp_chid"))
        handleBottomView()
        updateQueueLayout()
        updateAttachmentButton()
        updateSubtitle()
        updateOfflineMessage()
        updateSendButton(false)
    }

    /**
     * Opens the image of a message in a viewer fragment over the articles frame. It gets the chat
     * and message ids, the server time (client time when the server time is 0 or less), the
     * sender's name ("you" for "$" senders) and the file name. When the viewer closes, the padding
     * resets and a list that was at its bottom is refreshed.
     */
    override fun onImageClick(imageView: ImageView, message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.messageInput)
            val imageFragment = ImageViewerFragment()
            val bundle = Bundle()
            val isScrolledToEnd = getFirstVisiblePosition() == 0
            imageFragment.setOnDestroyViewCallback {
                chatViewHolder.parentLayout.setPadding(0, 0, 0, 0)
                chatViewHolder.parentLayout.post {
                    if (isScrolledToEnd)
                        refreshMessages()
                }
            }
            bundle.putString("chat_id", chat?.chid)
            bundle.putString("message_id", message.id)
            bundle.putLong("time", message.serverTime.let { if (it <= 0L) null else it } ?: message.clientTime)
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
            if (FileUtils.isNotNull(activity)) activity?.supportFragmentManager?.beginTransaction()?.apply {
                setReorderingAllowed(true)
                add(R.id.siq_articles_framelayout, imageFragment, ImageViewerFragment::class.java.name)
                addToBackStack(ImageViewerFragment::class.java.name)
                commit()
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
    }

    /**
     * Shows the offer to hand the chat to an operator. It appears in status 2 with a bot when the
     * first message is a bot's, not a typing row, and allows hand-off; its configured text and
     * acknowledgement replace the defaults. Tapping yes runs onHandOffClicked.
     */
    fun onMessagesLoaded(messages: List<Message>) {
        hasHandOff = false
        if (chat?.status == 2 && chat?.isBotAttender == true) {
            messages.firstOrNull()?.let {
                // Only the first message counts; an older offer is ignored.
                if (!it.isTyping && it.isBot && FileUtils.isNotNull(it.meta) && it.meta?.canHandOff == true) {
                    it
                } else null
            }?.let {
                hasHandOff = true
                it.meta?.handOffConfiguration?.let { configuration ->
                    handOffText = configuration["text"] as? String
                    handOffAcknowledgement = configuration["acknowledgement"] as? String
                }
            }
        }

        if (AppPrefs.isHandOffDisabled()) {
            chatViewHolder.noInternetLayout.visibility = View.VISIBLE
        } else {
            chatViewHolder.noInternetLayout.visibility = View.GONE
        }

        if (hasHandOff && !AppPrefs.isHandOffDisabled()) {
            chatViewHolder.transferOperatorLayout.visibility = View.VISIBLE
            if (!handOffText.isNullOrEmpty()) {
                chatViewHolder.transferContent.text = handOffText
            }
            if(!handOffAcknowledgement.isNullOrEmpty()){
                chatViewHolder.transferYesText.text = handOffAcknowledgement
            }

            chatViewHolder.transferYes.setOnClickListener { view -> onHandOffClicked(this@ChatFragment, view) }
        } else {
            chatViewHolder.transferOperatorLayout.visibility = View.GONE
        }
    }

    /**
     * Forwards the answer to submitFeedback.
     */
    fun onQuestionClick(chatId: String, message: String, questionId: String) {
        submitFeedback(message, questionId)
    }

    /**
     * Shows the queue banner for a chat that can show it, in one of three forms: a centred title
     * only, a title without position, or a title with the two-digit position. With start time, end
     * time and position above 0 the countdown runs; otherwise the banner hides. The menu is
     * rebuilt in every case.
     */
    fun updateQueueLayout() {
        val chat = chat

        if (FileUtils.isNotNull(chat) && chat?.canShowQueueLayout() == true) {
            val isScrolledToEnd = getFirstVisiblePosition() == 0
            chatViewHolder.queueParent.visibility = View.VISIBLE
            chatViewHolder.queueParent.post {
                resumeIfVisible(isScrolledToEnd, this@ChatFragment)
            }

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
                // Two digits: position 7 shows "07".
                val integerFormat: NumberFormat = DecimalFormat("00")
                val queuePosition =
                    integerFormat.format(LiveChatUtil.getLong(chat?.queuePosition))
                chatViewHolder.queuePosition.text = queuePosition
                ViewBackgroundUtil.show(chatViewHolder.queuePositionParent)
            }

            if (chat!!.queueStartTime > 0 && chat!!.queueEndTime > 0 && chat!!.queuePosition > 0) {
                startCountdown(
                    chat!!.queueStartTime,
                    (LiveChatUtil.getInteger(chat!!.queuePosition.toLong() * chat!!.queueEndTime))
                )
            } else {
                chatViewHolder.queueParent.visibility = View.GONE
                if (FileUtils.isNotNull(chatInputHolder)) {
                    (chatInputHolder as AttachmentViewHolder).cancel()
                }
            }
        } else {
            chatViewHolder.queueParent.visibility = View.GONE
            if (FileUtils.isNotNull(chatInputHolder)) {
                (chatInputHolder as AttachmentViewHolder).cancel()
            }
        }

        activity?.invalidateOptionsMenu()
    }

    override fun onMessageMenuClick(message: Message, position: Int) {
        setChatActions(message)
    }

    override fun afterTextChanged(s: Editable) {
    }

    /**
     * Opens the picker for a bot's file card, limited to the MIME types of the allowed extensions;
     * several files may be picked when the maximum is above 1. A card without allowed extensions
     * opens nothing.
     */
    override fun onAttachmentRequest(message: Message) {
        message.meta?.inputCard?.allowedFileExtensions?.let {
            val intent =
                Intent(Intent.ACTION_GET_CONTENT)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypes(it))
            if (message.meta.inputCard.maximumLimit > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            activityResultLauncher.launch(intent)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    private var uiHandler: Handler? = null

    private var recordingDuration = 0

    private var dialog: AlertDialog? = null

    private var inputText: String = ""

    private var isInitialized = false

    /**
     * Every message it gets runs handleBottomView on the main thread.
     */
    private inner class ChatHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    /**
     * Recalculates the queue wait: the "calculating" text shows, the start time becomes now and is
     * saved, and 2000 ms later, on a timer thread, the countdown restarts on the UI thread if the
     * activity and chat are still there.
     */
    override fun startQueueCountdown() {
        chatViewHolder.queueSubtitle.text = resources.getString(R.string.livechat_chat_queue_banner_calculating)
        chat?.queueStartTime = TimeUtil.currentTime
        CursorUtility.syncConversation(chat)
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (FileUtils.isValid(activity) && FileUtils.isValid(chat)) {
                    activity?.runOnUiThread {
                        startCountdown(chat!!.queueStartTime, LiveChatUtil.getInteger(chat!!.queuePosition * chat!!.queueEndTime))
                    }
                }
            }
        }, 2000)
    }

    /**
     * The rating feedback runs in a coroutine so it may suspend.
     */
    override fun onRatingIconClick(message: Message) {
        lifecycleScope.launch {
            showRatingFeedback(message)
        }
    }

    /**
     * Sets the stored local file size of a message to 0, only when it is above 0.
     */
    override fun resetLocalFileSize(message: Message) {
        if (FileUtils.toLongOrZero(message.extras?.localFileSize) > 0) {
            getChatViewModel().updateMessageExtras(
                message.id,
                message.extras?.copy(localFileSize = 0)
            )
        }
    }

    /**
     * Forgets the conversation id of a chat that was waiting to start.
     */
    fun clearWaitingChatId() {
        conversationId = null
    }

    /**
     * Continues a chat after an update. The chat is read again by id, else "temp_chid", else
     * chatId or "trigger_temp_chid". Status 7 asks for consent to join. An unavailable department
     * with a waiting time leaves it missed. A stored non-triggered chat whose chid differs from
     * its convID sends the proactive question; anything else goes through the consent check with
     * its stored question.
     */
    override fun handleChatUpdate(chatId: String) {
        // Falls back to the temporary chat, then to the triggered chat
        chat = LiveChatUtil.getChat(chatId)
        if (chat == null) {
            chat = LiveChatUtil.getChat("temp_chid")
        }
        if (chat == null) {
            chat = LiveChatUtil.getChat(this.chatId ?: "trigger_temp_chid")
        }
        if (FileUtils.isValid(chat)) {
            val department = DepartmentUtils.getDepartment(chat?.deptid)
            if (chat?.status == 7) {
                showChatConsentDialog(
                    chat!!,
                    LiveChatUtil.getChatConsentConfig()
                )
            } else if (department != null && !department.isAvailable && LiveChatUtil.getChatWaitingTime() > 0) {
                leaveMissedConversation(chat!!.chid)
            } else {
                if (FileUtils.isValid(chat?.chid) && !chat?.chid.equals("temp_chid", true)
                    && chat?.isTriggeredChat == false && chat?.chid != chat?.convID
                ) {
                    sendProactiveQuestion(chat)
                    return
                }
                sendOrPromptConsent(
                    chat,
                    getChatViewModel().getQuestionBlocking(chat!!.chid),
                    false
                )
            }
        }
    }

    /**
     * Retries a failed message. A form answer is resent under the same id. Anything else is
     * retried by the view model, which may ask for the held-back messages to go out.
     */
    override fun onRetry(message: Message) {
        if (((chat?.status == 1 || chat?.status == 5) && LiveChatUtil.isFormContextStarted())
            || (chat?.status == 7 && LiveChatUtil.isProActiveFormContextStarted())
        ) {
            sendTextMessage(message.content ?: "", false, FileUtils.toLongOrNull(message.id))
        } else {
            getChatViewModel().retrySendingMessage(message) { sendMessagesOnKeyboardClosed ->
                if (sendMessagesOnKeyboardClosed) {
                    sendHeldBackMessages()
                }
            }
        }
    }

    /**
     * Opens the image of element position of a card in the image activity; an invalid position or
     * missing card is caught and logged.
     */
    override fun openCardImage(message: Message, position: Int) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.messageInput)
            val localIntent = Intent(context, ViewBotCardImageActivity::class.java)
            localIntent.putExtra(
                "IMAGEDNAME",
                TextFormatter.getInstance().format(message.displayName).toString()
            )
            localIntent.putExtra("IMAGETIME", message.serverTime)
            localIntent.putExtra("IMAGEID", message.id)
            val element = message.meta?.displayCard?.elements?.get(position)
            localIntent.putExtra("IMAGEURI", element?.image)
            localIntent.putExtra("position", position)
            localIntent.putExtra(
                "id",
                element?.id
            )
            startActivity(localIntent)
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
    }

    /**
     * Starts the countdown to end, replacing a running one. With time left it runs that many
     * seconds and ticks every second; with none, a chat not in status 2 is timed out.
     */
    fun startCountdown(start: Long, end: Long) {
        val timeLeft = LiveChatUtil.getTimeRemaining(start, LiveChatUtil.getInteger(end))
        if (FileUtils.isValid(attachmentHolder)) {
            attachmentHolder?.cancel()
        }
        if (timeLeft > 0) {
            attachmentHolder = ChatCountdownTimer(
                chat?.chid,
                (timeLeft * 1000).toLong(),
                1000L
            )
            attachmentHolder?.addListener(this)
            attachmentHolder?.start()
        } else {
            if (FileUtils.isValid(chat) && chat?.status != 2) {
                ChatTimeoutTask(chat?.visitorid, true).execute()
            }
        }
    }

    /**
     * Focus on the input shows the newest message.
     */
    override fun onFocusChanged(isFocused: Boolean) {
        if (isFocused) {
            scrollToLatest()
        }
    }

    /**
     * Finds the chat to show and starts the screen. A missing chat id is only logged. Without a
     * conversation id or chat, the one named by the fragment is used, else the "temp_chid" chat
     * unless it has ended. The view model gets the ids, a captured photo is sent, and
     * onChatViewInitialized runs.
     */
    fun initChatView() {
        lifecycleScope.launch {
            try {
                if (chatId == null) {
                    throw Exception("Chat id is empty")
                }
            } catch (e: Throwable) {
                LiveChatUtil.log(e)
            }

            if (FileUtils.isEmptyOrNull(conversationId) || FileUtils.isEmptyOrNull(chat)) {
                chat = withContext(Dispatchers.IO) {
                    // With no chat named (Support in the side menu), the chat kept under "temp_chid", unless it has ended.
                    fetchChatOrFragmentChat(this@ChatFragment) ?: LiveChatUtil.getChat("temp_chid")?.takeIf { it.status != 3 && it.status != 4 }
                }
                if (FileUtils.isValid(chat)) {
                    conversationId = chat?.convID
                }
            }

            getChatViewModel().setAndRefreshCurrentConversationData(
                conversationId, chatId ?: chat?.chid ?: "temp_chid"
            )

            saveCapturedImage()
            onChatViewInitialized()
        }
    }

    /**
     * Waits for an awaited bot to start. A new 10000 ms job is started only when none is running;
     * at its end the wait is logged, the bot's actions are marked delayed and the input enabled.
     * When the job ends, however it ends, the waiting chat is cleared and the screen reset if no
     * chat came. Without an awaited bot, a triggered chat is loaded.
     */
    suspend fun waitForTriggerIfNeeded() {
        val chat = UtsHelper.getWaitingChatDetails(this.conversationId)
        if (chat != null) {
            if (coroutineJob == null || coroutineJob?.isActive == false) {
                coroutineJob = lifecycleScope.launch {
                    delay(10000L)
                    getChatViewModel().logDebugInfo(
                        DebugInfoData.Event(
                            mapOf(
                                "type" to "bot_trigger_waiting_timed_out",
                                "bot_id" to chat.botId,
                                "bot_name" to chat.botName,
                            )
                        )
                    )
                    chat.botId?.let { botId ->
                        UTSUtil.updateBotTriggeredActionsList(
                            botId,
                            UTSUtil.ActionState.Delayed,
                            UTSUtil.getCustomActions(botId)
                        )
                    }
                    chatViewHolder.messageInput?.isEnabled = true
                    chatViewHolder.textFileInputLayout.alpha = 1f
                }
            }
            coroutineJob?.invokeOnCompletion {
                // A null cause means the job ran its full 10 s instead of being cancelled; if the
                // bot is still awaited, the visitor gets a failure toast.
                if (it == null) {
                    if (UtsHelper.getWaitingChatDetails(conversationId)?.botId != null) {
                        MobilistenUtil.showToast(R.string.mobilisten_general_failure_error, 0)
                    }
                }
                UtsHelper.clearWaitingChat(conversationId)
                if (this.chat == null) {
                    chatId = "temp_chid"
                    conversationId = null
                    updateMessages(listOf())
                }
            }
            if (this.chat == null) {
                updateMessages(listOf())
            }
        } else if (arguments?.getBoolean("is_triggered_chat") == true || arguments?.getString("bot_id") != null) {
            isScrolledToEnd = true
            loadTriggeredChat(conversationId)
        }
    }

    /**
     * Sends the chosen department name as the visitor's message, when connected; the chat is read
     * again by id, else "temp_chid", else chatId or "trigger_temp_chid".
     */
    override fun startChatWithDepartment(department: Department, chatId: String) {
        if (AppPrefs.isConnected()) {
            chat = LiveChatUtil.getChat(chatId)
            if (chat == null) {
                chat = LiveChatUtil.getChat("temp_chid")
            }
            if (chat == null) {
                chat =
                    LiveChatUtil.getChat(this.chatId ?: "trigger_temp_chid")
            }
            sendChatText(chat, department.name, TimeUtil.currentTimeMillis().toString())
            updateQueueLayout()

        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * The same receiver object is used for registering and unregistering.
     */
    private val chatReceiver: BroadcastReceiver get() = mobilistenBroadcastReceiver

    private var lastLineCount : Int? = null

    private var lastTimerValue: Int? = null

    /**
     * Builds the view and reads the arguments. The activity-scoped view model is taken, the
     * receiver registered and the view holder made. The chat id, conversation id (or
     * acknowledgement key), department and unread count are read. When asked, the trigger call
     * runs; on failure the visitor may be told, and the screen returns to an empty chat with the
     * input on. Then it waits for any trigger, mails a requested transcript and sets the bar's
     * title.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        viewModel = ViewModelProvider(requireActivity())[ChatViewModel::class.java]
        chatViewModel = viewModel

        if (activity != null)
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(chatReceiver, IntentFilter("receivelivechat"))

        val view = inflater.inflate(R.layout.siq_fragment_chat, container, false)
        chatViewHolder = ChatViewHolder(view)
        setHasOptionsMenu(true)
        // The screen's bar, where the chat's title and state are shown.
        actionBar = (activity as? AppCompatActivity)?.supportActionBar
        toolbar = activity?.findViewById(androidx.appcompat.R.id.action_bar)
        chatViewHolder.getMessageInput()?.setOnFocusChangeListener { v, hasFocus ->  onEditTextFocusChanged(this, v, hasFocus) }
        chatViewHolder.getMessageInput()?.setOnClickListener{ onMessageBoxClicked(this, it) }

        arguments?.let {
            chatId = it.getString("chid", null)
            // "convID" wins over "acknowledgement_key".
            conversationId = if(arguments?.getString("convID", null) != null)
                arguments?.getString("convID") else arguments?.getString("acknowledgement_key",null)
            departmentId = it.getString("department_id", null)
            departmentName = it.getString("department_name", null)
            defaultLimit= it.getInt("unreadCount", 0)

            if(isNotNullOrEmpty(conversationId)){
                if(arguments != null && arguments?.getBoolean("is_triggered_chat") == true){
                    viewModel.setAndRefreshCurrentConversationData(conversationId, chatId ?: conversationId ?: "trigger_temp_chid")
                }
                if(arguments != null && arguments?.getBoolean("initiate_trigger_api",false) == true) {
                    lifecycleScope.launch {
                        var result = viewModel.initiateTriggerApi(conversationId!!, ignoreDepartmentValidation = arguments?.getBoolean("is_widget_interaction",false) == true)
                        if(!result.isSuccess()){
                            val operError = result.getError() as OperationResult.Error

                            var waitingChatDetails : WaitingChatDetails? = UtsHelper.getWaitingChatDetails(conversationId)
                            if (waitingChatDetails?.botId != null) {
                                if (isNotNullOrEmpty(operError.message)) {
                                    MobilistenUtil.showToast(operError.message!!)
                                } else {
                                    MobilistenUtil.showToastFromResource(R.string.mobilisten_general_failure_error)
                                }
                            }
                            chatId = "temp_chid"
                            conversationId = null
                            chatViewHolder.getMessageInput()?.isEnabled = true
                            chatViewHolder.getTextFileInputLayout().alpha = 1f
                            coroutineJob?.cancel()
                            updateMessages(listOf())
                        }
                    }
                }
            }
            lifecycleScope.launch {
                waitForTriggerIfNeeded()
                sendChatEmail(conversationId, chatId)
                updateTitle()
                updateSubtitle()
            }
        }

        return view
    }

    /**
     * The timer has run out, so its banner hides.
     */
    override fun onFinish() {
        chatViewHolder.getTimerLayout().visibility = View.GONE
    }

    /** While the chat is open the bar's menu offers its transcript by e-mail (1) and ending it (2). */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (chat?.status == SalesIQChat.STATUS_OPEN) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.livechat_messages_email_dialog_title)
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.mobilisten_chat_menu_option_end)
        }
    }

    /**
     * Home goes back; 2 reads the chat from the arguments when needed and asks before ending it; 1
     * mails the transcript.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (isNotNull(activity)) {
                    activity?.onBackPressed()
                }
                return true
            }

            R.id.share_image -> {
                return true
            }

            2 -> {
                if (chat == null) {
                    var chid: String? = null
                    var convId: String? = null
                    if (isNotNull(arguments)) {
                        chid = arguments?.getString("chid", null)
                        convId = arguments?.getString("convID", null)
                    }
                    chat = if (isNotNull(convId)) {
                        LiveChatUtil.getChatFromConvID(convId)
                    } else {
                        LiveChatUtil.getChat(chid)
                    }
                }
                if (isNotNull(chat)) {
                    showEndChatConfirmation()
                }
                return true
            }

            1 -> {
                onEmailTranscriptClick()
                return true
            }
        }
        return false
    }

    /**
     * Back first drops an edit or reply in progress; otherwise it hides the keyboard and lets the screen close.
     */
    override fun onBackPressed(): Boolean {
        if (chatViewModel.currentEditMessage.value != null || chatViewModel.replyMessageUId.value != null) {
            chatViewModel.resetMessageActionState()
            return true
        }
        LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
        return false
    }

    /**
     * Leaves the screen tidy: the keyboard closes, the last chat in status 2 is remembered, every
     * countdown stops, the draft is saved and file transfers are cleared.
     */
    override fun onPause() {
        super.onPause()

        LiveChatUtil.hideKeyboard(chatViewHolder.getMessageInput())
        chatViewHolder.getMessageInput().clearFocus()
        AppPrefs.setFlag(false, "temp_chid")
        if (isNotNull(chat) && chat?.status == 2) {
            AppPrefs.setLastClosedChid(chat?.chid)
        }
        attachmentHolder?.cancel()
        inputViewHolder?.cancel()
        chatInputHolder?.cancel()
        saveDraftIfNeeded()
        ChatFileTransfer.clearTransfers()
    }

    override fun onResume() {
        super.onResume()
        doOnResume()
    }

    /**
     * Removes the layout listener if registered. When the SDK does not allow conversations, an
     * ended chat (status 3 or 4) is deleted from storage in the SDK's own scope, which outlives
     * the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (autoScrollEnabled) {
            chatViewHolder.getMessagesRecycler().viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            autoScrollEnabled = false
        }
        AppPrefs.setFlag(false, "temp_chid")
        MobilistenCoroutine.getScope().launch {
            if (!LiveChatUtil.isConversationAllowedFromSalesIQ()) {
                val chat = LiveChatUtil.getChat(chatId)
                if (chat != null && (chat.status == 4 || chat.status == 3)) {
                    val context = MobilistenInitProvider.getContext()
                    CursorUtility.deleteConversation(context?.contentResolver, chat.visitorid, chat.chid, true, false)
                }
            }
        }
    }

    /**
     * Cancels the trigger wait, stops the draft loop and unregisters the receiver.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        coroutineJob?.cancel()
        handler?.removeCallbacksAndMessages(null)
        if(activity != null){
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(chatReceiver)
        }
    }

    /**
     * Reacts to typing. The send button follows the input (off while it is hidden). Without a
     * socket the typing note is taken on the IO dispatcher; in status 2 with nothing pending, the
     * draft loop restarts. A change in the number of lines while the list was at its bottom keeps
     * it there.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateSendButton(shouldHideInput())

        if (!LiveChatAdapter.isSocketConnected()) {
            lifecycleScope.launch(Dispatchers.IO) {
                sendTypingIndicator()
            }
        } else if(isNotNull(chat) && chat?.status == 2 && pendingText.isEmpty()){
            if(isNotNull(handler)){
                handler?.removeMessages(0)
                handler?.sendEmptyMessage(0)
            }
        }

        // When the input's line count changes while the list shows its first item, scroll again
        val currentLineCount = chatViewHolder.getMessageInput().lineCount
        if (lastLineCount == null || currentLineCount != lastLineCount) {
            // lastTimerValue holds the first visible position after the previous change.
            if (lastTimerValue != null && lastTimerValue == 0) {
                scrollToTopAndRefresh()
            }
        }
        lastLineCount = currentLineCount
        lastTimerValue = getFirstVisiblePosition()
    }

    /**
     * Shows the seconds left before the chat ends. The placeholder's index is the start of the
     * coloured part, which runs to the end: "Ends in %1$s sec" colours "30 sec" in "Ends in 30
     * sec". A chat without an end time shows nothing. When the banner first appears with the list
     * at its bottom, the list stays there.
     */
    override fun onTick(time: Int) {
        val chat = chat ?: return
        if (chat.timerEndTime == 0L) {
            return
        }
        val isAtTop = getFirstVisiblePosition() == 0
        val wasVisible = chatViewHolder.getTimerLayout().visibility == View.VISIBLE
        chatViewHolder.getTimerLayout().visibility = View.VISIBLE
        val sb = StringBuilder()
        val text = resources.getString(R.string.livechat_messages_endchattimer)
        val start = text.indexOf("%1\$s")
        sb.append(java.lang.String.format(text, time.toString()))
        // Colour the remaining time from its placeholder position to the end
        val spanText = SpannableString(sb)
        spanText.setSpan(
            ForegroundColorSpan(chatViewHolder.getParentLayout().context.getThemeColor(R.attr.siq_chillie_red)),
            start,
            spanText.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        chatViewHolder.getTimerText().text = spanText
        if (isAtTop && !wasVisible) {
            scrollToTopAndRefresh()
        }
    }

    private var recordButtonEnabled: Boolean? = null

    private var voiceNoteTimestamp: Long? = null

    /**
     * Any failure while starting is logged and the screen is left through onBackPressed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            initChatView()
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
            onBackPressed()
        }
    }

    /**
     * Skips the current form field: the input is emptied and a "-" answer marked as a form message
     * is shown at now + 1 and sent as "-".
     */
    override fun sendFormMessage() {
        if (AppPrefs.isNetworkAvailable()) {
            if (FileUtils.isValid(chatViewHolder.getMessageInput())) {
                LiveChatUtil.hideKeyboard(chatViewHolder.getMessageInput())
            }
            chat?.draft = ""
            chat?.lastmsgtime =  TimeUtil.currentTimeMillis()
            CursorUtility.syncConversation(chat)
            chatViewHolder.getMessageInput().setText("")
            val optionMessage = buildMessage(chat, "-", TimeUtil.currentTimeMillis() + 1)?.copy(status = Message.Status.Sent)
            val message = optionMessage?.copy(meta = GsonUtil.fromJson(gson,
                JsonObject().also { it.addProperty("form_msg", true) }, Message.Meta::class.java))
            if (FileUtils.isValid(message)) {
                chatViewModel.addMessageAsync(message!!, getFirstVisiblePosition() == 0)
                val parmap = Hashtable<String, String>().also {
                    it["type"] = "skip"
                    it["value"] = "-"
                }
                sendChatText(chat, parmap["value"], message.id)
            }
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the app's logs on the IO dispatcher in status 2 and offers them in a dialog on the
     * main thread.
     */
    override fun onRequestLog() {
        lifecycleScope.launch (Dispatchers.IO){
            try {
                if(FileUtils.isValid(chat) && chat?.status == 2){
                    val predictions = LogUtil.getLogs()
                    withContext(Dispatchers.Main.immediate) {
                        this@ChatFragment.showLogDialog(ArrayList(predictions))
                    }

                }
            } catch (e: Throwable) {
                LiveChatUtil.log(e)
            }
        }
    }

    /**
     * Jumps from a reply to the message it answers. The offset is the list's height minus its
     * bottom padding, minus the bottom of the reply's row: 1600 - 80 = 1520 and a bottom of 1200
     * give 320. The origin is pushed, then the list scrolls to the replied message.
     */
    override fun scrollToReplyMessage(message: Message) {
        if (message.replyTo?.uniqueID != null) {
            val recyclerHeight: Int = chatViewHolder.getMessagesRecycler().height - chatViewHolder.getMessagesRecycler().paddingBottom
            val itemPosition : Int = FileUtils.toIntOrZero(layoutManager?.findViewByPosition(chatViewModel.getMessagePositionUID(message.uniqueID))?.bottom)
            val offset = recyclerHeight - itemPosition
            messageScrollDataHelper.addScrollData(MessageOffset(message, offset))
            chatViewModel.getMessage(message.replyTo.uniqueID)?.let { scrollToMessage(it) }
            return
        }
        // A reply without the replied message's unique id is only logged.
        LiveChatUtil.log("Replied message UID must be non-null") }

    /**
     * Hold-to-record on the send button while the input is blank. Down asks for the microphone or
     * starts recording; move slides the cancel hint; up or cancel stops it and sends a note of at
     * least 1 s. With text in the input the touch is not consumed.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (isInputBlank()) {
            return when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (FileUtils.isValid(activity)) {
                        if (ContextCompat.checkSelfPermission(
                                requireActivity(),
                                Manifest.permission.RECORD_AUDIO
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            if (PermissionUtil.shouldShowRationale(Manifest.permission.RECORD_AUDIO)) {
                                PermissionUtil.showPermissionDialog(
                                    activity,
                                    305,
                                    resources.getString(R.string.livechat_permission_microphone)
                                ).setOnDismissListener {
                                    onDialogDismissed(
                                        this, it
                                    )
                                }
                            } else {
                                audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                            // Without the permission the press only asks for it.
                            return true
                        }
                    }
                    chatViewHolder.getAudioInput().visibility = View.VISIBLE
                    chatViewHolder.getRecordButton().setColorFilter(
                        ThemeUtil.getThemeColor(
                            chatViewHolder.getRecordButton().context,
                            R.attr.siq_chat_input_active_recordiconcolor
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                    // The text input is made invisible, not gone, so the row keeps its size.
                    chatViewHolder.getTextFileInputLayout().visibility = View.INVISIBLE
                    firstVisibleOffset = event.rawX.toInt()
                    pendingCount = AppPrefs.getScreenWidth() / 4
                    startVoiceRecording()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (FileUtils.isValid(audioRecorder)) {
                        if ((event.rawX - event.rawX.toInt()) > 0.5) {
                            audioRecorder?.isCancelled = false
                        } else {
                            audioRecorder?.isCancelled = true
                        }
                    }
                    val offset = (firstVisibleOffset - event.rawX).toInt()
                    val isRtl = MobilistenUtil.isRtl()

                    if ((isRtl && offset < 0) || (!isRtl)) {
                        if (offset > 0) {
                            chatViewHolder.getSlideCancelView().x = (-1) * offset.toFloat()
                            // Example: a 270 px threshold and a 90 px slide leave an alpha of 180
                            // / 270, about 0.67.
                            val dist = (pendingCount - abs(offset)).toFloat() / pendingCount
                            if (dist > 0 && (!FileUtils.isValid(
                                    chat
                                ) || chat?.status != 4)
                            ) {
                                chatViewHolder.getSlideCancelView().alpha = dist
                            } else if (isLoadingMore) {
                                // Slid past the threshold while recording: stop and hand an ACTION_UP to the send layout
                                try {
                                    if (FileUtils.isValid(activity)) {
                                        val vibrator =
                                            activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                        vibrator.vibrate(
                                            VibrationEffect.createOneShot(
                                                150,
                                                10
                                            )
                                        )
                                    }
                                } catch (e: Exception) {
                                    LiveChatUtil.log(e)
                                }
                                // Past the threshold, recording stops before the synthetic
                                // ACTION_UP reaches this listener, so isLoadingMore is already
                                // false there and the note is dropped.
                                stopVoiceRecording()
                                resetRecordingTimer()
                                val releaseEvent = MotionEvent.obtain(
                                    SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis() + 100,
                                    MotionEvent.ACTION_UP,
                                    0f,
                                    0f,
                                    0
                                )
                                chatViewHolder.getSendLayout().dispatchTouchEvent(releaseEvent)
                            }
                        } else {
                            chatViewHolder.getSlideCancelView().x = 0F
                            chatViewHolder.getSlideCancelView().alpha = 1F
                        }
                    } else {
                        chatViewHolder.getSlideCancelView().x = 0F
                        chatViewHolder.getSlideCancelView().alpha = 1F
                    }

                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val willResend: Boolean = isLoadingMore
                    stopVoiceRecording()
                    // The note is sent only when still recording and at least 1 s long: 8 ticks
                    // give 0 s and are dropped.
                    if (willResend && getTypingInterval() >= 1) {
                        if (!FileUtils.isValid(chat) || chat?.status != 4) {
                            val file: File?
                            if (FileUtils.isValid(mediaUri?.path)) {
                                file = mediaUri?.path?.let { File(it) }
                                MediaScannerConnection.scanFile(
                                    this@ChatFragment.activity,
                                    arrayOf(file?.absolutePath),
                                    null
                                ) { path, uri -> onUriSelected(path, uri) }
                            } else {
                                file = null
                            }
                            val mimeType = MobilistenUtil.MimeTypeHelper.getMimeType(mediaUri)
                            val fileName: String =
                                ImageUtils.getFileNameFromUri(mediaUri)
                            // The sent name is the part before the first "_" plus ".mp3":
                            // "voice_123.wav" becomes "voice.mp3".
                            val index = fileName.indexOf("_")
                            val finalIndex = if (index < 0) fileName.length else index
                            val audioName = fileName.substring(0, finalIndex) + ".mp3"
                            try {
                                val finalFile =
                                    if (file != null) File(file.parentFile?.absolutePath + "/" + fileName) else null
                                finalFile?.createNewFile()
                                if (FileUtils.isValid(finalFile) && file != null && file.exists()) {
                                    file.renameTo(finalFile)
                                }
                                sendAudioFile(
                                    null,
                                    finalFile,
                                    mimeType,
                                    finalFile?.length() ?: 0L,
                                    audioName,
                                    voiceNoteTimestamp,
                                    isVoiceNote = true
                                )
                            } catch (e: Exception) {
                                LiveChatUtil.log(e)
                            }

                        } else {
                            resetRecordingViews()
                            resetRecordingTimer()
                            return true
                        }
                    }
                    resetRecordingTimer()
                    resetRecordingViews()
                    true
                }
                else -> {
                    true
                }
            }
        }
        return false
    }

    private var sendButtonEnabled: Boolean? = null

    /**
     * Looked up in the activity on first use; it is shown as a loading overlay while scrolling to
     * a message.
     */
    val chatLayout: ConstraintLayout by lazy {
        requireActivity().findViewById(R.id.siq_chat_relativelayout) as ConstraintLayout
    }

    /**
     * Shows the attach button for an enabled, allowed file sharing, active only when
     * shouldShowAttachmentIcon allows it; without file sharing the button is 0 dp wide and the
     * input's start padding grows from 12 to 16 dp.
     */
    fun updateAttachmentButton() {
        if (isFileSharingEnabled && getCanAttach) {
            chatViewHolder.messageInput.setPadding(
                AppPrefs.dpToPx(12.0f),
                chatViewHolder.messageInput.paddingTop,
                chatViewHolder.messageInput.paddingEnd,
                chatViewHolder.messageInput.paddingBottom
            )
            chatViewHolder.attachLayout.layoutParams.width = AppPrefs.dpToPx(50.0f)
            val attachmentEnabled = shouldShowAttachmentIcon()
            if (attachmentEnabled) {
                chatViewHolder.attachLayout.setOnClickListener(this)
                LiveChatUtil.applySelectableItemBackground(chatViewHolder.attachLayout)
                chatViewHolder.attachButton.alpha = 1.0f
            } else {
                chatViewHolder.attachLayout.setOnClickListener(null)
                chatViewHolder.attachLayout.isClickable = false
                chatViewHolder.attachLayout.setBackgroundResource(0)
                chatViewHolder.attachButton.alpha = 0.38f
            }
            if (FileUtils.isNotNull(context)) {
                val colorAttr = if (attachmentEnabled) {
                    R.attr.siq_chat_input_attachment_iconcolor
                } else {
                    R.attr.siq_chat_input_attachment_disabled_icon_color
                }
                chatViewHolder.attachButton.drawable.setColorFilter(
                    ThemeUtils.getAttributeColor(context, colorAttr),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        } else {
            chatViewHolder.messageInput.setPadding(
                AppPrefs.dpToPx(16.0f),
                chatViewHolder.messageInput.paddingTop,
                chatViewHolder.messageInput.paddingEnd,
                chatViewHolder.messageInput.paddingBottom
            )
            chatViewHolder.attachLayout.layoutParams.width = AppPrefs.dpToPx(0.0f)
            chatViewHolder.attachLayout.requestLayout()
            chatViewHolder.attachLayout.setOnClickListener(null)
            chatViewHolder.attachLayout.isClickable = false
            chatViewHolder.attachLayout.setBackgroundResource(0)
        }
    }

    override fun onTimeUpdate(time: Long) {
    }

    /**
     * The first visible position; when it is -1 the last visible one is used, and without a layout
     * manager the answer is 0.
     */
    fun getFirstVisiblePosition(): Int {
        var pos = layoutManager?.findFirstVisibleItemPosition()
        if (pos != null && pos == -1) {
            pos = null
        }
        return pos
            ?: FileUtils.orZero(layoutManager?.findLastVisibleItemPosition())
    }

    override fun sendPendingMessages() {
        sendHeldBackMessages()
    }

    /**
     * Reads the chat for chatId again and asks for consent to join it when needed.
     */
    fun refreshChat2() {
        chat = LiveChatUtil.getChat(chatId)
        chat?.let { showChatConsentDialog(it, LiveChatUtil.getChatConsentConfig()) }
    }

    /**
     * Opens a display card's image in the image activity, with the sender's name, time and id.
     */
    override fun onDisplayCardImageClick(message: Message) {
        try {
            var name: String? = null
            var url: String? = null
            LiveChatUtil.hideKeyboard(chatViewHolder.messageInput)
            val intent = Intent(context, ViewBotCardImageActivity::class.java)
            name = TextFormatter.getInstance().format(message.displayName).toString()
            val uri = message.meta?.displayCard?.image
            url = uri
            intent.putExtra(
                "IMAGEDNAME",
                name
            )
            intent.putExtra(
                "IMAGETIME",
                message.serverTime
            )
            intent.putExtra(
                "IMAGEID",
                message.id
            )
            intent.putExtra("IMAGEURI", url)
            startActivity(intent)
        } catch (tr: Throwable) {
            LiveChatUtil.log(tr)
        }
    }

    /**
     * Sets the send button's icon and whether it is active. While a chat is still opening with no
     * messages, nothing changes. Hand-off availability turns the icon into the microphone,
     * coloured by whether typing is allowed; otherwise the send icon shows. The button is then
     * disabled for blank text or when forced, else wired to onClick and onTouch. The first call
     * always applies its state.
     */
    fun updateSendButton(forceDisable: Boolean) {
        // While the chat is still being opened and no form message is shown, leave the button as it is
        if (isFromStartChat() && viewModel.isChatOpeningApiInProgress != false && chat != null
            && viewModel.messagesStateFlow.value.isNullOrEmpty()
            && viewModel.messagesStateFlow.value?.lastOrNull()?.meta?.isFormMessage != true
        ) {
            return
        }
        val show = sendButtonEnabled == null
        val sendEnabled = !isInputBlank()
        val isConsentPending = isTypingIndicatorNeeded()
        val handOffAvailable = isHandOffAvailable()
        if (handOffAvailable) {
            sendButtonEnabled = false
            if (recordButtonEnabled != true) {
                chatViewHolder.sendButton.setImageResource(R.drawable.ic_microphone)
                if (FileUtils.isNotNull(context)) {
                    val color = if (isConsentPending) {
                        ThemeUtils.getAttributeColor(context, R.attr.siq_chat_input_recordiconcolor)
                    } else {
                        ThemeUtils.getAttributeColor(
                            context,
                            R.attr.siq_chat_input_record_disabled_icon_color
                        )
                    }
                    chatViewHolder.sendButton.drawable.setColorFilter(
                        PorterDuffColorFilter(
                            color,
                            PorterDuff.Mode.SRC_ATOP
                        )
                    )
                }
                recordButtonEnabled = true
            }
        } else {
            recordButtonEnabled = false
            if (sendButtonEnabled != true) {
                if (context != null) {
                    chatViewHolder.sendButton.setImageDrawable(
                        LiveChatUtil.changeDrawableColor(
                            context,
                            R.drawable.salesiq_vector_send,
                            ThemeUtils.getAttributeColor(
                                context,
                                R.attr.siq_message_send_button_icon_color
                            )
                        )
                    )
                }
            }
            sendButtonEnabled = true
        }
        // With the microphone shown and typing allowed the button stays active for an empty input,
        // so it can be held to record.
        if (!handOffAvailable || !isConsentPending || forceDisable) {
            if (!sendEnabled || forceDisable) {
                if (chatViewHolder.sendLayout.hasOnClickListeners() || show) {
                    chatViewHolder.sendLayout.setOnClickListener(null)
                    chatViewHolder.sendLayout.setOnTouchListener(null)
                    chatViewHolder.sendLayout.setBackgroundResource(0)
                    chatViewHolder.sendButton.setAlpha(0.52f)
                }
                return
            }
        }
        if (!chatViewHolder.sendLayout.hasOnClickListeners() || show) {
            chatViewHolder.sendLayout.setOnClickListener(this)
            chatViewHolder.sendLayout.setOnTouchListener(this)
            LiveChatUtil.applySelectableItemBackground(
                chatViewHolder.sendLayout
            )
            chatViewHolder.sendButton.alpha = 1.0f
        }
    }

    override fun onMessageLongClick(message: Message) {
        setChatActions(message)
    }

    /**
     * Sets the bar's subtitle. An ended chat with the reopen bar shows the visit id and question.
     * A form being filled shows the waiting text; a waiting chat without an operator shows its
     * waiting message. A configured title, no chat or no attender name restores the title;
     * otherwise the attender's name shows.
     */
    fun updateSubtitle() {
        if ((chatViewHolder.reopenGroup.isVisible && (chat?.status == 3 || chat?.status == 4))) {
            var question: Spannable? = null
            question = TextFormatter.getInstance().formatAsSpannable(LiveChatUtil.unescapeHtml(chat?.question))
            val visId = if (FileUtils.isNotNull(chat?.visitid) && chat?.visitid?.isNotEmpty() == true) {
                "#${chat?.visitid} | $question"
            } else {
                question
            }
            actionBar?.subtitle = visId.toString()
            return
        } else if (LiveChatUtil.isFormContextStarted() && FileUtils.isNotNull(chat)
            && (chat?.status == 5 || chat?.status == 1)
            && (chat?.visitorid == null || chat?.isTriggeredChat == true
                    || chat?.chid.equals(
                AppPrefs.getSharedPreferences()?.getString("proactive_chid", ""),
                ignoreCase = true
            ) && LiveChatUtil.isProActiveFormContextStarted())
        ) {
            actionBar?.setSubtitle(R.string.livechat_conversation_subtitle_waiting_details)
            return
        } else if (FileUtils.isNotNull(chat) &&
            (chat?.status == 1 || chat?.status == 5)
            && (chat?.attenderEmail == null || chat?.attenderEmail?.isEmpty() == true)
            && chat?.chid != "temp_chid" &&
            chat?.isTriggeredChat != true
        ) {
            actionBar?.subtitle =
                viewModel.getStatusMessage(chat?.chid, GetFlowMessageUseCase.Type.WaitingMessage)

        } else if (ZohoSalesIQ.Chat.getTitle()?.isNotEmpty() == true || !FileUtils.isNotNull(
                chat
            ) || chat?.attenderName == null || chat?.attenderName?.isNotEmpty() == false
        ) {
            updateTitle()
        } else {
            var desc = chat?.attenderName?.let { FileUtils.toDisplayName(it) }
            var question: Spannable? = null
            question = TextFormatter.getInstance().formatAsSpannable(desc)
            actionBar?.subtitle = question
        }
    }

    /**
     * Opens the pre-chat form over the articles frame with the chat id.
     */
    override fun openPrechatForm() {
        val prechatForm = PrechatFormFragment()
        val bundle = Bundle()
        bundle.putString("chid", chat?.chid)
        prechatForm.arguments = bundle
        if (activity != null) {
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.add(R.id.siq_articles_framelayout, prechatForm, PrechatFormFragment::class.java.name)
                ?.addToBackStack(
                    PrechatFormFragment::class.java.name
                )?.commit()
        }
    }

    /**
     * Saves the draft every 3000 ms while the loop runs. With no chat it only waits for the next
     * round. A draft is saved when it differs from the last one saved here, ignoring case, and no
     * edit is in progress.
     */
    private inner class DraftSaveHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            if (chat == null) {
                this.sendEmptyMessageDelayed(0, 3000L)
                return
            }

            val draftText = chatViewHolder.messageInput.text.toString().trim()
            if (!pendingText.equals(draftText, true) && viewModel.currentEditMessage.value == null) {
                // Only push the draft when it differs from the one already stored on the chat
                if (chat?.draft?.trim() != draftText) {
                    chatViewModel.saveDraft(draftText)
                    pendingText = draftText
                }
            }

            this.sendEmptyMessageDelayed(0, 3000L)
        }
    }

    /**
     * Updates the recording time every 100 ms while recording, up to the limit.
     */
    private inner class RecordingTimerHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            if (recordingTimer <= maxLength && isRecording) {
                val timeZone = TimeZone.getTimeZone("UTC")
                // The elapsed time is formatted in UTC so the time zone adds no offset; 65300 ms
                // shows as "1:05.30".
                val format: DateFormat = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                format.timeZone = timeZone
                val elapsed = format.format(Date(System.currentTimeMillis() - (voiceNoteTimestamp ?: System.currentTimeMillis())))
                chatViewHolder.recordingTime.text = elapsed
                recordingTimer += 1
                messageHandler?.sendEmptyMessageDelayed(0, 100L)
            }
            // At the limit a synthetic ACTION_UP on the record button ends the recording.
            if (recordingTimer >= maxLength) {
                // Time limit reached: release the record button to stop recording
                try {
                    val event = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100,
                        MotionEvent.ACTION_UP,
                        0f,
                        0f,
                        0
                    )
                    chatViewHolder.recordButton.dispatchTouchEvent(event)
                } catch (e: Exception) {
                    LiveChatUtil.log(e)
                }
            }
        }
    }

    /**
     * Keeps the scroll-to-end button, a pending scroll and the loading of older messages in step
     * with scrolling.
     */
    inner class ChatScrollListener :

        RecyclerView.OnScrollListener() {

        private var totalItemCount = 0
        private var lastVisiblePosition = 0
        private var visibleItemCount = 0
        private var isScrollToEndButtonHidden = true
        /**
         * Read again on each access.
         */
        private val isSyncFromTopDisabled: Boolean get() = !config.SDKConfig.canSyncMessages()

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val firstVisibleItemPosition = getFirstVisiblePosition()

            // At the bottom row the reply origins are dropped and loading counts as done.
            if (firstVisibleItemPosition == 0) {
                messageScrollDataHelper.clear()
                if (isLoading) {
                    isLoading = false
                }
            }

            if (isScrolledToEnd && autoScrollEnabled) {
                chatViewHolder.messageInput.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                autoScrollEnabled = false
                isScrolledToEnd = false
            }

            pendingScrollPosition?.let { pos ->
                val final = FileUtils.orZero(layoutManager?.findLastCompletelyVisibleItemPosition().takeIf { it != -1 } ?: layoutManager?.findLastVisibleItemPosition().takeIf { it != -1 })
                LiveChatUtil.log("$pos ${layoutManager?.findLastCompletelyVisibleItemPosition()} ${layoutManager?.findFirstCompletelyVisibleItemPosition()} ${layoutManager?.findLastVisibleItemPosition()} ${layoutManager?.findFirstVisibleItemPosition()} final: $final $firstVisibleItemPosition")

                // The saved position counts as reached when it lies between the first and last visible positions, inclusive,
                // or equals the fallback position.
                if (IntRange(FileUtils.orZero(layoutManager?.findFirstVisibleItemPosition()), FileUtils.orZero(layoutManager?.findLastVisibleItemPosition())).contains(pos) || pos == final) {
                    ViewBackgroundUtil.hide(chatLayout)
                    pendingScrollPosition = null

                }
            }

            if (!FileUtils.isGreaterThan(messagesAdapter?.itemCount, 0) || FileUtils.orZero(firstVisibleItemPosition) <= 0) {
                isScrollToEndButtonHidden = true
                chatViewHolder.scrollToEndButton.hide()
            } else {
                // The button is shown only on the hidden-to-visible change, so show() is not called
                // on every scroll event.
                if (isScrollToEndButtonHidden) {
                    isScrollToEndButtonHidden = false
                    chatViewHolder.scrollToEndButton.show()
                }
            }

            // Older messages are loaded only after the first call brought messages, while history
            // remains, for a chat with a visitor id or in status 7. The last visible position must
            // be the top row or 10 below it: with 50 rows that is 49 or 40.
            if (viewModel.isMessagesReceivedAfterFirstApi) {
                totalItemCount = FileUtils.orZero(layoutManager?.itemCount)
                visibleItemCount = FileUtils.orZero(layoutManager?.childCount)
                lastVisiblePosition = FileUtils.orZero(layoutManager?.findLastVisibleItemPosition())

                val messages = viewModel.messagesStateFlow.value?.sortedByDescending { it.serverTime }
                val last = messages?.lastOrNull()
                (takeIf { !viewModel.messagesSyncDataStateFlow.value.isAllMessagesReceivedFromTop
                    && ((FileUtils.isNotNull(chat?.visitorid) || (chat != null && chat?.status == 7))
                        && (this@ChatScrollListener.lastVisiblePosition == this@ChatScrollListener.totalItemCount - 1
                            || this@ChatScrollListener.lastVisiblePosition == this@ChatScrollListener.totalItemCount - 10))
                    && ((FileUtils.isNotNull(last?.serverTime) && (last?.sequenceId ?: -1L).let { it == -1L || it > 1L })
                        || !isSyncFromTopDisabled) }
                )?.let {
                    viewModel.syncMessagesTranscript(
                        encryptedConversationId = chat?.convID,
                        acknowledgementKey = chat?.convID,
                        chatId = chat!!.chid!!,
                        visitorId = chat?.visitorid,
                        toTime = last?.serverTime,
                        syncType = SyncMessagesTranscriptUseCase.MessageSyncType.Top,
                    )
                    isLoading = true
                }
            }
        }
    }


    /** Sends the visitor's messages of this chat that are still waiting to go out, together as one message. */
    private fun sendHeldBackMessages() {
        // Without a chat or chid nothing is sent.
        val chat = chat ?: return
        val chid = chat.chid ?: return
        // Messages of this chat or conversation still in Sending state.
        val held = chatViewModel.messagesStateFlow.value.filter {
            (it.chatId == chid || it.conversationId == chat.convID) && it.status == Message.Status.Sending
        }
        if (held.isNotEmpty()) {
            chatViewModel.sendAllAsSingleMessage(chat.convID, chid, chat.visitorid.orEmpty(), held)
        }
    }

    /** Starts recording a voice note into the chat's folder; the time on screen advances in 100 ms ticks. */
    private fun startVoiceRecording() {
        // A new WAV file named by the current time is recorded; any failure is logged and the
        // recording views reset.
        runCatching {
            val time = TimeUtil.currentTimeMillis()
            val file = ImageUtils.getFileFromDisk("voice_$time.wav")
            audioRecorder = WavAudioRecorder(file).also { it.start() }
            mediaUri = Uri.fromFile(file)
            voiceNoteTimestamp = time
            recordingTimer = 0
            isRecording = true
            // isLoadingMore marks a running recording for onTouch and handleBottomView.
            isLoadingMore = true
            messageHandler?.sendEmptyMessage(0)
        }.onFailure {
            LiveChatUtil.log(it)
            stopVoiceRecording()
            resetRecordingViews()
        }
    }

    /** Stops the voice note being recorded; its file stays at [mediaUri]. */
    private fun stopVoiceRecording() {
        // The flags drop first so the timer stops at its next tick; queued ticks are removed.
        isRecording = false
        isLoadingMore = false
        audioRecorder?.stop()
        audioRecorder = null
        messageHandler?.removeCallbacksAndMessages(null)
    }

    /** Sets the recording's time back to zero. */
    private fun resetRecordingTimer() {
        // Clears the shown time and removes queued ticks.
        recordingTimer = 0
        messageHandler?.removeCallbacksAndMessages(null)
        chatViewHolder.getRecordingTime().text = ""
    }

    /** Shows the text input again in place of the recording bar. */
    private fun resetRecordingViews() {
        // The record button's tint and the cancel hint's position and alpha go back to their
        // resting state.
        chatViewHolder.getAudioInput().visibility = View.GONE
        chatViewHolder.getRecordButton().clearColorFilter()
        chatViewHolder.getSlideCancelView().x = 0F
        chatViewHolder.getSlideCancelView().alpha = 1F
        chatViewHolder.getTextFileInputLayout().visibility = View.VISIBLE
    }

    /** The whole seconds recorded so far. */
    private fun getTypingInterval(): Int = getRecordingDuration()

    /** The media scanner registered the voice note at [path] under [uri]. */
    private fun onUriSelected(path: String?, uri: Uri?) {
        // The Uri reported by the scanner replaces the file Uri.
        LiveChatUtil.log("Voice note registered: $path")
        uri?.let { mediaUri = it }
    }

    /**
     * A voice note goes through shareFile like any file; isVoiceNote marks the attachment.
     */
    private fun sendAudioFile(
        inputStream: InputStream?,
        file: File?,
        mimeType: String?,
        fileSize: Long,
        fileName: String?,
        messageTime: Long?,
        isVoiceNote: Boolean
    ) = shareFile(inputStream, file, mimeType, fileSize, fileName, messageTime, isVoiceNote)

    /** The bar's preview image stays hidden while the bar opens; it is loaded once the bar is open. */
    private fun clearEditState() {
        // Hides the preview image of the edit or reply bar.
        ViewBackgroundUtil.hide(chatViewHolder.getEditOrReplyPreviewImage())
    }

    /**
     * Sends a file of the visitor: [imageFile] as it is, else what [inputStream] holds, copied into the cache. The
     * message is shown at once and uploads through the chat's connection.
     */
    private suspend fun sendFileStream(
        inputStream: InputStream?,
        imageFile: File?,
        fileName: String?,
        fileSize: Long,
        mimeType: String?,
        messageTime: Long?,
        isVoiceNote: Boolean
    ) {
        // The message time is the given one or now. The file is imageFile, else the stream copied
        // into the cache and closed; with neither, nothing is sent.
        val time = messageTime ?: TimeUtil.currentTimeMillis()
        val file = imageFile ?: inputStream?.use {
            ImageUtils.writeFileToCacheDirectory(it, ImageUtils.getFileName(fileName, time))
        } ?: return
        // A size of 0 or less is replaced by the file's length; a missing name by the file's name.
        val message = createFileMessage(file, mimeType, if (fileSize > 0) fileSize else file.length(), fileName ?: file.name, time)
            ?: return
        val attachment = if (isVoiceNote) {
            // A voice note keeps the attachment but with the voice note type.
            message.attachment?.copy(attachmentType = Message.Attachment.AttachmentType.VoiceNote)
        } else {
            message.attachment
        }
        chatViewModel.sendMessage(
            acknowledgementKey = chat?.convID,
            chatId = message.chatId,
            visitorId = chat?.visitorid.orEmpty(),
            messageContent = null,
            messageType = message.messageType,
            clientMessageId = message.id,
            attachment = attachment,
            extras = message.extras,
            file = file
        )
    }

    /** The keyboard opened or closed: when it opens over the newest messages, the list keeps them in sight. */
    private fun handleKeyboardShown() {
        // Layout can run before the view holder exists.
        if (!::chatViewHolder.isInitialized) return
        val visible = isKeyboardVisible()
        if (visible != isKeyboardVisible) {
            isKeyboardVisible = visible
            // Only an opening keyboard over the bottom row adjusts the list.
            if (visible && getFirstVisiblePosition() == 0) {
                adjustScrollForKeyboard(chatViewHolder.chatRecyclerView)
            }
        }
    }

    /** The chat's messages changed: the list shows them, newest first, and the hand-off offer follows the newest. */
    private fun handleMessages(messages: List<Message>) {
        // The first message of the list is kept for the input checks.
        lastMessage = messages.firstOrNull()
        updateMessages(messages)
        onMessagesLoaded(messages)
    }

    /** How far the transcript is loaded changed: loading more from the top stops once it is complete. */
    private fun handleMessagesSyncData(messageSyncData: com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData) {
        // The chat notes whether everything above has been loaded.
        chat?.isTopSyncCompleted = messageSyncData.isAllMessagesReceivedFromTop
        isLoading = false
    }

    /** The upload or download of files advanced: the rows of those messages are drawn again. */
    private fun handleTransferProgress(progress: List<com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress>) {
        for (item in progress) {
            // Positions are looked up by message id; messages not in the list are skipped.
            val position = chatViewModel.getMessagePositionById(item.messageId)
            if (position != -1) {
                messagesAdapter?.notifyItemChanged(position, item)
            }
        }
    }

    /** The bar above the input closes once neither a reply nor an edit is in progress. */
    private fun closeEditReplyBarIfIdle() {
        // The bar closes only when both the reply id and the edited message are clear.
        if (chatViewModel.replyMessageUId.value == null && chatViewModel.currentEditMessage.value == null) {
            setChatViewPercentage(0f)
            chatViewHolder.bottomSeparator.visibility = View.VISIBLE
        }
    }

    private fun handleReplyMessageUId(messageUid: String?) {
        if (messageUid == null) {
            closeEditReplyBarIfIdle()
        }
    }

    /** An edit that ended gives the input back the text typed before it began. */
    private fun handleCurrentEditMessage(message: Message?) {
        // The text from before the edit comes back once, then is forgotten.
        if (message == null) {
            chatViewModel.originalMessageContent.value?.let {
                setMessageText(chatViewHolder.msgEditText, it)
                chatViewModel.originalMessageContent.value = null
            }
            closeEditReplyBarIfIdle()
        }
    }

    /** The visitor agreed to chat: the consent is kept and the chat goes on. */
    private fun onConsentAccepted(chat: SalesIQChat, dialog: DialogInterface) {
        // The consent is stored before the dialog closes and the chat goes on.
        saveGdprConsent()
        dialog.dismiss()
        resetChatSession(chat)
    }

    /** The visitor declined: nothing is sent and their question goes back into the input. */
    private fun onConsentDeclined(chat: SalesIQChat, dialog: DialogInterface) {
        dialog.dismiss()
        setMessageText(chatViewHolder.msgEditText, chat.question)
        updateSendButton(false)
    }

    /** Goes on with the chat whose consent is settled, from its stored question. */
    private fun resetChatSession(chat: SalesIQChat) {
        // The stored question is used and nothing new is inserted.
        startConversationFlow(chat, null, false)
    }

    /** The insets of the system bars and the keyboard: the screen's content keeps clear of them. */
    private fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // The padding covers whichever is taller: with a 48 px navigation bar and an 800 px
        // keyboard it is 800.
        val bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()).bottom
        keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        chatViewHolder.getParentLayout().setPadding(0, 0, 0, bottom)
        return insets
    }

    /**
     * The department asked for has no operator online: the chat [chatId] waits for one for the app's waiting time,
     * counted down on screen.
     */
    private fun notifyTemporaryChatId(chatId: String?) {
        // The waiting time starts now, is saved with the chat, and counts down.
        temporaryChatId = chatId
        chat?.let {
            it.waitingTimerStartTime = TimeUtil.currentTimeMillis()
            CursorUtility.syncConversation(it)
            startCountdown(it.waitingTimerStartTime, LiveChatUtil.getChatWaitingTime().toLong())
        }
    }

    /** Several departments could take the chat: the visitor picks one (or the one there is is taken). */
    private fun applyTrigger(isTriggeredChat: Boolean) {
        // A triggered chat that has a department starts at once; otherwise the department is
        // chosen from the chat's question.
        val chat = chat ?: return
        if (isTriggeredChat && chat.deptid != null) {
            startNewConversation(chat)
        } else {
            prepareChat(chat, chat.question, null)
        }
    }

    /**
     * Sends the answer [text] once it passed the card's validation (a form answer goes as the form's message) and
     * tells [callback]; an invalid answer shows [validationMessage] and sends nothing.
     */
    private fun validateAndSendMessage(
        callback: (Boolean) -> Unit,
        isValid: Boolean,
        isFormMessage: Boolean,
        text: String?,
        validationMessage: String?
    ) {
        // An empty answer counts as invalid: with no validation message nothing is shown, and the
        // callback gets false.
        if (isValid && !text.isNullOrEmpty()) {
            if (isFormMessage) sendTextMessage(text, true, null) else sendTextMessage(text)
            callback(true)
        } else {
            validationMessage?.let { MobilistenUtil.showToast(it) }
            callback(false)
        }
    }

    /** Reads the chat on screen again from storage, where other parts of the SDK may have changed it. */
    private fun loadChatState() {
        (LiveChatUtil.getChat(chat?.chid ?: chatId) ?: LiveChatUtil.getChatFromConvID(chat?.convID ?: conversationId))?.let {
            // The chat is looked up by chid (or chatId), else by convID (or conversationId); when
            // neither is stored, the current chat stays.
            chat = it
        }
    }

    /** The visitor sees the chat now: none of its messages count as unread any more. */
    private fun refreshLocalState() {
        chat?.let {
            // Saves only when something was unread.
            if (it.unreadCount != 0) {
                it.unreadCount = 0
                CursorUtility.syncConversation(it)
            }
        }
    }

    /** Sends [text] as the visitor's message [messageId] of [targetChat] (an edit of it when [isEdit]) through the chat's connection. */
    private fun sendChatText(targetChat: SalesIQChat?, text: String?, messageId: String, isEdit: Boolean = false) {
        // Without a chat nothing is sent; the chid falls back to the convID.
        val target = targetChat ?: return
        val chid = target.chid ?: target.convID ?: return
        if (isEdit) {
            // An edit goes as an extra on the existing message without a callback.
            UpdateMessageExtrasUseCase(text, target.visitorid, messageId, chid, null).execute()
        } else {
            chatViewModel.sendMessage(target.convID, chid, target.visitorid.orEmpty(), text, Message.Type.Text, messageId)
        }
    }

    /**
     * Sends [text] in the chat once the visitor's consent to chat is settled (asked first when it is still
     * needed); [isFormMessage] sends it as the answer to the form in progress.
     */
    private fun sendWithConsent(text: String, isFormMessage: Boolean = false) {
        // With consent required the text waits for the dialog; without it the input is emptied and
        // the text sent at once.
        val send = {
            // What was typed goes out: it is no longer the chat's draft (which the input would show again).
            chat?.setDraft("")
            if (isFormMessage) sendTextMessage(text, true, null) else sendReplyMessage(text)
        }
        if (LiveChatUtil.requireChatGDPRConsent()) {
            showChatConsentDialog(text) { _, _ ->
                saveGdprConsent()
                send()
            }
        } else {
            chatViewHolder.msgEditText.setText("")
            send()
        }
    }

    /** The visitor chose not to send their text masked: nothing is sent and the text stays for editing. */
    private fun onSendUnmaskedMessage(text: String, dialog: DialogInterface) {
        // The dialog closes and the text goes back into the input.
        dialog.dismiss()
        setMessageText(chatViewHolder.msgEditText, text)
    }

    /** An ended chat takes no input: what was typed, edited or replied to is dropped and the input is hidden. */
    private fun resetInputViews(fragment: ChatFragment) {
        // Also hides the text and audio inputs.
        fragment.chatViewModel.resetMessageActionState()
        fragment.setMessageText(fragment.chatViewHolder.msgEditText, "")
        fragment.chatViewHolder.textFileInputLayout.visibility = View.GONE
        fragment.chatViewHolder.audioInput.visibility = View.GONE
    }

    /** The chat got as far as an operator or a message. */
    private fun isConversationStarted(): Boolean = !chat?.attenderid.isNullOrEmpty() || hasMessages()

    /** The visitor chose to reopen the ended chat: the input comes back, and what they send reopens it. */
    private fun resetChatView() {
        // The input comes back, enabled and focused, with the keyboard open.
        chatViewHolder.reopenGroup.visibility = View.GONE
        chatViewHolder.bottomLayout.visibility = View.VISIBLE
        chatViewHolder.textFileInputLayout.visibility = View.VISIBLE
        chatViewHolder.textFileInputLayout.alpha = 1f
        chatViewHolder.msgEditText.isEnabled = true
        chatViewHolder.msgEditText.requestFocus()
        LiveChatUtil.showKeyboard(chatViewHolder.msgEditText)
    }

    /** While a bot waits for an answer of its own kind, the attachment options are taken away. */
    private fun clearInputActions() {
        // The attach and action areas are hidden.
        chatViewHolder.attachLayout.visibility = View.GONE
        chatViewHolder.actionLayout.visibility = View.GONE
    }

    /** The chat to show is known: its list is set up, follows the view model, and the screen shows the chat's state. */
    private suspend fun onChatViewInitialized() {
        // The list must exist before the collectors and initializeChatView use it.
        initializeRecyclerView(conversationId, chatId ?: chat?.chid)
        collectDataFromViewModel()
        initializeChatView()
        // The bar's subtitle and menu follow the chat now loaded.
        updateSubtitle()
        activity?.invalidateOptionsMenu()
    }

    /**
     * When the screen was opened to mail the chat's transcript (the "email_transcript" argument), the transcript of
     * the chat goes to the visitor's known email.
     */
    private fun sendChatEmail(conversationId: String?, chatId: String?) {
        // Only when the "email_transcript" argument is true and an email is known; the chat is
        // found by id, else by conversation id.
        if (arguments?.getBoolean("email_transcript", false) != true) return
        val email = ZohoLiveChat.VisitorInfo.getEmail() ?: return
        val target = LiveChatUtil.getChat(chatId) ?: LiveChatUtil.getChatFromConvID(conversationId) ?: return
        SendEmailThread(target.chid, target.visitorid, listOf(email), ChatCallback(this)).start()
    }

    /** Notes that the visitor is typing, and when they last typed. */
    private fun sendTypingIndicator() {
        // Stored as now, in milliseconds.
        isTyping = true
        lastTimestamp = TimeUtil.currentTimeMillis()
    }

    /** The attach button opens the attachment options; the send button sends what was typed (or the edit made). */
    override fun onClick(v: View) {
        // Sending trims the text first; an empty result sends nothing. An edit in progress updates
        // the message and ends the edit; otherwise the input is emptied and the text sent.
        if (v === chatViewHolder.attachLayout) {
            showAttachmentOptions()
        } else if (v === chatViewHolder.sendLayout) {
            val text = chatViewHolder.msgEditText.text?.toString()?.trim().orEmpty()
            if (text.isNotEmpty()) {
                val editedMessage = chatViewModel.currentEditMessage.value
                if (editedMessage != null) {
                    updateEditedMessage(editedMessage.copy(content = text))
                    chatViewModel.currentEditMessage.value = null
                } else {
                    chatViewHolder.msgEditText.setText("")
                    sendTextMessage(text)
                }
            }
        }
    }

    /** Offers what can be attached: a file, a picture taken now, or a screenshot of the app. */
    private fun showAttachmentOptions() {
        // Three options: a file, the camera and a screenshot; the choice is handled by its icon.
        val context = context ?: return
        val options = listOf(
            DialogOptionsAdapter.Option(R.drawable.ic_salesiq_file_filled, getString(R.string.livechat_messages_option_sharefile)),
            DialogOptionsAdapter.Option(R.drawable.salesiq_vector_camera, getString(R.string.livechat_permission_camera)),
            DialogOptionsAdapter.Option(R.drawable.salesiq_vector_screenshot, getString(R.string.livechat_messages_sharescreenshot)),
        )
        val adapter = DialogOptionsAdapter(context, options)
        attachmentOptionsDialog = MobilistenAlertDialog.createBuilder(context)
            .setAdapter(adapter) { _, which -> onAttachmentOptionSelected(adapter, which) }
            .create()
        attachmentOptionsDialog?.show()
    }

    /** Takes [chatId] as the id of the chat that the screen shows. */
    internal fun updateDepartmentId(chatId: String?) {
        departmentId = chatId
    }

    /** Empties the input and leaves any edit or reply that was in progress. */
    internal fun resetChatInput() {
        // Also hides the edit or reply bar.
        setMessageText(chatViewHolder.msgEditText, "")
        chatViewModel.resetMessageActionState()
        chatViewHolder.editReplyLayout.visibility = View.GONE
    }

    /** Closes the dialogs and the message actions sheet that the screen has open. */
    internal fun dismissDialogs() {
        // Each dialog is dismissed and forgotten; the sheet is dismissed allowing state loss, so
        // this may run after the state is saved.
        dialog?.dismiss()
        dialog = null
        attachmentOptionsDialog?.dismiss()
        attachmentOptionsDialog = null
        if (messageActionsBottomSheetView.isAdded) {
            messageActionsBottomSheetView.dismissAllowingStateLoss()
        }
    }

    /** Forgets that the visitor or the operator was typing. */
    internal fun clearTypingState() {
        // The bar's subtitle is cleared as well.
        isTyping = false
        toolbar?.subtitle = null
    }

    /** Tells the app's chat listeners that the chat on screen has ended. */
    internal fun onChatEnded() {
        // CHAT_CLOSED goes to the app's chat listeners with the chat on screen.
        ApplicationManager.onEndChat()
        LiveChatUtil.triggerChatListener("CHAT_CLOSED", chat)
    }

    /** Shows the chat's state again: title, subtitle, queue banner, input and buttons. */
    internal fun refreshViews() {
        // Title first, since updateSubtitle may set the title again.
        updateTitle()
        updateSubtitle()
        updateQueueLayout()
        handleBottomView()
        updateSendButton(false)
        updateAttachmentButton()
    }

    /** Shows the "connected to" banner for [attenderName], or hides it when [show] is false. */
    internal fun showConnectedToBanner(show: Boolean, attenderName: String?) {
        handleConnectedToBannerVisibility(show, attenderName)
    }

    /** The chat of the broadcast's acknowledgement key was triggered: it is loaded on screen. */
    internal suspend fun acknowledgeMessage(acknowledgementKey: String?) {
        loadTriggeredChat(acknowledgementKey)
    }

    /** A conversation removed elsewhere (another device, the server) is no longer shown: the visitor is told. */
    internal suspend fun validateConversationForDeletion() {
        // The chat is looked up on the IO dispatcher by chid, else by convID; when neither is
        // stored, the visitor is told it was deleted.
        val current = chat ?: return
        val stored = withContext(Dispatchers.IO) {
            LiveChatUtil.getChat(current.chid) ?: LiveChatUtil.getChatFromConvID(current.convID)
        }
        if (stored == null) {
            showConversationDeletedDialog(SalesIQConstants.Error.Codes.INVALID_CONVERSATION_ID.code, this)
        }
    }

    /** Sends the screenshot taken for this chat, if one waits, as an image. */
    internal fun checkAndShareScreenshot() {
        // A screenshot taken for another chat is left alone.
        if (MessagesUtil.screenshotChatId != null && MessagesUtil.screenshotChatId != chat?.chid) return
        // The pending screenshot is taken, and the screenshot state cleared even when there is
        // none.
        val bitmap = ApplicationManager.handlePendingScreenshot()
        ScreenshotPromptState.isScreenshotInProgress = false
        MessagesUtil.setScreenshotChatId(null)
        bitmap ?: return
        // The bitmap is written as PNG into the cache on the IO dispatcher, then shared on the
        // main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val bytes = java.io.ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
            val time = TimeUtil.currentTimeMillis()
            val fileName = ImageUtils.getFileName("Screenshot.png", time)
            val file = ImageUtils.writeFileToCacheDirectory(java.io.ByteArrayInputStream(bytes.toByteArray()), fileName)
            if (file != null) {
                withContext(Dispatchers.Main) {
                    shareFile(null, file, "image/png", file.length(), fileName, time)
                }
            }
        }
    }

    /** Scrolls the list to [position] at once (0 is the newest message). */
    internal fun scrollToPositionInternal(position: Int) {
        // Puts the row at position flush with the list's edge.
        layoutManager?.scrollToPositionWithOffset(position, 0)
    }

    /** Scrolls to the newest message. */
    internal fun scrollToLatest() {
        // Position 0 is the bottom row of the reversed list.
        layoutManager?.scrollToPosition(0)
    }

    /** Shows the list again from the newest message, as after a row above it changed its height. */
    internal fun refreshMessages() {
        // All rows are redrawn; a list at its bottom row stays there.
        messagesAdapter?.notifyDataSetChanged()
        if (getFirstVisiblePosition() <= 0) {
            scrollToLatest()
        }
    }

    /** The hand-off to an operator failed: the visitor is told and can try the hand-off again. */
    internal fun reportHandOffError(errorCode: Int) {
        // The hand-off offer comes back so the visitor can try again.
        showErrorForChat(chat?.chid, errorCode)
        chatViewHolder.transferOperatorLayout.visibility = View.VISIBLE
    }

    /** A visitor's text message in [chat], made now, of [type]. */
    internal fun buildMessage(chat: SalesIQChat?, text: String?, messageId: Long = TimeUtil.currentTimeMillis(), type: Message.Type = Message.Type.Text): Message? =
        MessagesUtil.createMessage(chat, text, messageId, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), null as Message.RespondedMessage?, type)

    /**
     * Static helpers for Java callers and the listeners of dialogs; most only forward to the
     * fragment passed in.
     */
    companion object {
        /** A visitor's text message of [fragment]'s chat; null without a chat. */
        @JvmStatic
        internal fun buildMessage(fragment: ChatFragment, chat: SalesIQChat?, text: String?): Message? =
            fragment.buildMessage(chat, text)

        /** Sends [text] as a text message; the message was shown already under [localId] when [dataUpdateNeeded] is false. */
        @JvmStatic
        internal fun sendMessageFromWrapper(fragment: ChatFragment, text: String, dataUpdateNeeded: Boolean, localId: Long?) =
            fragment.sendTextMessage(text, dataUpdateNeeded, localId)

        // Sends text as the visitor's question.
        @JvmStatic
        internal fun sendMessage(fragment: ChatFragment, text: String) = fragment.sendMessage(text)

        /** Shows the image of the message that the edit or reply bar shows, once the bar has opened. */
        @JvmStatic
        internal fun handleMessageAction(message: Message?, chatViewHolder: ChatViewHolder) =
            loadMessageImage(message, chatViewHolder)

        /** Posts [message] in the chat as the visitor's, with [resId] as the resource its text comes from. */
        @JvmStatic
        internal fun showMessageResource(fragment: ChatFragment, message: String, resId: Int) =
            fragment.sendMessage(message, resId)

        // Sends message as the visitor's question with resId as its text resource, like
        // showMessageResource.
        @JvmStatic
        internal fun showMessageFromResource(fragment: ChatFragment, message: String, resId: Int) =
            fragment.sendMessage(message, resId)

        // Also sends message as the visitor's question with resId as its text resource.
        @JvmStatic
        internal fun showErrorMessage(fragment: ChatFragment, message: String, resId: Int) =
            fragment.sendMessage(message, resId)

        /** Sends the picture [file] taken for the chat, named [fileName] and taken at [timeStamp]. */
        @JvmStatic
        internal fun sendAttachment(fragment: ChatFragment, file: java.io.File?, mimeType: String?, fileSize: Long, fileName: String?, timeStamp: Long?) =
            fragment.shareFile(null, file, mimeType, fileSize, fileName, timeStamp)

        // Set in onCreateView from the "unreadCount" argument; being in the companion, it is
        // shared by all instances of the fragment.
        private var defaultLimit: Int? = null

        // Extensions are expected without a dot; unknown ones are skipped: ["pdf", "xyz"] gives
        // ["application/pdf"].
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

        // Consent was given for a typed message: the overlay hides, the consent is stored and the
        // text sent.
        private fun onEnteredMessageConfirmed(fragment: ChatFragment, enteredMessage: String, di: DialogInterface, i: Int) {
            ViewBackgroundUtil.hide(fragment.overlayView)
            fragment.saveGdprConsent()
            fragment.sendTextMessage(enteredMessage)
        }

        // The explanation dialog closed: it is handed on as onActivityResult with request code 302
        // and result 0.
        private fun onCameraPermissionDismissed(fragment: ChatFragment, di: DialogInterface) {
            fragment.onActivityResult(302, 0, null)
        }

        // Gaining focus shows the newest message, once the list exists.
        private fun onEditTextFocusChanged(fragment: ChatFragment, view: View, hasFocus: Boolean) {
            if (hasFocus && fragment.layoutManager != null) {
                fragment.scrollToLatest()
            }
        }

        // A tap on the input shows the newest message, once the list exists.
        private fun onMessageBoxClicked(fragment: ChatFragment, v: View) {
            if (fragment.layoutManager != null) {
                fragment.scrollToLatest()
            }
        }

        // Takes the department picked from the list. It is set on the chat; the chat is saved when
        // no consent is pending or in status 6 (moved to 5). The question is then sent with the
        // department's availability and the dialog closes.
        private fun onDepartmentSelected(deptListView: ListView, fragment: ChatFragment, isChatConsentRequired: Boolean, respondedMessage: Message.RespondedMessage?, dialog: AlertDialog?, parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            val department = deptListView.getItemAtPosition(position) as Department
            fragment.chat?.setDeptid(department.id)
            fragment.chat?.setDepartmentName(department.name)
            if (!isChatConsentRequired || fragment.chat?.status == 6) {
                if (fragment.chat?.status == 6) {
                    fragment.chat?.status = 5
                }
                CursorUtility.syncConversation(fragment.chat)
            }
            fragment.sendQuestion(fragment.chat, fragment.chat?.question.orEmpty(), LiveChatUtil.getChatConsentConfig(), department.isAvailable, respondedMessage)
            dialog?.dismiss()
        }

        // The picker was cancelled: the question goes back into the input when no overlay shows. A
        // chat in status 5 or 6 loses its question; any other chat row is deleted and forgotten.
        private fun onDepartmentDialogCancelled(fragment: ChatFragment, dialog: DialogInterface) {
            if (fragment.overlayView == null) {
                fragment.setMessageText(fragment.chatViewHolder.msgEditText, fragment.chat?.question)
            }
            if (fragment.chat?.status == 6 || fragment.chat?.status == 5) {
                fragment.chat?.setQuestion("")
            } else {
                fragment.updateSendButton(false)
                fragment.activity?.contentResolver?.let {
                    CursorUtility.delete(it, ZohoLDContract.ChatColumns.CONTENT_URI, "CHATID=?", arrayOf(fragment.chat?.chid))
                }
                fragment.chat = null
            }
        }

        // Gives the adapter the list's measured width and redraws every row.
        private fun updateAdapterWidth(fragment: ChatFragment) {
            MessagesAdapter.setRecyclerViewWidth(fragment.chatViewHolder.messagesRecycler.measuredWidth)
            fragment.messagesAdapter?.notifyDataSetChanged()
        }

        // Closes the dialog and reopens the card's file picker.
        private fun onResendDialogPositive(fragment: ChatFragment, message: Message, di: DialogInterface, which: Int) {
            di.dismiss()
            fragment.onAttachmentRequest(message)
        }

        // Closes the dialog and reopens the card's file picker.
        private fun onResendDialogNegative(fragment: ChatFragment, message: Message, di: DialogInterface, which: Int) {
            di.dismiss()
            fragment.onAttachmentRequest(message)
        }

        // Closes the dialog, when there is one, and reopens the card's file picker.
        private fun onResendDialogClick(fragment: ChatFragment, message: Message, di: DialogInterface?, which: Int) {
            di?.dismiss()
            fragment.onAttachmentRequest(message)
        }

        // Checks the typed address and asks to confirm it. find() looks for an email address
        // anywhere in the trimmed text. A non-matching text shows a toast and no confirmation.
        private fun confirmEmailAndSend(
                input: EditText,
                fragment: ChatFragment,
                di: DialogInterface,
                which: Int
        ) {
            LiveChatUtil.hideKeyboard(input)
            val emailId = input.text.toString()
            if (emailId.trim().isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailId.trim()).find())
                MobilistenAlertDialog.show(
                        fragment.context,
                        null,
                        fragment.getString(R.string.livechat_gdpr_emailconfirm, emailId),
                        fragment.getString(R.string.livechat_gdpr_emailconfirm_send),
                        { dialog, button -> updateVisitorEmail(emailId, fragment, dialog, button) },
                        { dialog, button -> onChangeEmailClicked(fragment, dialog, button) },
                        fragment.getString(R.string.livechat_gdpr_emailconfirm_change)
                )
            else Toast.makeText(
                    fragment.context,
                    R.string.livechat_messages_email_wrong,
                    Toast.LENGTH_SHORT
            ).show()
        }

        // Sends the transcript of the fragment's chat to the one address.
        private fun updateVisitorEmail(emailId: String, fragment: ChatFragment, di: DialogInterface, which: Int) {
            val list = ArrayList<String>()
            list.add(emailId)
            SendEmailThread(fragment.chat?.chid, fragment.chat?.visitorid, list, ChatCallback(fragment)).start()
        }

        // Opens the email dialog again.
        private fun onChangeEmailClicked(fragment: ChatFragment, di: DialogInterface, which: Int) {
            fragment.onEmailTranscriptClick()
        }

        // Tells the visitor that the conversation was deleted. Only an invalid conversation id
        // shows anything; the chat then goes to status 4 in memory, and both the button and
        // closing the dialog finish the activity.
        private fun showConversationDeletedDialog(errorCode: Int, fragment: ChatFragment) {
            val msg: String
            val btnMsg: String
            if (errorCode == SalesIQConstants.Error.Codes.INVALID_CONVERSATION_ID.code) {
                msg = fragment.getString(R.string.mobilisten_conversation_deleted)
                btnMsg = fragment.getString(R.string.mobilisten_common_okay)
                fragment.chat?.status = 4
            } else {
                msg = ""
                btnMsg = ""
            }
            if (msg.isNotEmpty() && btnMsg.isNotEmpty()) {
                if (isNotNull(fragment.view)) {
                    LiveChatUtil.hideKeyboard(fragment.view)
                }
                fragment.showAlertDialog(msg, btnMsg,
                    { di, which -> finishActivityOnClick(fragment, di, which) },
                    { di -> finishActivityOnDismiss(fragment, di) })
            }
        }

        private fun onEmailDialogShow(
            dialog: AlertDialog,
            fragment: ChatFragment,
            linearLayout: LinearLayout,
            input: EditText,
            di: DialogInterface
        ) {
            dialog.getButton(-1).setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.colorAccent))
            // Focus and keyboard come 80 ms after the dialog shows.
            linearLayout.postDelayed({ focusAndShowKeyboard(input) }, 80L)
        }

        // Finishes the host activity.
        private fun finishActivityOnClick(fragment: ChatFragment, di: DialogInterface, which: Int) {
            fragment.activity?.finish()
        }

        // The click makes the field take the focus as a tap would before the keyboard opens.
        private fun focusAndShowKeyboard(input: EditText) {
            input.requestFocus()
            input.performClick()
            LiveChatUtil.showKeyboard(input)
        }

        // Closing the dialog in any way also finishes the host activity.
        private fun finishActivityOnDismiss(fragment: ChatFragment, di: DialogInterface) {
            fragment.activity?.finish()
        }

        // Loads the preview image of the edit or reply bar from the first source found: the local
        // file when it is not empty, the display card's image, the card data's value image.
        // Without one, the blur image is decoded from Base64, or the preview hides.
        private fun loadMessageImage(message: Message?, chatViewHolder: ChatViewHolder) {
            var previewInfo : Any? = null
            val localFilePath = message?.extras?.localFilePath
            if(localFilePath != null){
                val localFile = File(localFilePath)
                if(localFile.length() > 0){
                    previewInfo = localFile
                }
            }
            if(previewInfo == null){
                previewInfo = message?.meta?.displayCard?.image
            }
            if(previewInfo == null){
                previewInfo = (message?.meta?.cardData?.get("value") as? Map<*, *>)?.get("image")
            }
            if(previewInfo != null) {
                ImageLoader.loadImage(chatViewHolder.getEditOrReplyPreviewImage(),previewInfo,null,false,false,
                    object : RequestListener<Drawable> {
                        // A failed load hides the preview; true means the listener handled the
                        // failure.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            ViewBackgroundUtil.hide(chatViewHolder.getEditOrReplyPreviewImage())
                            return true
                        }

                        // A successful load shows the preview; false lets the image be set as
                        // usual.
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            ViewBackgroundUtil.show(chatViewHolder.getEditOrReplyPreviewImage())
                            return false
                        }
                    },null,null)
            }else {
                if (isNotNullOrEmpty(message?.attachment?.blurImage)) {
                    val bytes : ByteArray = message?.attachment?.blurImage.let { Base64.decode(it, Base64.DEFAULT) }
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let {
                        WeakReference(it)
                    }
                    chatViewHolder.getEditOrReplyPreviewImage().setImageBitmap(bmp.get())
                    ViewBackgroundUtil.show(chatViewHolder.getEditOrReplyPreviewImage())
                } else ViewBackgroundUtil.hide(chatViewHolder.getEditOrReplyPreviewImage())
            }
        }

        // Granted: the photo is taken. Denied with a rationale due: a toast. Otherwise the
        // permission dialog with request code 305.
        private fun onCameraPermissionResult(fragment: ChatFragment, granted: Boolean){
            if (granted)
                fragment.takePicture()
            else if (fragment.shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA))
                MobilistenUtil.showToast(R.string.mobilisten_permission_camera_denied, Toast.LENGTH_SHORT)
            else PermissionUtil.showPermissionDialog(
                fragment.activity,
                305,
                fragment.resources.getString(R.string.livechat_permission_camera)
            )
        }

        // Consent was accepted for a card answer: with a card reference it goes as a reply,
        // otherwise as a question, and the queue banner is refreshed.
        @JvmStatic
        private fun onRetryClicked(fragment: ChatFragment, message: Message.RespondedMessage?, messageText: String, di: DialogInterface, i: Int) {
            fragment.saveGdprConsent()
            if (message != null) {
                fragment.sendReplyMessage(messageText, message)
            } else {
                fragment.sendMessage(messageText)
            }
            fragment.updateQueueLayout()
        }

        // Requests a transfer of the current chat to an operator and hides the hand-off banner
        @JvmStatic
        private fun onHandOffClicked(fragment: ChatFragment, v: View) {
            // Only while connected: the transfer request goes with the chat's ids and the offer
            // hides; offline a tap does nothing.
            if (LiveChatAdapter.getConnectionStatus() == LiveChatAdapter.Status.CONNECTED) {
                ChatTransfer(fragment.chat?.visitorid, fragment.chat?.deptid, fragment.chat?.chid, HandOffChatTransferCallback(fragment)).execute()
                fragment.chatViewHolder.transferOperatorLayout.visibility = View.GONE
            }
        }

        // The microphone explanation closed: it is handed on as onActivityResult with request code
        // 305 and a cancelled result.
        @JvmStatic
        private fun onDialogDismissed(fragment: ChatFragment, di: DialogInterface) {
            fragment.onActivityResult(305, Activity.RESULT_CANCELED, null)
        }

        // Keeps the list at its bottom row when it was there before the banner appeared.
        private fun resumeIfVisible(
            isVisible: Boolean,
            fragment: ChatFragment,
        ) {
            if (isVisible) {
                fragment.scrollToTopAndRefresh()
            }
        }

        /**
         * Handles the result of the camera capture started by [takePicture].
         */
        private val onTakePictureResult: (ChatFragment, ActivityResult) -> Unit = { fragment, result ->
            fragment.lifecycleScope.launch {
                // Runs in the fragment's lifecycle scope, so it stops when the fragment's
                // lifecycle is destroyed.
                TakePictureResultTask(result, fragment).run()
            }
        }

        // Argument with the question to send when the screen opens.
        private const val QUESTION_KEY = "question"

        // Argument asking to reopen an ended chat with the question.
        private const val SHOULD_REOPEN_CHAT_KEY = "should_reopen_chat"

        // Argument asking to join a proactive chat in status 7.
        private const val JOIN_PROACTIVE_CHAT_KEY: String = "join_proactive_chat"

        // Only RESULT_OK is handled; the file is processed on the IO dispatcher within the
        // fragment's lifecycle scope.
        private fun onFilePickerResult2(fragment: ChatFragment, activityResult: ActivityResult) {
            if (activityResult.resultCode == Activity.RESULT_OK) {
                fragment.lifecycleScope.launch(Dispatchers.IO) {
                    fragment.handleFilePickerResult(activityResult)
                }
            }
        }

    }
}
