package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import usecases.SendAllMessageAsSingleMessageUseCase
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.fragments.PrechatFormFragment
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import prefs.AppPrefs
import com.zoho.salesiqembed.ZohoSalesIQ
import app.chat.view.ChatViewHolder
import listeners.AttachmentActions
import listeners.BundleFactory
import listeners.ChatFooterListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import listeners.PermissionListener
import fileutils.FileUtils
import formatters.TextFormatter

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, AttachmentActions, ChatFooterListener,
    View.OnTouchListener, PermissionListener, InputCardListener, BundleFactory, GetMessageUseCase {
    private var actionBar: ActionBar? = null

    private lateinit var chatViewHolder: ChatViewHolder

    lateinit var viewModel: ChatViewModel

    private var messagesAdapter: MessagesAdapter? = null
    private var layoutManager: LinearLayoutManager? = null

    private var chatId: String? = null

    private var sendButtonEnabled: Boolean? = null
    private var recordButtonEnabled: Boolean? = null

    val chatLayout: ConstraintLayout by lazy {
        // Resolved on first access. requireActivity throws if the fragment is not attached.
        requireActivity().findViewById(R.id.siq_chat_relativelayout) as ConstraintLayout
    }

    private var chat: SalesIQChat? = null

    /**
     * Whatever message is posted, handleBottomView runs on the main thread.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    fun updateAttachmentButton() {
        if (canShowAttachmentButton()) {
            chatViewHolder.messageInput.setPadding(
                AppPrefs.dpToPx(12.0f),
                chatViewHolder.messageInput.paddingTop,
                chatViewHolder.messageInput.paddingEnd,
                chatViewHolder.messageInput.paddingBottom
            )
            chatViewHolder.attachLayout.layoutParams.width = AppPrefs.dpToPx(50.0f)
            val attachmentEnabled = isAttachmentButtonEnabled()
            if (attachmentEnabled) {
                chatViewHolder.attachLayout.setOnClickListener(this)
                LiveChatUtil.applySelectableItemBackground(chatViewHolder.attachLayout)
                chatViewHolder.attachButton.alpha = 1.0f
            } else {
                chatViewHolder.attachLayout.setOnClickListener(null)
                // setOnClickListener, even with null, marks the view clickable, so clickability
                // has to be cleared after it.
                chatViewHolder.attachLayout.isClickable = false
                chatViewHolder.attachLayout.setBackgroundResource(0)
                // The icon is dimmed to 0.38 alpha while attachments are disabled but the slot is
                // still shown.
                chatViewHolder.attachButton.alpha = 0.38f
            }
            // ThemeUtils needs a context, so the tint is skipped when the fragment has none.
            if (FileUtils.isNotNull(context)) {
                val colorAttr = if (attachmentEnabled) {
                    R.attr.siq_chat_input_attachment_iconcolor
                } else {
                    R.attr.siq_chat_input_attachment_disabled_icon_color
                }
                // SRC_ATOP recolors only the drawable's opaque pixels, keeping the icon shape.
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
            // A changed layoutParams width only takes effect after a layout pass.
            chatViewHolder.attachLayout.requestLayout()
            chatViewHolder.attachLayout.setOnClickListener(null)
            // Cleared after setOnClickListener(null), which would otherwise leave the view
            // clickable.
            chatViewHolder.attachLayout.isClickable = false
            chatViewHolder.attachLayout.setBackgroundResource(0)
        }
    }

    override fun onTimeUpdate(time: Long) {
    }

    fun getFirstVisiblePosition(): Int {
        // findFirstVisibleItemPosition returns -1 when nothing is visible. The last visible
        // position is used instead, and FileUtils.orZero covers a null layout manager.
        var pos = layoutManager?.findFirstVisibleItemPosition()
        if (pos != null && pos == -1) {
            pos = null
        }
        return pos
            ?: FileUtils.orZero(layoutManager?.findLastVisibleItemPosition())
    }

    override fun sendPendingMessages() {
        SendAllMessageAsSingleMessageUseCase(
            chat?.visitorid,
            true
        ).execute()
    }

    fun refreshChat2() {
        // The chat is reloaded by chatId so the flow starts from its current state.
        chat = LiveChatUtil.getChat(chatId)
        startConversationFlow(chat, LiveChatUtil.getChatConsentConfig())
    }

    override fun onDisplayCardImageClick(message: Message) {
        // Any failure while building or launching the intent is logged, not thrown.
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

    fun updateSendButton(forceDisable: Boolean) {
        // While the chat is still being opened and no form message is shown, leave the button as it is
        if (isFromStartChat() && viewModel.isChatOpeningApiInProgress() != false && chat != null
            && viewModel.messagesStateFlow.value.isNullOrEmpty()
            && viewModel.messagesStateFlow.value?.lastOrNull()?.meta?.isFormMessage != true
        ) {
            return
        }
        // Null only before the first call, so the first call always applies the listener,
        // background and alpha below even when the click-listener check would skip them.
        val show = sendButtonEnabled == null
        val sendEnabled = isWaitingForAgent()
        val isConsentPending = isTypingIndicatorNeeded()
        val handOffAvailable = isHandOffAvailable()
        // Clearing sendButtonEnabled makes the send icon be re-applied when hand-off later becomes
        // unavailable.
        if (handOffAvailable) {
            sendButtonEnabled = false
            // The microphone icon and tint are set once per switch into record mode, not on every
            // call.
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
        // Operator precedence matters here: with hand-off available, consent pending and no
        // forceDisable, this block is skipped and the button stays enabled. forceDisable always
        // disables it.
        if (!handOffAvailable || !isConsentPending || forceDisable) {
            if (!sendEnabled || forceDisable) {
                // The views are only touched when the enabled state actually changes, or on the
                // first call.
                if (chatViewHolder.sendLayout.hasOnClickListeners() || show) {
                    chatViewHolder.sendLayout.setOnClickListener(null)
                    chatViewHolder.sendLayout.setOnTouchListener(null)
                    chatViewHolder.sendLayout.setBackgroundResource(0)
                    chatViewHolder.sendButton.setAlpha(0.52f)
                }
                return
            }
        }
        // Re-enabling is skipped when a click listener is already set, so the ripple background is
        // not re-applied on every call.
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
        showMessageActions(message)
    }

    fun updateSubtitle() {
        // For status 3 or 4 the subtitle is "#<visitid> | <question>" when a visit id exists, e.g.
        // "#42 | Need help"; otherwise it is just the question.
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

    override fun openPrechatForm() {
        val prechatForm = PrechatFormFragment()
        val bundle = Bundle()
        bundle.putString("chid", chat?.chid)
        prechatForm.arguments = bundle
        // Without an activity there is no fragment manager, so the form is not shown.
        if (activity != null) {
            val transaction = (activity as FragmentActivity?)?.supportFragmentManager?.beginTransaction()
            // The form is added over the chat rather than replacing it, and it is back-stacked
            // under its class name so back returns to the chat.
            transaction?.add(R.id.siq_articles_framelayout, prechatForm, PrechatFormFragment::class.java.name)
                ?.addToBackStack(
                    PrechatFormFragment::class.java.name
                )?.commit()
        }
    }

    companion object

    class MessageOffset(
        val message: Message,
        val offset: Int,
    )

    /**
     * A bounded stack of reply scroll positions. With a limit of 3, adding A, B, C, D keeps B, C,
     * D, and pop returns D, then C.
     */
    private class MessageScrollDataHelper {
        private val lastScrolledReplyMessages: MutableList<MessageOffset> by lazy {
            mutableListOf()
        }

        // Only the most recent entries are kept
        private val maxScrollDataSize: Int
            get() = 3

        fun addScrollData(messageScrollData: MessageOffset) {
            if (lastScrolledReplyMessages.size >= maxScrollDataSize) {
                // At capacity the oldest entry, at index 0, is evicted before adding.
                lastScrolledReplyMessages.removeAt(0)
            }
            lastScrolledReplyMessages.add(messageScrollData)
        }

        fun clear() {
            lastScrolledReplyMessages.clear()
        }

        /**
         * Returns the most recently added entry, or null when empty.
         */
        fun pop(): MessageOffset? {
            return if (lastScrolledReplyMessages.isNotEmpty()) {
                lastScrolledReplyMessages.removeAt(lastScrolledReplyMessages.size - 1)
            } else null
        }
    }
}
