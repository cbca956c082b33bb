package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import common.AppPrefs
import common.TimeUtil
import extensions.isValid
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listeners.AttachmentActions
import listeners.BundleFactory
import listeners.ChatViewListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import listeners.MessageActionListener
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatCountdownTimer
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, AttachmentActions, MessageActionListener,
    View.OnTouchListener, InputCardListener, BundleFactory, GetMessageUseCase,
    ChatViewListener {

    /**
     * Pairs a message with an integer offset. Both are fixed at construction.
     */
    class MessageOffset(
        private val message: Message,
        private val offset: Int,
    ) {
        fun getMessage(): Message = message

        fun getOffset(): Int = offset
    }

    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var messagesAdapter: MessagesAdapter? = null
    private var chat: SalesIQChat? = null
    private var actionBar: androidx.appcompat.app.a_2? = null
    private var toolbar: Toolbar? = null
    private var handler: Handler? = null
    private var refreshHandler: Handler? = null
    private var inputViewHolder: MenuViewHolder? = null
    private var countdownTimer: ChatCountdownTimer? = null
    private var attachmentHolder: AttachmentViewHolder? = null
    private var isLoadingMore = false
    private var pendingCount = 0
    private var chatId: String? = null
    private var overlayView: View? = null
    private var pendingText: String = ""
    private var isTyping: Boolean = false
    private var coroutineJob: Job? = null
    private var hasHandOff = false

    /**
     * Bound to the main looper, so handleBottomView touches views on the UI thread whichever
     * thread posts the message.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private fun setChatViewPercentage(percentage: Float) {
        // percentage runs from 0 to 100 and is stored as a fraction: 50 becomes 0.5.
        chatViewHolder.editReplyLayout.updateLayoutParams<ConstraintLayout.LayoutParams> {
            this.W = percentage / 100f
        }

        // At zero the height is also forced to 0, and a layout pass is requested for the change.
        if (percentage == 0f) {
            chatViewHolder.editReplyLayout.layoutParams.height = 0
            chatViewHolder.editReplyLayout.requestLayout()
        }
    }

    private fun markLastMessageAsRead() {
        MobilistenCoroutine.getScope().launch {
            // Only messages from others that are unread, not from a bot, and have a unique ID
            // containing "_" qualify. The first match in the state flow's list is taken.
            val lastMessage = getChatViewModel().messagesStateFlow.value?.firstOrNull { msg ->
                return@firstOrNull msg?.sender != LiveChatUtil.getAnnonID() &&
                        msg?.isRead != true &&
                        msg != null && !msg.isBot &&
                        msg.uniqueID.isValid() &&
                        msg.uniqueID.contains("_")
            }

            // A read receipt goes out only when chat status is 2, a visitor ID exists and read
            // receipts are enabled in preferences.
            val shouldSendRead = lastMessage.isValid() &&
                    chat.isValid() &&
                    chat?.status == 2 &&
                    chat?.visitorid.isValid() && AppPrefs.isReadReceiptEnabled()


            if (shouldSendRead) {
                // shouldSendRead has already required lastMessage and the visitor ID to be valid
                // before they are dereferenced here.
                getChatViewModel().readMessage(
                    chat?.visitorid!!,
                    lastMessage!!.uniqueID
                )
            }
        }
    }

    /**
     * Focus is cleared from the input before the sheet opens. Edit, delete and reply are offered
     * only as the view model enables them.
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

    private fun sendQuestion(
        chat: SalesIQChat?,
        message: String,
        chatConsentConfig: Int,
        isAvailable: Boolean,
        respondedMessage: Message.RespondedMessage?
    ) {
        val pref = AppPrefs.getSharedPreferences()
        val isGdprAccepted: Boolean? = pref?.getBoolean("chat_gdpr_consent", false)

        lateinit var question: Message
        val time = TimeUtil.currentTimeMillis()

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

            // The dialog appears only when consent is required and the stored flag reads false. If
            // the preferences are unavailable the flag is null, and the message is sent without
            // asking.
            if (chatConsentConfig == 1 && isGdprAccepted == false) {
                var chat_gdpr_content = SpannableString(LiveChatUtil.getChatConsentContent())
                if (chat_gdpr_content.isEmpty()) chat_gdpr_content =
                    SpannableString(getString(R.string.livechat_gdpr_chatconsent))

                val gdpr_learn_more = getString(R.string.livechat_gdpr_learnmore)
                val policyUrl: String? = LiveChatUtil.getChatConsentPolicyUrl()
                var chat_gdpr_learnmore: SpannableString

                // Without a policy URL the dialog shows the consent text alone, with no "learn
                // more" part.
                if (!TextUtils.isEmpty(policyUrl)) {
                    chat_gdpr_learnmore = SpannableString(chat_gdpr_content.toString() + " " + gdpr_learn_more)

                    // The link covers only the appended text: it starts one past the content
                    // length to skip the joining space. With content "Agree" (length 5), the link
                    // runs from index 6 to the end.
                    chat_gdpr_learnmore.setSpan(
                        ThemedLinkSpan(policyUrl, this),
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
                        // On accept, consent is saved before the message is added and synced, so
                        // the next question skips this dialog.
                        getChatViewModel().addMessageAsync(question, getFirstVisiblePosition() == 0)
                        CursorUtility.syncConversation(salesIQChat)
                        // Inside this lambda, chat is the chat parameter, which shadows the
                        // property. The message fields above come from the property.
                        chat?.let {
                            // The message is sent when an operator is available or no waiting time
                            // is configured. Otherwise the chat is recorded as a missed
                            // conversation.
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
                    negativeButtonText = negativeButtton,
                    negativeButtonClickListener = DialogInterface.OnClickListener { dialog, which ->
                        arguments?.remove("is_from_start_chat")
                        dialog.dismiss()

                        // On decline, the typed text goes back into the input so it is not lost.
                        // With an overlay shown, the send button is disabled instead.
                        if (overlayView == null) {
                            val messageEditText = chatViewHolder.msgEditText
                            setMessageText(messageEditText, message)
                        } else {
                            updateSendButton(false)
                        }
                    },
                    negativeButtonColor = ThemeUtils.getThemeColor(context, R.attr.siq_chillie_red),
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
                // Without the consent step the message is added blocking, so the queue layout
                // below sees it before sending.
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

    private fun startCountdown(
        startTime: Long,
        endTime: Int
    ) {
        var timerDuration = LiveChatUtil.getTimeRemaining(
            startTime,
            endTime
        )

        // Any running timer is cancelled first, so only one countdown drives the listener.
        if (countdownTimer.isValid()) {
            countdownTimer?.cancel()
        }

        // A negative remaining time switches to the queue countdown. The timer below still starts,
        // with zero duration.
        if (timerDuration < 0) {
            startQueueCountdown()
        }

        // Duration must be non-negative
        timerDuration *= 1000
        if (timerDuration < 0) {
            timerDuration = 0
        }

        countdownTimer = ChatCountdownTimer(
            timerDuration,
            1000
        )
        countdownTimer?.setListener(this)
        countdownTimer?.start()

    }

    /**
     * limit is formatted into the error text. The positive button runs the caller's listener.
     */
    private fun showFileLimitError(limit: Int, positiveButtonOnClickListener: DialogInterface.OnClickListener) {
        val message =
            String.format(getString(R.string.mobilisten_minimum_file_selection_limit_error), limit)

        MobilistenAlertDialog.show(
            context,
            message = message,
            positiveButtonText = getString(R.string.mobilisten_file_upload_dialog_error_select_text),
            positiveButtonClickListener = positiveButtonOnClickListener,
            negativeButtonText = getString(R.string.mobilisten_file_upload_dialog_error_cancel_text)
        )
    }

    private fun enableChatInput() {
        isTyping = false
        // The timer is reset only while the adapter reports no connection.
        if (!LiveChatAdapter.isConnected()) {
            TimeUtil.resetTimer()
        }
        chatViewHolder.reopenGroup.visibility = View.GONE
        updateTitle()
        chatViewHolder.bottomLayout.visibility = View.VISIBLE
        chatViewHolder.textFileInputLayout.visibility = View.VISIBLE
        chatViewHolder.textFileInputLayout.alpha = 1f
        chatViewHolder.msgEditText.isEnabled = true
        chatViewHolder.msgEditText.addTextChangedListener(this)
        // After Done or Enter the keyboard is hidden, and false is returned so the default editor
        // action still runs.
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

    private fun getFileSize(uri: Uri): Long {
        var fileSize: Long = -1
        val documentFile = context?.let { DocumentFile.fromSingleUri(it, uri) }
        if (documentFile != null && documentFile.exists() && !documentFile.isDirectory) {
            fileSize = documentFile.length()
        }
        // -1 here means the document file gave no size, because it was null, missing or a
        // directory. The content resolver's SIZE column is then tried. If both fail, -1 is
        // returned.
        if (fileSize == -1L) {
            val returnCursor = activity?.contentResolver?.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            if (returnCursor != null && returnCursor.moveToFirst()) {
                val sizeIndex: Int = returnCursor.getColumnIndex(OpenableColumns.SIZE)
                fileSize = returnCursor.getLong(sizeIndex)
            }
            returnCursor?.close()
        }
        return fileSize
    }

    companion object {
        private fun resumeIfVisible(
            isVisible: Boolean,
            fragment: ChatFragment,
        ) {
            // Scroll and refresh happen only when the fragment is visible.
            if (isVisible) {
                fragment.scrollToTopAndRefresh()
            }
        }
    }
}
