package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.ui.ConversationsHelper
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.modules.messages.ui.helpers.BottomViewHelper
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.modules.uts.ui.helpers.UtsHelper
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.livechat.android.utils.ThemeUtils
import interfaces.AttachmentActions
import interfaces.BundleFactory
import interfaces.ConversationListener
import interfaces.GetMessageUseCase
import interfaces.InputCardListener
import interfaces.InputStateListener
import common.AppPrefs
import common.TimeUtil
import extensions.ColorUtil
import extensions.FileUtils
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder
import tasks.SendMessageTask
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Fragment that represents the chat window for an on-going conversation.
 */
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    AttachmentActions, ConversationListener, View.OnTouchListener,
    InputCardListener, BundleFactory, GetMessageUseCase, InputStateListener {


    class MessageOffset(val message: Message, val offset: Int)

    lateinit var viewModel : ChatViewModel
    private var hasHandOff: Boolean = false

    private var chat: SalesIQChat? = null

    private var refreshHandler: Handler? = null

    private var menuViewHolder: MenuViewHolder? = null

    private var audioRecorder: WavAudioRecorder? = null

    private var isLoadingMore: Boolean = false
    private var pendingCount: Int = 0

    private var inputFocused: Boolean = false
    private val helper by lazy { BottomViewHelper() }

    private var pendingText: String? = ""
    private var isTyping: Boolean = false

    private var actionBar: androidx.appcompat.app.a_2? = null
    private var scrollListener: MessagesScrollListener? = null
    private var layoutManager: LinearLayoutManager? = null
    private var messagesAdapter: MessagesAdapter? = null
    private lateinit var chatViewHolder: ChatViewHolder

    /**
     * Any message posted to this handler, whatever its content, re-runs handleBottomView on the
     * main looper, so the view updates there stay on the UI thread.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: android.os.Message) {
            handleBottomView()
        }
    }

    /**
     * Formats a queue wait given in milliseconds. Seconds are shown only when there are no hours,
     * and the unit follows the largest non-zero part. For example, 3,725,000 ms gives 1 h, 2 m and
     * 5 s, shown as "01:02" plus the hour unit. 65,000 ms gives "01:05" plus the minute unit.
     * Under 1,000 ms every part is zero, the string stays empty and the banner is left unchanged.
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
                // The bold span starts at the first occurrence of the time text in the formatted
                // banner string.
                val start = hourString.indexOf(timeinString)
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + timeinString.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                val textcolor: Int =
                    ColorUtil.getColorAttribute(chatViewHolder.parentLayout.context,R.attr.siq_chat_queuebanner_subtitle_textcolor)

                // The colour span covers the last timeinString.length characters of the builder.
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
     * When the network is unavailable, only a toast is shown; the message is neither added to the
     * list nor sent.
     */
    override fun sendTextMessage(messageText: String, isEdit: Boolean) {
        if (AppPrefs.isNetworkAvailable()) {
            if (FileUtils.isNotNull(chatViewHolder.msgEditText)) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            val deleteMessageTime: Long = TimeUtil.getCurrentTime()
            // The current time is used as the new message's time.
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
                // The second argument is true only when the first visible position is 0.
                getChatViewModel().addMessageAsync(it,getFirstVisiblePosition() == 0)
            }
            var task: SendMessageTask? = null
            val proActiveChid: String? = AppPrefs.getPreferences()?.getString(
                "proactive_chid",null
            )
            // The target chat is chosen in order: the proactive chat ID when it is stored and a
            // proactive form context has started, then "temp_chid", then chatId or
            // "trigger_temp_chid" when chatId is null.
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
            // A send task is created only when the new message has an ID. A null message means
            // nothing is added and nothing is sent.
            message?.id?.let {
                task = SendMessageTask(
                    sChat, LiveChatUtil.getAVUID(), isEdit.toString(), it
                )
            }
            task?.setListener(this)
            task?.start()
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT)
                .show()
        }
    }

    private var conversationId: String? = null
    private var departmentId: String? = null
    private var conversationId2: String? = null
    private var chatId: String? = null
    private var lastMessage: Message? = null

    fun handleBottomView(){
        // The bottom view gets the messages list only for status 2 with a non-bot attender; every
        // other case passes null.
        if (chat != null && chat?.status == 2) {
            if (!chat!!.isBotAttender) {
                helper.updateBottomView(chatViewHolder.messagesRecycler)
            } else {
                helper.updateBottomView(null)
            }
        } else {
            helper.updateBottomView(null)
        }
        // Statuses 3 and 4 reset the input, and the reopen option appears only when reopen is
        // allowed and enabled, multiple chats are not restricted and the conversation has started.
        if ((FileUtils.isNotNull(chat) && (chat?.status == 4 || chat?.status == 3))) {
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
            // While older messages are loading, the bottom layout's visibility is left as it is.
            if (!isLoadingMore) {
                chatViewHolder.bottomLayout.visibility = View.VISIBLE
                chatViewHolder.audioInput.visibility = View.GONE
                chatViewHolder.textFileInputLayout.visibility = View.VISIBLE
            }
            if (shouldHideInput()) {
                // The keyboard stays open when the last message is an input card, so that card can
                // still be answered.
                if (lastMessage == null || !lastMessage!!.isInputCard) {
                    LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
                }
                chatViewHolder.textFileInputLayout.alpha = 0.38f
                // The text watcher and editor action are detached, so disabled input raises no
                // typing callbacks.
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.setOnEditorActionListener(null)
                chatViewHolder.msgEditText.isEnabled = false
                updateSendButton(forceDisable = true)
                getChatViewModel().getLastOperatorMessage {
                    if (FileUtils.isNotNull(it?.meta)) {
                        val action = it?.meta?.action
                        // A "pending" action from the last operator message clears the input
                        // actions and shows a wait hint instead of the bot input hint.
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
                        if ((!this.isFromStartChat() || getChatViewModel().isChatOpeningApiInProgress() == false) &&
                            (chat == null || !getChatViewModel().getMessagesStateFlow().value.isNullOrEmpty())
                        ) {
                            true
                        } else {
                            getChatViewModel().getMessagesStateFlow().value?.lastOrNull()?.meta?.isFormMessage == true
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
                        // Done or an Enter key-down only hides the keyboard and consumes the
                        // event; it does not send the text.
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
                // The saved draft is restored only for a chat whose status is not 4, and only when
                // no reply or edit is in progress, so it never overwrites reply or edit text.
                if (FileUtils.isNotNull(chat) && (chat!!.status != 4 && !TextUtils.isEmpty(
                        chat?.draft
                    )) && getChatViewModel().getReplyMessageUId().value.isNullOrEmpty() && getChatViewModel().getCurrentEditMessage().value?.uniqueID.isNullOrEmpty()
                ) {
                    setMessageText(chatViewHolder.msgEditText, chat?.draft)
                }
                chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
                // The send button is forced off whenever message input was disabled above.
                updateSendButton(forceDisable = !hasBotEnded)
            }
            updateAttachmentButton()
            updateAdvertiseBadge()
        }
    }

}
