package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.uts.ui.helpers.UtsHelper
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.DepartmentUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.android.tracking.UTSUtil
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatCountdownTimer
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder
import requests.ChatTimeoutTask
import tasks.SendMessageTask
import listeners.AttachmentActions
import listeners.ChatEventListener
import listeners.ConversationListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import listeners.MessageEventListener
import shared.AppPrefs
import shared.TimeUtil
import extensions.FileUtils
import debug.DebugInfoData
import formatting.TextFormatter
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment(), View.OnClickListener,
    TextWatcher, AttachmentActions, ChatEventListener, View.OnTouchListener, InputCardListener,
    MessageEventListener, GetMessageUseCase, ConversationListener {

    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var messagesAdapter: MessagesAdapter? = null
    private var chat: SalesIQChat? = null
    private var actionBar: androidx.appcompat.app.a_2? = null
    private var toolbar: Toolbar? = null
    private var handler: Handler? = null
    private var uiHandler: Handler? = null
    private var audioRecorder: WavAudioRecorder? = null
    private var mediaUri: Uri? = null
    private var isRecording = false
    private var recordingDuration = 0
    private var dialog: androidx.appcompat.app.c_2? = null
    private var chatId: String? = null
    private var inputText: String = ""
    private var isInitialized = false

    private inner class ChatHandler : Handler(Looper.getMainLooper()) {
        /**
         * Any message posted to this handler, whatever its what or payload, refreshes the bottom
         * view on the main thread.
         */
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    override fun startQueueCountdown() {
        chatViewHolder.queueSubtitle.text = resources.getString(R.string.livechat_chat_queue_banner_calculating)
        chat?.queueStartTime = TimeUtil.currentTime
        CursorUtility.syncConversation(chat)
        // One-shot timer that fires 2000 ms later on the timer's background thread, so activity
        // and chat are rechecked before posting to the UI thread. The end value passed is
        // queuePosition times queueEndTime, e.g. position 3 and 60 give 180.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (FileUtils.isValid(activity) && FileUtils.isValid(chat)) {
                    activity?.runOnUiThread {
                        showUploadTimer(chat!!.queueStartTime, LiveChatUtil.getInteger(chat!!.queuePosition * chat!!.queueEndTime))
                    }
                }
            }
        }, 2000)
    }

    override fun onRatingIconClick(message: Message) {
        lifecycleScope.launch {
            showMessageRating(message)
        }
    }

    override fun resetLocalFileSize(message: Message) {
        // A missing or non-numeric size reads as zero, so the extras are only rewritten when a
        // positive size is stored.
        if (FileUtils.toLongOrZero(message.extras?.localFileSize) > 0) {
            getChatViewModel().updateMessageExtras(
                message.id,
                message.extras?.copy(localFileSize = 0)
            )
        }
    }

    private var conversationId: String? = null

    fun clearWaitingChatId() {
        conversationId = null
    }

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
                    chat,
                    LiveChatUtil.getChatConsentConfig()
                )
            } else if (!department.isAvailable && LiveChatUtil.getChatWaitingTime() > 0) {
                leaveMissedConversation(chat!!.chid)
            } else {
                // A real chat id that is not triggered and differs from its conversation id only
                // sends the proactive question and returns, skipping the consent prompt below.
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

    override fun onRetry(message: Message) {
        // While a form context is active for the chat's status, the message is resent as new text
        // carrying its original id; otherwise the view model retries it.
        if (((chat?.status == 1 || chat?.status == 5) && LiveChatUtil.isFormContextStarted())
            || (chat?.status == 7 && LiveChatUtil.isProActiveFormContextStarted())
        ) {
            sendTextMessage(message.content ?: "", false, FileUtils.toLongOrNull(message.id))
        } else {
            getChatViewModel().retrySendingMessage(message) { sendMessagesOnKeyboardClosed ->
                if (sendMessagesOnKeyboardClosed) {
                    showRetryPrompt(false)
                }
            }
        }
    }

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
            // An out-of-range position throws here; the catch below logs it and no activity
            // starts.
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

    fun startCountdown(start: Long, end: Long) {
        val timeLeft = LiveChatUtil.getTimeRemaining(start, LiveChatUtil.getInteger(end))
        // Any running countdown is cancelled first, so only one timer ticks for this fragment.
        if (FileUtils.isValid(attachmentHolder)) {
            attachmentHolder?.cancel()
        }
        // timeLeft is in seconds; 90 becomes a 90000 ms countdown ticking every 1000 ms.
        if (timeLeft > 0) {
            attachmentHolder = ChatCountdownTimer(
                chat?.chid,
                (timeLeft * 1000).toLong(),
                1000L
            )
            attachmentHolder?.addListener(this)
            attachmentHolder?.start()
        } else {
            // An expired countdown runs the timeout task unless the chat status is 2.
            if (FileUtils.isValid(chat) && chat?.status != 2) {
                ChatTimeoutTask(chat?.visitorid, true).execute()
            }
        }
    }

    override fun onFocusChanged(isFocused: Boolean) {
        if (isFocused) {
            handleFocusGained()
        }
    }

    fun initChatView() {
        lifecycleScope.launch {
            try {
                // A missing chat id is only logged; initialisation continues and falls back to the
                // chat's id or "temp_chid".
                if (chatId == null) {
                    throw Exception("Chat id is empty")
                }
            } catch (e: Throwable) {
                LiveChatUtil.log(e)
            }

            // The chat is read off the main thread only when either the conversation id or the
            // chat is missing.
            if (FileUtils.isEmptyOrNull(conversationId) || FileUtils.isEmptyOrNull(chat)) {
                chat = withContext(Dispatchers.IO) {
                    fetchChatInBackground()
                }
                if (FileUtils.isValid(chat)) {
                    conversationId = chat?.convID
                }
            }

            getChatViewModel().setAndRefreshCurrentConversationData(
                conversationId, chatId ?: chat?.chid ?: "temp_chid"
            )

            // Pending updates are processed before the view is reported as initialised.
            processPendingUpdates()
            onChatViewInitialized()
        }
    }

    private var attachmentHolder: ChatCountdownTimer? = null

    suspend fun waitForTriggerIfNeeded() {
        val chat = UtsHelper.getWaitingChatDetails(this.conversationId)
        if (chat != null) {
            // Only one wait job runs at a time; a second call while it is active reuses the same
            // job.
            if (coroutineJob == null || coroutineJob?.isActive == false) {
                coroutineJob = lifecycleScope.launch {
                    // Cancelling the job within these 10 seconds skips the timeout logging, the
                    // Delayed actions update and re-enabling of the input.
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
                // A null cause means the job finished its delay rather than being cancelled, so
                // the toast appears only on a real timeout while a bot is still awaited.
                if (it == null) {
                    if (UtsHelper.getWaitingChatDetails(conversationId)?.botId != null) {
                        MobilistenUtil.showToast(R.string.mobilisten_general_failure_error, 0)
                    }
                }
                // The waiting entry is cleared on both timeout and cancellation; with no chat
                // loaded the view resets to the temporary chat with an empty list.
                UtsHelper.clearWaitingChat(conversationId)
                if (this.chat == null) {
                    chatId = "temp_chid"
                    conversationId = null
                    onMessagesUpdated(listOf())
                }
            }
            if (this.chat == null) {
                updateMessages(listOf())
            }
        } else if (arguments?.getBoolean("is_triggered_chat") == true || arguments?.getString("bot_id") != null) {
            // Triggered chats open scrolled to the newest message.
            isScrolledToEnd = true
            loadTriggeredChat(conversationId)
        }
    }

    private var coroutineJob: Job? = null

    override fun startChatWithDepartment(department: Department, chatId: String) {
        // Without a connection nothing is sent and only a toast is shown.
        if (AppPrefs.isConnected) {
            // Same lookup order as handleChatUpdate: the given id, then the temporary chat, then
            // this fragment's id or the triggered placeholder.
            chat = LiveChatUtil.getChat(chatId)
            if (chat == null) {
                chat = LiveChatUtil.getChat("temp_chid")
            }
            if (chat == null) {
                chat =
                    LiveChatUtil.getChat(this.chatId ?: "trigger_temp_chid")
            }
            val task = SendMessageTask(
                chat,
                LiveChatUtil.getAVUID(),
                department.name,
                FileUtils.currentTime()
            )
            task.setCallback(this)
            task.start()
            updateQueueLayout()

        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT)
                .show()
        }
    }

    class MessageOffset(val message: Message, val offset: Int)

    private var inputViewHolder: MenuViewHolder? = null
    private var chatInputHolder: AttachmentViewHolder? = null

    private var isScrolledToEnd = false

    companion object
}
