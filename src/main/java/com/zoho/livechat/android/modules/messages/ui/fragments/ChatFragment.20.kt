package com.zoho.livechat.android.modules.messages.ui.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.LogUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.livechat.android.utils.ThemeUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import tasks.SendMessageTask
import listeners.AttachmentActions
import listeners.ChatMessageListener
import listeners.ChatStateListener
import listeners.ChatSuggestionListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import common.AppPrefs
import common.TimeUtil
import launchers.ResultLauncher
import extensions.FileUtils
import extensions.GsonUtil
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatViewHolder
import java.io.File
import java.util.Hashtable
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat screen that reacts to the input field, the hold-to-record button, attachments, and results
 * of sending messages.
 */
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    AttachmentActions, ChatMessageListener, View.OnTouchListener, InputCardListener, ChatSuggestionListener, GetMessageUseCase, ChatStateListener{

    private var departmentId: String? = null

    private var departmentName: String? = null

    private var conversationId: String? = null

    private var recordButtonEnabled: Boolean? = null

    private var isTyping = false
    private lateinit var documentLauncher: ResultLauncher<String>
    private var audioRecorder: WavAudioRecorder? = null
    private var mediaUri: Uri? = null
    private var pendingText: String = ""
    private var isLoadingMore: Boolean = false
    private var firstVisibleOffset: Int = 0
    private var pendingCount: Int = 0
    lateinit var chatViewModel: ChatViewModel
    private var voiceNoteTimestamp: Long? = null
    private var isScrolledToEnd = false
    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var messagesAdapter: MessagesAdapter? = null
    private var chat: SalesIQChat? = null
    private var actionBar: ActionBar? = null
    private var refreshHandler: Handler? = null
    class MessageOffset(val message: Message,val offset: Int)
    private var chatInputHolder: AttachmentViewHolder? = null
    private var lastTimestamp = 0L
    private var messageCount: Int = 0
    private var handler: Handler? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any failure while building the chat view closes the screen instead of leaving it half
        // set up.
        try {
            initChatView()
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
            onBackPressed()
        }
    }
    private inner class MainHandler : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()

        }
    }
    override fun sendFormMessage() {
        if (AppPrefs.isNetworkAvailable()) {
            if (FileUtils.isValid(chatViewHolder.getMessageInput())) {
                LiveChatUtil.hideKeyboard(chatViewHolder.getMessageInput())
            }
            chat?.draft = ""
            chat?.lastmsgtime =  TimeUtil.currentTimeMillis()
            CursorUtility.syncConversation(chat)
            chatViewHolder.getMessageInput().setText("")
            // The "-" placeholder is stamped one millisecond ahead of the current clock. The form
            // message then sorts after the time just written to lastmsgtime.
            val optionMessage = createMessage(chat, "-", TimeUtil.currentTimeMillis() + 1, status = Message.Status.Sent)
            // The meta flag form_msg marks this placeholder as a form message rather than typed
            // text.
            val message = optionMessage?.copy(meta = GsonUtil.fromJson(getGson(),
                JsonObject().also { it.addProperty("form_msg", true) }, Message.Meta::class.java))
            if (FileUtils.isValid(message)) {
                // The second argument is true only when the list is at position 0.
                chatViewModel.addMessageAsync(message!!, getFirstVisiblePosition() == 0)
                val task = SendMessageTask(chat, LiveChatUtil.getAVUID(), "-", message.id)
                // These parameters send the message as a "skip" with value "-", matching the
                // placeholder text.
                val parmap = Hashtable<String, String>().also {
                    it["type"] = "skip"
                    it["value"] = "-"
                }
                task.setParams(parmap)
                task.setListener(this)
                task.start()
            }
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }
    override fun onRequestLog() {
        lifecycleScope.launch (Dispatchers.IO){
            try {
                // Logs are read only for a valid chat whose status is 2. The dialog is then shown
                // on the main thread.
                if(FileUtils.isValid(chat) && chat?.status == 2){
                    val predictions = LogUtil.getLogs()
                    withContext(Dispatchers.Main.immediate) {
                        this@ChatFragment.showRequestLogDialog(predictions)
                    }

                }
            } catch (e: Throwable) {
                LiveChatUtil.log(e)
            }
        }
    }
    override fun scrollToReplyMessage(message: Message) {
        if (message.replyTo?.uniqueID != null) {
            // Example: height 1800 minus padding 100 gives 1700. With the replying message's
            // bottom at 1200, the offset is 500. The bottom is 0 when that row is not laid out.
            val recyclerHeight: Int = chatViewHolder.getMessagesRecycler().height - chatViewHolder.getMessagesRecycler().paddingBottom
            val itemPosition : Int = FileUtils.toIntOrZero(layoutManager?.findViewByPosition(chatViewModel.getMessagePositionUID(message.uniqueID))?.bottom)
            val offset = recyclerHeight - itemPosition
            // The offset is stored so the list can return to the replying message after jumping to
            // the original.
            getMessageScrollDataHelper().addScrollData(MessageOffset(message, offset))
            scrollToMessage(message.replyTo)
            return
        }
        // Without a reply target UID, nothing scrolls and only a log entry is written.
        LiveChatUtil.log("Replied message UID must be non-null") }
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The record gesture applies only while the text input is blank. Otherwise false lets the
        // touch reach normal handling.
        if (isInputBlank()) {
            return when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (FileUtils.isValid(activity)) {
                        // Without microphone permission, the gesture is consumed but no recording
                        // starts.
                        if (ContextCompat.checkSelfPermission(
                                requireActivity(),
                                Manifest.permission.RECORD_AUDIO
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            if (PermissionUtil.shouldShowRationale(Manifest.permission.RECORD_AUDIO)) {
                                // Request code 305 identifies the microphone rationale dialog.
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
                                documentLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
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
                    chatViewHolder.getTextFileInputLayout().visibility = View.INVISIBLE
                    // The starting X is stored so later moves measure how far the finger has slid.
                    firstVisibleOffset = event.rawX.toInt()
                    // The cancel distance is a quarter of the screen width. For example, 1080 px
                    // gives 270 px.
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
                    // The offset is positive when the finger is left of where it went down.
                    val offset = (firstVisibleOffset - event.rawX).toInt()
                    val isRtl = MobilistenUtil.isRtl()

                    if ((isRtl && offset < 0) || (!isRtl)) {
                        if (offset > 0) {
                            chatViewHolder.getSlideCancelView().x = (-1) * offset.toFloat()
                            // The slide-to-cancel hint fades as the finger nears the threshold.
                            // With 270 px as the threshold, a 135 px slide gives alpha 0.5, and
                            // 270 px or more gives 0 or less.
                            val dist = (pendingCount - abs(offset)).toFloat() / pendingCount
                            // A chat with status 4 goes straight to the stop branch, whatever the
                            // distance.
                            if (dist > 0 && (!FileUtils.isValid(
                                    chat
                                ) || chat?.status != 4)
                            ) {
                                chatViewHolder.getSlideCancelView().alpha = dist
                            } else if (isLoadingMore) {
                                // Slid past the threshold while recording: stop and hand an ACTION_UP to the send layout
                                try {
                                    if (FileUtils.isValid(activity)) {
                                        val v =
                                            activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                        // A 150 ms vibration at amplitude 10 marks the cancel.
                                        v.vibrate(
                                            VibrationEffect.createOneShot(
                                                150,
                                                10
                                            )
                                        )
                                    }
                                } catch (e: Exception) {
                                    LiveChatUtil.log(e)
                                }
                                stopVoiceRecording()
                                resetRecordingTimer()
                                // The synthetic ACTION_UP at (0,0) lets the send layout run its
                                // own release handling.
                                val e = MotionEvent.obtain(
                                    SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis() + 100,
                                    MotionEvent.ACTION_UP,
                                    0f,
                                    0f,
                                    0
                                )
                                chatViewHolder.getSendLayout().dispatchTouchEvent(e)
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
                    // This is captured before stopVoiceRecording runs, so the checks below use the
                    // state the gesture ended in.
                    val willResend: Boolean = isLoadingMore
                    stopVoiceRecording()
                    // Only a recording for which getTypingInterval() reports at least 1 is sent.
                    // Anything else falls through to the reset.
                    if (willResend && getTypingInterval() >= 1) {
                        if (!FileUtils.isValid(chat) || chat?.status != 4) {
                            val file: File?
                            if (FileUtils.isValid(mediaUri?.path)) {
                                file = mediaUri?.path?.let { File(it) }
                                // The media scan registers the recording. Its callback passes the
                                // path and URI to onUriSelected.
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
                            // The audio name keeps the text before the first underscore and adds
                            // ".mp3". For example, "voice_123.wav" becomes "voice.mp3". A name
                            // with no underscore is kept whole.
                            val index = fileName.indexOf("_")
                            val finalIndex = if (index < 0) fileName.length else index
                            val audioName = fileName.substring(0, finalIndex) + ".mp3"
                            try {
                                // The target is fileName inside the recording's directory. It is
                                // null when there is no recording file.
                                val finalFile =
                                    if (file != null) File(file.parentFile?.absolutePath + "/" + fileName) else null
                                finalFile?.createNewFile()
                                // The rename happens only if the recorded file still exists on
                                // disk.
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
                            // For a chat with status 4, the recording is discarded and nothing is
                            // sent.
                            resetRecordingViews()
                            resetRecordingTimer()
                            return true
                        }
                    }
                    // Views and timer are reset after every release, whether or not a file was
                    // sent.
                    resetRecordingTimer()
                    resetRecordingViews()
                    true
                }
                else -> {
                    // Other actions during a blank-input gesture are consumed so the button keeps
                    // the touch stream.
                    true
                }
            }
        }
        return false
    }

    companion object
}
