package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.AttachmentActions
import listeners.ChatActionListener
import listeners.GDPRConsentListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import listeners.OnCustomViewSizeChanged
import prefs.AppPrefs
import utils.FileUtils
import views.ChatInputHolder
import app.chat.view.ChatViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, AttachmentActions, GDPRConsentListener,
    View.OnTouchListener, InputCardListener, OnCustomViewSizeChanged, GetMessageUseCase, ChatActionListener {
    private lateinit var chatViewHolder: ChatViewHolder
    private var pendingText: String = ""
    private var isBotFileUpload: Boolean = false
    private var pendingCount: Int = 0
    private var isLoading: Boolean = false
    private var pendingScrollPosition: Int? = null
    private var lastMessage: Message? = null
    private var isTyping: Boolean = false
    private var layoutManager: LinearLayoutManager? = null
    private var handler: Handler? = null
    private var refreshHandler: Handler? = null
    private var mActionBar: ActionBar? = null
    private var mtoolbar: Toolbar? = null
    private var overlayView: View? = null
    private var chatInputHolder: ChatInputHolder? = null

    private inner class BottomViewHandler : Handler(Looper.getMainLooper()) {
        /**
         * Every message is handled the same way, whatever its contents.
         */
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    companion object

    private fun scrollRecyclerBy(recyclerView: RecyclerView, dy: Int) {
        recyclerView.scrollBy(0, dy)
    }

    private fun onRespondConfirmed(
        respondedMessage: Message.RespondedMessage?,
        message: String,
        dialog: DialogInterface,
        which: Int,
    ) {
        // Consent is saved before the message is sent.
        saveGdprConsent()
        if (respondedMessage != null) {
            handleOutgoingMessage(message, respondedMessage)
        } else {
            sendTextMessage(message)
        }
        updateQueueLayout()
    }

    private fun onEditDialogDismissed(message: String, dialog: DialogInterface) {
        // The message text is restored only when no overlay is showing.
        if (overlayView == null) {
            setMessageText(chatViewHolder.msgEditText, message)
        }
    }

    class MessageOffset(
        val message: Message,
        val offset: Int,
    )

    private fun doOnResume() {
        lifecycleScope.launch {
            updateQueueLayout()
            handleBottomView()
            // withContext suspends here, so the preferences below are written only after
            // loadChatState finishes.
            withContext(Dispatchers.IO) {
                loadChatState()
            }
            AppPrefs.setChatScreenVisible(true)
            AppPrefs.setChatScreenMinimized(false)
            AppPrefs.getChatScreenListener()?.onChatScreenVisibilityChanged(true)

            if (chat?.status != 4) {
                // Until the chat exists, fall back to a placeholder id
                val conversationID = if (FileUtils.isNotNull(chat)) chat?.chid else chid2 ?: "temp_chid"
                AppPrefs.setActiveChat(true, conversationID)
            }

            // The visibility flags and active chat are already set above, so they still apply when
            // no chat exists yet.
            if (chat == null) return@launch

            markReadBridge()

            if (chat?.status != 4) {
                withContext(Dispatchers.IO) {
                    refreshLocalState()
                }
            }

            chat?.run {
                if (status == 2) {
                    handleTimeRange(timerStartTime, timerEndTime)
                }
                if (status == 1 || status == 5 || status == 2) {
                    if (chat?.canShowQueue() == true) {
                        // The position is widened to Long before multiplying, so the product is
                        // computed in Long and not in Int; for example, position 3 with
                        // queueEndTime 60 gives 180, which LiveChatUtil.getInteger then converts.
                        showUploadTimer(queueStartTime, LiveChatUtil.getInteger(queuePosition.toLong() * queueEndTime))
                    } else if (status != 2 && waitingTimerStartTime > 0 && LiveChatUtil.getChatWaitingTime() > 0) {
                        startCountdown(waitingTimerStartTime, LiveChatUtil.getChatWaitingTime())
                    }
                }
            }


            chat?.run {
                if (FileUtils.isNotNull(chat?.draft) && draft.isNotEmpty()) {
                    // The draft is restored only when no reply or edit is in progress, so it never
                    // overwrites that text.
                    val isNotEdit = chatViewModel.replyMessageUId.value.isNullOrEmpty() && chatViewModel.currentEditMessage.value?.uniqueID.isNullOrEmpty()

                    if (isNotEdit) {
                        setMessageText(chatViewHolder.msgEditText, chat?.draft)
                    }
                }
            }

            onUpdateOfflineMessage()
        }
    }

    private fun scrollToTopAndRefresh() {
        val firstVisibleItem = layoutManager?.h2()
        val actionPosition = layoutManager?.l2()
        layoutManager?.J1(0)
        isLoading = true
        // If layoutManager is null, both values are null and no adjustment is made.
        if (actionPosition == 0 && firstVisibleItem == -1) {
            adjustScrollForKeyboard(chatViewHolder.chatRecyclerView)
        }
    }
}
