package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bx.SendAllMessageAsSingleMessageUseCase
import bx.StopVisitorChatUseCase
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import com.zoho.livechat.android.modules.messages.domain.usecases.SyncMessagesTranscriptUseCase
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.livechat.android.utils.WavAudioRecorder
import d00.AttachmentActions
import d00.ConversationListener
import d00.GetMessageUseCase
import d00.InputCardListener
import d00.MessageClickListener
import d00.SuggestionListener
import dx.AppPrefs
import ex.SessionFlags
import f00.hide
import f00.isNotNull
import f00.isNotNullOrEmpty
import f00.orZero
import f00.show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.ApplicationManager
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, AttachmentActions,
    InputCardListener, View.OnTouchListener, GetMessageUseCase, MessageClickListener,
    SuggestionListener, ConversationListener {

    private var chatId: String? = null
    private var pendingScrollMessage: Message? = null

    private var pendingScrollPosition: Int? = null

    private lateinit var chatViewHolder: ChatViewHolder
    private var scrollListener = ChatScrollListener()
    private var layoutManager: LinearLayoutManager? = null
    private var messagesAdapter: MessagesAdapter? = null
    private var chat: SalesIQChat? = null
    private var conversationId2: String? = null
    private var departmentName: String? = null
    private var chatInputHolder: AttachmentViewHolder? = null
    private var audioRecorder: WavAudioRecorder? = null
    private var mediaUri: Uri? = null
    private var toolbar: Toolbar? = null
    private var actionBar: androidx.appcompat.app.a_2? = null
    private var inputViewHolder: MenuViewHolder? = null
    private var pendingCount: Int = 0
    private var handler: Handler? = null
    private var refreshHandler: Handler? = null
    private var pendingText: String = ""
    private var isTyping: Boolean = false
    private var overlayView: View? = null
    /**
     * Recomputes the adapter width on every global layout, for example when the list is resized.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        updateAdapterWidth()
    }

    private fun updateAdapterWidth() {
        MessagesAdapter.setRecyclerViewWidth(chatViewHolder.chatRecyclerView.measuredWidth)
    }

    private fun smoothLandingScroll(
        recyclerView: RecyclerView,
        targetPosition: Int,
        offset: Int? = null,
        isScrollTowardsUp: Boolean = true,
        onMessageReached: (() -> Unit)? = null
    ) {
        lifecycleScope.launch {
            // With an offset the list jumps straight to the position. Without one it animates.
            if (offset != null) {
                (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
                    targetPosition,
                    offset
                )
            } else {
                recyclerView.smoothScrollToPosition(targetPosition)
            }
            // Runs right after the scroll is requested, not when the animation finishes.
            onMessageReached?.invoke()
        }
    }

    /**
     * Bound to the main looper, so handleBottomView always runs on the UI thread, whatever message
     * arrives.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    internal class MessageOffset(val message: Message, val offset: Int)

    private fun scrollToMessage(
        message: Message,
        fetchFromRemoteIfNotExists: Boolean = true,
        offset: Int? = null
    ) {
        /**
         * With no layout manager both bounds fall back to 0, so only position 0 counts as on
         * screen.
         */
        val firstPosition = layoutManager?.h2().orZero()
        val lastPosition = layoutManager?.m2().orZero()
        val position =
            if (message.uniqueID.isNotNullOrEmpty()) chatViewModel.getMessagePositionUID(
                message.uniqueID
            )
            else chatViewModel.getMessagePositionById(message.id)
        /**
         * -1 means the message is not in the loaded list. The lookup uses uniqueID when it is
         * present and falls back to id otherwise.
         */
        if (position != -1) {
            // Only clear the pending target when it is this same message, so a different pending
            // target survives.
            if (pendingScrollMessage?.id == message.id) {
                pendingScrollMessage = null
            }
            // The row is already on screen, so it is highlighted without scrolling.
            if (position in firstPosition..lastPosition) {
                refreshMessageViewAt(position)
            } else {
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
                    chat?.visitorid,
                    chid,
                    chat?.rchatid,
                    unique_id = message.uniqueID,
                    syncType = SyncMessagesTranscriptUseCase.MessageSyncType.ScrollToMessage,
                    callback = { isSuccess ->
                        if (isSuccess) {
                            // Set before the retry. The retry clears it again once the message is
                            // found.
                            pendingScrollMessage = message
                            scrollToMessage(
                                message = message,
                                fetchFromRemoteIfNotExists = false
                            )
                        } else {
                            // Hides the layout that was shown before the sync started.
                            chatLayout.hide()
                            MobilistenUtil.showToast(R.string.mobilisten_general_failure_error, 0)
                        }
                    }
                )
            }
        }
    }

    private fun refreshMessageViewAt(position: Int) {
        val holder = chatViewHolder.chatRecyclerView.e0(position)
        if (holder is MessagesBaseViewHolder) {
            holder.highlightMessage(position)
        }
    }

    private suspend fun initializeRecyclerView(
        conversationId: String?,
        chid: String?
    ) {
        // reverseLayout is true, so position 0 is the bottom row and the newest message.
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true).apply {
            P2(true)
        }
        messagesAdapter =
            MessagesAdapter(
                listOf(),
                chat,
                layoutManager!!.A2(),
                this,
                { isSuccess ->
                    if (isSuccess && chat?.status == 2) {
                        viewHelper.attachRecyclerView(chatViewHolder.chatRecyclerView)
                    } else viewHelper.attachRecyclerView(null)
                }
            )
        // Posted so that measuredWidth is read after a layout pass. Before the first layout it is
        // 0.
        chatViewHolder.chatRecyclerView.post {
            updateAdapterWidth()
        }
        messagesAdapter?.setListener(this)
        chatViewHolder.chatRecyclerView.layoutManager = layoutManager
        chatViewHolder.chatRecyclerView.adapter = messagesAdapter
        chatViewHolder.chatRecyclerView.run {
            n(scrollListener)
        }
        // Loads the chat off the main thread and syncs its transcript when needed
        withContext(Dispatchers.IO) {
            // A conversation id takes precedence over chid when both are given.
            chat =
                if (conversationId.isNotNull()) LiveChatUtil.getChatFromConvID(conversationId)
                else LiveChatUtil.getChat(chid)
            // A null chat fails both checks, so chat is non-null inside this block.
            if (chat?.visitorid.isNotNull() || chat?.status == 7) {
                chatViewModel.syncMessagesTranscript(
                    chat?.convID,
                    chat?.visitorid,
                    chat!!.chid,
                    chat?.rchatid,
                    unSeenMsgs = chat?.status == 7,
                    checkForcedPolling = true,
                    syncType = SyncMessagesTranscriptUseCase.MessageSyncType.Bottom
                )
                pendingScroll = true
            }
            if (chatViewModel.isActionEnabled(MessageAction.Reply)) {
                // replyScrollStep is called on the main thread, not from the IO context.
                withContext(Dispatchers.Main) {
                    replyScrollStep()
                }
            }
        }
        // Runs after the IO block, so chat reflects the value loaded there.
        chat?.let { chat ->
            chatViewModel.setAndRefreshCurrentConversationData(chat.convID, chat.chid)
        }
        chatViewHolder.scrollToEndButton.setOnClickListener(::onScrollToBottomClick)
    }

    private fun onScrollToBottomClick(it: View?) {
        // First visible position 0 means the list already shows the bottom, so the button just
        // hides itself.
        if (layoutManager?.h2() == 0) {
            it.hide()
            return
        }
        chatViewHolder.chatRecyclerView.J1()
        val messageScrollData =
            messageScrollDataHelper.getScrollData()
        // Saved scroll data takes priority over a plain jump to the bottom.
        if (messageScrollData != null) {
            scrollToMessage(
                messageScrollData.message,
                offset = messageScrollData.offset
            )
        } else {
            // Position 0 is the newest message because the layout is reversed.
            smoothLandingScroll(
                chatViewHolder.chatRecyclerView,
                0,
                isScrollTowardsUp = false
            )
        }
    }

    private fun showEndChatConfirmation() {
        val message = getString(R.string.livechat_messages_endchat_confirmation)
        val span = ForegroundColorSpan(
            ThemeUtils.resolveColor(
                context,
                android.R.attr.textColorPrimary
            )
        )
        val spannableMessage = SpannableStringBuilder(message)
        // The colour span covers the whole message, from 0 to message.length.
        spannableMessage.setSpan(span, 0, message.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        MobilistenAlertDialog.showAlertDialog(
            context = context,
            message = spannableMessage,
            positiveTextTitle = getString(R.string.mobilisten_chat_menu_option_end),
            positiveButtonClickListener = ::onEndChatConfirmed,
            positiveButtonColor = ThemeUtils.resolveColor(context, R.attr.siq_chillie_red),
            neutralTextTitle = getString(R.string.livechat_requestlog_negative_button)
        )
    }

    private fun onEndChatConfirmed(i: DialogInterface, which: Int) {
        // Without a network the dialog stays open and only a toast is shown.
        if (AppPrefs.isNetworkAvailable()) {
            if (chat.isNotNull()) {
                if (SessionFlags.isEnabled) {
                    ApplicationManager.onEndChat()
                }
                // Status 2 stops the visitor chat. Any other status sends all messages as a single
                // message.
                if (chat?.status == 2) {
                    StopVisitorChatUseCase().execute(chat?.visitorid)
                } else {
                    SendAllMessageAsSingleMessageUseCase(chat?.visitorid, false).execute()
                }
            }
            // The menu is refreshed and the dialog dismissed even when chat is null.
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
     * Hides the overlay and saves GDPR consent before the response is sent.
     */
    private fun endChatAfterConfirm(
        isAIHandoffEnabled: Boolean,
        responseText: String,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        overlayView.hide()
        saveGdprConsent()
        // The form path is used only when forms are enabled and AI handoff is off.
        if (LiveChatUtil.isFormEnabled() && !isAIHandoffEnabled) {
            sendTextMessage(responseText)
        } else {
            sendEnteredMessage(responseText)
        }
    }

    companion object

}
