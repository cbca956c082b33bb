package com.zoho.livechat.android.modules.messages.ui.fragments

import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.messaging.wms.common.WmsUtil
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.activities.BaseActivity
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.ChatConstants
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import extensions.isNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import listeners.ChatActionListener
import listeners.GetMessageUseCase
import listeners.InputFocusListener
import listeners.LoadMoreListener
import listeners.MessageClickListener
import listeners.QueueTimerListener
import tasks.ChatStartTimer
import timeutils.TimeUtil
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder

internal class ChatFragment : BaseFragment(), View.OnClickListener,
    TextWatcher, MessageClickListener, ChatActionListener, View.OnTouchListener,
    QueueTimerListener, InputFocusListener, GetMessageUseCase, LoadMoreListener {
    lateinit var chatViewHolder: ChatViewHolder
    var layoutManager: LinearLayoutManager? = null
    var messagesAdapter: MessagesAdapter? = null
    var chat: SalesIQChat? = null
    var actionBar: ActionBar? = null
    var toolbar: Toolbar? = null
    var handler: Handler? = null
    private var refreshHandler: Handler? = null
    var menuViewHolder: MenuViewHolder? = null
    var isLoadingMore: Boolean = false
    private var firstVisibleOffset: Int = 0
    var messageCount: Int = 0
    var inputFocused: Boolean = false
    private var messageHandler: RecordingTimerHandler? = null
    private var chatId: String? = null
    private var pendingText: String = ""
    var isTyping: Boolean = false
    private var scrollListener: ChatScrollListener? = null

    class MessageOffset(val message: Message, val offset: Int)

    private class MessageScrollDataHelper {
        private val lastScrolledReplyMessages by lazy {
            mutableListOf<MessageOffset>()
        }

        private val maxScrollDataSize = 3
        fun addScrollData(messageScrollData: MessageOffset) {
            // Holds at most maxScrollDataSize (3) entries, dropping the oldest first: adding d to
            // [a, b, c] leaves [b, c, d].
            if (lastScrolledReplyMessages.size >= maxScrollDataSize) {
                lastScrolledReplyMessages.removeAt(0)
            }
            lastScrolledReplyMessages.add(messageScrollData)
        }

        fun clear() {
            lastScrolledReplyMessages.clear()
        }

        /**
         * Last in, first out: returns the most recently added offset, or null when nothing is
         * stored.
         */
        fun pop(): MessageOffset? {
            return if (lastScrolledReplyMessages.isNotEmpty()) {
                lastScrolledReplyMessages.removeAt(lastScrolledReplyMessages.size - 1)
            } else {
                null
            }
        }
    }

    private val cameraPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        if (isGranted) {
            (getActivity() as? BaseActivity)?.launchCameraInternal()
        } else {
            if (getActivity() != null && getActivity() is BaseActivity) {
                // The alert is shown after 500 ms, so the activity and fragment state is checked
                // again inside the callback, since either can change during the delay.
                Handler().postDelayed({
                    if (requireActivity().isFinishing || isDetached) return@postDelayed
                    (getActivity() as? BaseActivity)?.showCameraPermissionAlert(true)
                }, 500)
            }
        }
    }
    private val messageScrollDataHelper by lazy { MessageScrollDataHelper() }

    companion object {
        private const val QUESTION_KEY = "question"
        private const val SHOULD_REOPEN_CHAT_KEY = "should_reopen_chat"
        private const val JOIN_PROACTIVE_CHAT_KEY: String = "join_proactive_chat"
    }

    /**
     * Creates the handlers and sets the separator for the theme. With no chat it starts one from
     * the arguments, otherwise it continues by status. It finally records the current chat id, or
     * the "temp_chid" placeholder when there is no chat.
     */
    private suspend fun initializeChatView() {
        handler = DraftSaveHandler()
        messageHandler = RecordingTimerHandler()
        refreshHandler = MainHandler()
        chatViewHolder.bottomLayout?.let {
            if (ThemeUtils.getThemeName(it.context).equals("DARK", ignoreCase = true)) {
                chatViewHolder.bottomSeparator.visibility = View.GONE
            } else {
                chatViewHolder.bottomSeparator.visibility = View.VISIBLE
            }
        }
        if (!chat.isNotNull()) {
            chatViewHolder.chatStatusLayout.visibility = View.GONE
            val question = setupQuestionFromArguments()
            refreshChat()
            if (chat == null || (chat?.status != 2 && chat?.status != 7)) {
                if (ChatConstants.shouldSyncAppDetails() && !LiveChatUtil.isConversationEnabled() && !LiveChatUtil.isArticlesEnabled()) {
                    ChatStartTimer(LiveChatUtil.getAppID()).start()
                }
            }
            val departments = ChatConstants.getDepartmentConfig()
            val chatLabels = ChatConstants.getPreChatFormConfig()
            // True when neither config exists, or when the pre-chat labels or the departments
            // resolve to a single department. Departments are only checked if the labels do not.
            val hasSingleDeptCommon = if (chatLabels != null || departments != null) {
                if (!LiveChatUtil.hasOnlySingleDepartment(chat?.convID, chatLabels)) {
                    LiveChatUtil.hasOnlySingleDepartment(chat?.convID, departments)
                } else {
                    true
                }
            } else {
                true
            }
            if (question.isNotNull()) {
                // Sending needs the QUESTION_KEY argument itself, not just a question returned
                // from setupQuestionFromArguments.
                if (arguments?.getString(QUESTION_KEY, null).isNotNull()) {
                    // Without a connection, and with the wait for one failing, the chat is reset
                    // instead of sending.
                    if (!LiveChatAdapter.isConnected() && !WmsUtil.awaitConnection()) {
                        resetChat()
                    } else if (LiveChatUtil.requireChatGDPRConsent()) {
                        // When consent is required, the question goes out only from the dialog
                        // callback, with the same form and department choice as the branches
                        // below.
                        showChatConsentDialog(question) { _, _ ->
                            if (LiveChatUtil.isFormEnabled() && !hasSingleDeptCommon) {
                                sendTextMessage(question)
                            } else {
                                sendEnteredMessage(question)
                            }
                        }
                    } else if (LiveChatUtil.isFormEnabled() && !hasSingleDeptCommon) {
                        sendTextMessage(question)
                    } else {
                        sendEnteredMessage(question)
                    }
                }
            }
        } else {
            if (chat?.status == 1 || chat?.status == 5 || chat?.status == 6) {
                if (chat.isNotNull()) {
                    if (chat?.visitorid == null) {
                        val latestMessage =
                            (chatViewModel.messagesStateFlow.value as List<Message>?)?.lastOrNull()
                        if (latestMessage?.meta?.isFormMessage() == true) {
                            chatViewModel.loadDraftIntoConversation()
                        }
                    }
                }
                val question = chatViewModel.getQuestion(chat!!.chid)

                if (chat?.visitorid == null && question.isNotNull() &&
                    question.status != Message.Status.Failure
                ) {
                    if (!LiveChatUtil.isFormContextStarted()) {
                        val dept = DepartmentUtil.getDepartment(chat?.deptid)
                        if (dept != null && !dept.isAvailable && LiveChatUtil.getChatWaitingTime() > 0) {
                            leaveMissedConversation(chat!!.chid)
                        } else {
                            if (chat?.chid.isNotNull() && !"temp_chid".equals(chat?.chid, true) && chat?.isTriggeredChat == false) {
                                // A chid that differs from convID, with no server time offset and
                                // no pending chat request, sends the proactive first question
                                // instead of the stored one.
                                if (chat?.chid != chat?.convID && TimeUtil.getServerTimeOffset() == null && !ChatConstants.isChatRequestPending()) { // Invoke proactive chat first question
                                    sendProactiveQuestion(chat)
                                } else {
                                    sendOrPromptConsent(chat, question, insertMessage = false)
                                }
                            } else if ("temp_chid".equals(chat?.chid, true) || chat?.isTriggeredChat == true) {
                                // A temporary or triggered chat is synced before its question is
                                // sent, and only when a department id is set.
                                if (chat?.deptid.isNotNull()) {
                                    CursorUtility.syncConversation(chat)
                                    sendOrPromptConsent(chat, question, insertMessage = false)
                                }
                            }
                        }
                    }
                } else if (arguments?.getString(QUESTION_KEY) == null) {
                    // With no stored question and no question argument, a chat without a visitor
                    // id reads the question from the arguments again.
                    if (chat != null && chat!!.visitorid == null) setupQuestionFromArguments()
                } else if (!LiveChatAdapter.isConnected() && !WmsUtil.awaitConnection()) {
                    resetChat()
                } else if (chat != null && chat?.chid != null) {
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
                showProactiveChatConsent(chat, LiveChatUtil.getChatConsentConfig())
            } else if (chat?.status == 2) {
                if (!LiveChatAdapter.isConnected()) TimeUtil.syncServerTime()
                if (chat?.chid != null && chat?.visitorid.isNotNull()) {
                    chatViewModel.join(chat?.chid!!, chat?.visitorid!!)
                }
            } else if (chat?.status == 4) {
                chat?.chid?.let { chatViewModel.deleteFeedbackCardsIfExpired(it) }
            }

            // Chat ended case - recreate the conversation
            if ((chat?.status == 4 || chat?.status == 3) &&
                arguments?.getBoolean(SHOULD_REOPEN_CHAT_KEY, false) == true
            ) {
                chatViewModel.setChatOpeningApiInProgress(true)
                setupQuestionFromArguments()
                // Attender fields from the ended conversation are blanked before it is reopened.
                chat?.attenderName = ""
                chat?.attenderEmail = ""
                chat?.attenderid = ""
                chat?.attenderImgkey = ""

                val reopenQuestion = buildMessage(
                    chat, arguments?.getString(QUESTION_KEY),
                    TimeUtil.getServerTime(), Message.Type.ReopenQuestion
                )
                // Input is enabled as soon as the reopen question has content, before the
                // connection check below.
                if (reopenQuestion?.content != null) enableChatInput()

                if (!LiveChatAdapter.isConnected() && !WmsUtil.awaitConnection()) {
                    // The in-progress flag set above is cleared on this failure path before
                    // resetChat.
                    chatViewModel.setChatOpeningApiInProgress(false)
                    resetChat()
                } else if (reopenQuestion?.content != null) {
                    // The conversation is synced on the IO dispatcher before the reopen message is
                    // added. Sending, or the consent prompt, happens only in the add callback.
                    withContext(Dispatchers.IO) {
                        CursorUtility.syncConversation(chat)
                    }
                    // The second argument is true only while the first visible position is 0.
                    chatViewModel.addMessageAsync(reopenQuestion, getFirstVisiblePosition() == 0) {
                        sendOrPromptConsent(chat, reopenQuestion, insertMessage = false)
                    }
                }
            }
        }
        if (chat.isNotNull()) {
            LiveChatUtil.setCurrentChatPKID(chat?.pkid)
            LiveChatUtil.setCurrentChatID(chat?.chid)
        } else {
            // The "temp_chid" placeholder here is the same value the branches above compare chid
            // against.
            LiveChatUtil.setCurrentChatID("temp_chid")
        }
    }

    private fun applyWindowInsetsIfAtStart() {
        // Insets are applied only while the first visible item is at position 0.
        if (getFirstVisiblePosition() == 0) {
            applyWindowInsets()
        }
    }

    /**
     * Bound to the main looper, so handleBottomView runs on the UI thread whichever thread sends
     * the message.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

}
