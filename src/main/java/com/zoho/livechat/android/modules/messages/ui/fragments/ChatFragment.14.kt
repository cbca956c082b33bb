package com.zoho.livechat.android.modules.messages.ui.fragments

import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.uts.ui.helpers.UtsHelper
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.LiveChatUtil
import datetime.TimeUtil
import helpers.FileSizeFormatter
import helpers.FileUtils
import helpers.RefreshMessagesUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import listeners.AttachmentActions
import listeners.ChatEventListener
import listeners.ConversationListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import listeners.MessageListener
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder

class ChatFragment : BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    AttachmentActions,
    MessageListener,
    View.OnTouchListener,
    InputCardListener,
    ChatEventListener,
    GetMessageUseCase,
    ConversationListener {
    private lateinit var chatViewHolder: ChatViewHolder
    private var messagesAdapter: MessagesAdapter? = null

    private var actionBar: ActionBar? = null

    private var toolbar: Toolbar? = null

    private var conversationId: String? = null
    private var chat: SalesIQChat? = null

    private var chatId: String? = null

    private var isTyping = false

    private var layoutManager: LinearLayoutManager? = null

    private var firstVisibleOffset = 0


    private val animationLazy: Lazy<Animation>

    private val canAttachLazy: Lazy<Boolean>

    private var inputViewHolder: MenuViewHolder? = null

    private var departmentId: String? = null

    private var messageCount = 0

    private var isLoading = false

    private var handler: Handler? = null

    private var scrollListener: ChatScrollListener? = null

    class MessageOffset(val message: Message, val offset: Int)

    /**
     * Keeps at most three reply-scroll positions and drops the oldest first; pop returns the
     * newest, so it acts as a bounded stack.
     */
    class MessageScrollDataHelper {
        private val maxScrollDataSize: Int
            get() = 3

        private val lastScrolledReplyMessages: ArrayList<MessageOffset> by lazy { ArrayList() }

        fun addScrollData(messageScrollData: MessageOffset) {
            // When full, index 0 is removed before adding, so adding entries 1 to 4 leaves 2, 3
            // and 4.
            if (lastScrolledReplyMessages.size >= maxScrollDataSize) {
                lastScrolledReplyMessages.removeAt(0)
            }

            lastScrolledReplyMessages.add(messageScrollData)
        }

        /**
         * Returns null when empty instead of throwing.
         */
        fun pop(): MessageOffset? {
            return if (lastScrolledReplyMessages.isNotEmpty()) {
                lastScrolledReplyMessages.removeAt(lastScrolledReplyMessages.size.minus(1))
            } else null
        }

        fun clear() {
            lastScrolledReplyMessages.clear()
        }
    }

    /**
     * Bound to the main looper; every message triggers handleBottomView, whatever it carries.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private val messageScrollDataHelper by lazy { MessageScrollDataHelper() }

    private fun updateMessages(messages: List<Message>) {
        if (messagesAdapter != null) {
            messagesAdapter?.apply {
                // Rebinds the adapter only when it has no chat or a different chid, and the
                // fragment's chat is non-null.
                if ((this.chat == null || this.chat?.chid != this@ChatFragment.chat?.chid) && FileUtils.isNotNull(this@ChatFragment.chat)) {
                    this@ChatFragment.chat?.let { chat -> this.setChat(chat) }
                }
            }

            // Read before the list changes, so it reflects the position the user was at.
            val isScrolledAtTop = FileUtils.isNotNull(layoutManager) && layoutManager?.l2() == 0
            val finalList = messages.toMutableList<Message?>()
            val chatStatus = chat?.status

            // Loader placeholders apply only when a status is present and is not 1, 5 or 6;
            // otherwise a waiting chat may get a local bot typing row instead.
            if (FileUtils.isNotNull(chatStatus) && chatStatus != 1 && chatStatus != 6 && chatStatus != 5) {
                val state = chatViewModel.messagesSyncDataStateFlow.value
                // A lowest sequence id of 1 means the first message is already loaded, so no top
                // loader is added even if the state says more history exists.
                val conversationStartedBySystem = messages.sortedBy { it.sequenceId }.firstOrNull()?.sequenceId == 1L
                val shouldShowLoader = messages.isNotEmpty() && !state.isAllMessagesReceivedFromTop && !conversationStartedBySystem
                if (shouldShowLoader) {
                    // A null entry is a loader placeholder, which is why the list is typed
                    // Message?.
                    finalList.add(null)
                }
                val shouldShowEndOfChatLoader = messages.isEmpty() && state.hasMoreDataAvailableAtBottom
                if (shouldShowEndOfChatLoader) {
                    // With no messages and more data below, the placeholder goes at index 0.
                    finalList.add(0, null)
                }
            } else if (FileUtils.isNotEmpty(conversationId) && UtsHelper.getWaitingChatDetails(conversationId) != null) {
                // This row is built here with the "temp_chid" id and typing set; it does not come
                // from the loaded messages.
                val chat = UtsHelper.getWaitingChatDetails(conversationId)
                val currentTime = TimeUtil.getCurrentTime()
                val operatorName = chat?.botName
                // Falls back to "bot" when the waiting chat has no bot id.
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

            // One-shot flag, cleared here so the action state is reset on this update only.
            if (chatViewModel.dismissEditReplyLayoutInNextUpdate) {
                chatViewModel.dismissEditReplyLayoutInNextUpdate = false
                chatViewModel.resetMessageActionState()
            }

            // Saved before the list changes so the position can be restored when the list was at
            // the top.
            val recyclerViewState = chatViewHolder.messagesRecycler.layoutManager?.onSaveInstanceState()
            val previousFirstVisiblePosition = firstVisiblePosition

            if (hasMessages) {
                messagesAdapter?.updateList(finalList)
            } else {
                // The first load replaces the whole list; later loads go through updateList.
                messagesAdapter?.setList(finalList)
                messagesAdapter?.notifyDataSetChanged()
                scrollToTopAndRefresh()
            }

            if (previousFirstVisiblePosition == 0) {
                scrollToTopAndRefresh()
            }

            if (isScrolledAtTop) {
                chatViewHolder.messagesRecycler.layoutManager?.onRestoreInstanceState(recyclerViewState)
            }

            // The progress view shows only for an empty adapter on a chat that is neither
            // "temp_chid" nor opened from start chat.
            if (chatId != "temp_chid" && !isFromStartChat() && messagesAdapter?.itemCount == 0) {
                chatViewHolder.messagesProgress.visibility = View.VISIBLE
            } else chatViewHolder.messagesProgress.visibility = View.GONE
        }

        // Runs even when there is no adapter, as does onMessagesLoaded.
        handleBottomView()

        onMessagesLoaded(messages)
    }

    private fun setupQuestionFromArguments(): String? {
        // The "question" argument takes precedence over the SDK-level question.
        val questionForSubmission = arguments?.getString("question", null)
            ?: ZohoLiveChat.Chat.getQuestion()
        questionForSubmission?.let {
            if (FileUtils.isNotNull(it)) setMessageText(chatViewHolder.msgEditText, it)
        }

        // In start-chat mode the send listeners are removed and the input dimmed and disabled, so
        // the prefilled text cannot be sent from here.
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

    fun createChatMessage(
        chat: SalesIQChat?,
        message: String,
        messageTime: Long,
        messageType: Message.Type,
        status: Message.Status
    ): Message? {
        // Returns null when chat is null.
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


    private suspend fun loadTriggeredChat(acknowledgementKey: String?) {
        // Only the lookup runs on IO; the view updates below run on the caller's context.
        withContext(Dispatchers.IO) {
            // Without a key, "trigger_temp_chid" is used, the same fallback passed to the view
            // model.
            chat = LiveChatUtil.getChat(acknowledgementKey ?: "trigger_temp_chid")
        }
        // If no chat is found, the ids keep their previous values and nothing is refreshed.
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

    companion object
}
