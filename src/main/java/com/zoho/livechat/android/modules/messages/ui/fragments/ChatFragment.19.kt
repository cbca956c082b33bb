package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.modules.uts.ui.helpers.UtsHelper
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.ChatFileTransfer
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatCountdownTimer
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder
import listeners.AttachmentActions
import listeners.BundleFactory
import listeners.ChatMessageListener
import listeners.CountdownListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import prefs.AppPrefs
import extensions.getThemeColor
import extensions.isNotNull
import extensions.isNotNullOrEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import results.OperationResult

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, AttachmentActions, CountdownListener, View.OnTouchListener,
    InputCardListener, BundleFactory, GetMessageUseCase, ChatMessageListener {
    private var coroutineJob: Job? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var messagesAdapter : MessagesAdapter? = null
    private var chat: SalesIQChat? = null
    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private var handler: Handler? = null
    private var refreshHandler: Handler? = null
    private var inputViewHolder: MenuViewHolder? = null
    private var chatInputHolder: AttachmentViewHolder? = null
    private var attachmentHolder: ChatCountdownTimer? = null
    private var mediaUri: Uri? = null
    private var isLoadingMore : Boolean = false
    private val chatReceiver: BroadcastReceiver
    private var departmentId: String? = null
    private var pendingCount = 0
    private var lastTimestamp: Long = 0
    private var inputFocused = false
    private var chatId: String? = null
    private var departmentName: String? = null
    private var pendingText = ""
    private var isTyping = false
    private var conversationId: String? = null
    private var lastLineCount : Int? = null
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private var autoScrollEnabled = false
    private var lastTimerValue: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Scoped to the activity, so every fragment in the same activity shares this ChatViewModel
        // and its conversation state.
        viewModel = ViewModelProvider(requireActivity())[ChatViewModel::class.java]

        // The receiver is registered only when an activity is attached; onDestroyView unregisters
        // it under the same check, so the two calls stay paired.
        if (activity != null)
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(chatReceiver, IntentFilter("receivelivechat"))

        val view = inflater.inflate(R.layout.siq_fragment_chat, container, false)
        chatViewHolder = ChatViewHolder(view)
        chatViewHolder.getMessageInput()?.setOnFocusChangeListener { v, hasFocus ->  onEditTextFocusChanged(this, v, hasFocus) }
        chatViewHolder.getMessageInput()?.setOnClickListener{ onMessageBoxClicked(this, it) }

        arguments?.let {
            chatId = it.getString("chid", null)
            // When "convID" is absent, the acknowledgement key stands in as the conversation id.
            conversationId = if(arguments?.getString("convID", null) != null)
                arguments?.getString("convID") else arguments?.getString("acknowledgement_key",null)
            departmentId = it.getString("department_id", null)
            departmentName = it.getString("department_name", null)
            // defaultLimit lives in the companion object, so it is shared by all instances and the
            // most recently created fragment's unread count wins. A missing argument gives 0.
            defaultLimit= it.getInt("unreadCount", 0)

            if(isNotNullOrEmpty(conversationId)){
                if(arguments != null && arguments?.getBoolean("is_triggered_chat") == true){
                    // The chat id falls back to the conversation id, then to a fixed placeholder,
                    // so the refresh always gets a non-null id.
                    viewModel.setAndRefreshCurrentConversationData(conversationId, chatId ?: conversationId ?: "trigger_temp_chid")
                }
                if(arguments != null && arguments?.getBoolean("initiate_trigger_api",false) == true) {
                    lifecycleScope.launch {
                        // The non-null assertion relies on the non-empty check above and on
                        // conversationId not being cleared before this coroutine runs.
                        var result = viewModel.initiateTriggerApi(conversationId!!, isWidgetInteraction = arguments?.getBoolean("is_widget_interaction",false) == true)
                        if(!result.isSuccess()){
                            val operError = result.getError() as OperationResult.Error

                            var waitingChatDetails : WaitingChatDetails? = UtsHelper.getWaitingChatDetails(conversationId)
                            // A failure toast is shown only for a waiting chat that has a bot id;
                            // other failures reset silently.
                            if (waitingChatDetails?.botId != null) {
                                if (isNotNullOrEmpty(operError.message)) {
                                    MobilistenUtil.showToast(operError.message!!)
                                } else {
                                    MobilistenUtil.showToastFromResource(R.string.mobilisten_general_failure_error)
                                }
                            }
                            // The screen falls back to a temporary chat with no conversation:
                            // input re-enabled, the running job cancelled and the message list
                            // emptied.
                            chatId = "temp_chid"
                            conversationId = null
                            chatViewHolder.getMessageInput()?.isEnabled = true
                            chatViewHolder.getTextFileInputLayout().alpha = 1f
                            coroutineJob?.cancel()
                            onMessagesUpdated(listOf())
                        }
                    }
                }
            }
            // The header and email steps run only after any pending trigger has been awaited, so
            // they see the final ids.
            lifecycleScope.launch {
                waitForTriggerIfNeeded()
                sendChatEmail(conversationId, chatId)
                updateChatHeader()
            }
        }

        return view
    }

    override fun onFinish() {
        chatViewHolder.getTimerLayout().visibility = View.GONE
    }

    /**
     * Bound to the main looper, so handleBottomView runs on the main thread whichever thread sends
     * the message.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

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

            // Menu id 2 ends the chat. The chat is looked up lazily from the arguments, and the
            // conversation id takes precedence over the chat id.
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
                showEmailTranscriptDialog()
                return true
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()

        LiveChatUtil.hideKeyboard(chatViewHolder.getMessageInput())
        chatViewHolder.getMessageInput().clearFocus()
        AppPrefs.setFlag(false, "temp_chid")
        // Only a chat with status 2 is recorded as the last closed chat.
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

    override fun onDestroy() {
        super.onDestroy()
        // The layout listener is removed only when autoScrollEnabled shows it was added, and the
        // flag is then cleared so it is never removed twice.
        if (autoScrollEnabled) {
            chatViewHolder.getMessagesRecycler().viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            autoScrollEnabled = false
        }
        AppPrefs.setFlag(false, "temp_chid")
        // This runs on the app-wide scope because the fragment's own lifecycle scope is ending.
        // Chats with status 3 or 4 are deleted when SalesIQ conversations are not allowed.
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

    override fun onDestroyView() {
        super.onDestroyView()
        coroutineJob?.cancel()
        if(activity != null){
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(chatReceiver)
        }
    }
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateSendButton(shouldHideInput())

        if (!LiveChatAdapter.isSocketConnected()) {
            lifecycleScope.launch(Dispatchers.IO) {
                sendTypingIndicator()
            }
        } else if(isNotNull(chat) && chat?.status == 2 && pendingText.isEmpty()){
            if(isNotNull(handler)){
                // Removing message 0 before sending it again keeps at most one pending bottom-view
                // update, so fast typing coalesces into a single call.
                handler?.removeMessages(0)
                handler?.sendEmptyMessage(0)
            }
        }

        // When the input's line count changes while the list shows its first item, scroll again
        val currentLineCount = chatViewHolder.getMessageInput().lineCount
        // The first call counts as a change because no line count has been stored yet.
        if (lastLineCount == null || currentLineCount != lastLineCount) {
            if (lastTimerValue != null && lastTimerValue == 0) {
                scrollToTopAndRefresh()
            }
        }
        lastLineCount = currentLineCount
        // This stores the first visible position, so the next call compares against where the list
        // was before that change.
        lastTimerValue = getFirstVisiblePosition()
    }

    override fun onTick(time: Int) {
        val chat = chat ?: return
        // A timerEndTime of 0 means there is no running timer, and the banner is left untouched.
        if (chat.timerEndTime == 0) {
            return
        }
        val isAtTop = getFirstVisiblePosition() == 0
        val wasVisible = chatViewHolder.getTimerLayout().visibility == View.VISIBLE
        chatViewHolder.getTimerLayout().visibility = View.VISIBLE
        val sb = StringBuilder()
        val text = resources.getString(R.string.livechat_messages_endchattimer)
        // The offset is taken from the unformatted template. With "Ends in %1$s" and time 30,
        // start is 8 and the span covers 8 to 10 of "Ends in 30".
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
        // The list is rescrolled only on the tick that first reveals the banner, and only if the
        // list was already at its first item.
        if (isAtTop && !wasVisible) {
            scrollToTopAndRefresh()
        }
    }

    internal class MessageOffset(message: Message, offset: Int) {
        val message: Message
        val offset: Int

        init {
            this.message = message
            this.offset = offset
        }
    }

    companion object {
        private var defaultLimit: Int? = null
    }
}
