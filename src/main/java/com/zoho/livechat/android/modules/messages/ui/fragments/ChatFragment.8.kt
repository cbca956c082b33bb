package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.ConversationUtil
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import common.AppPrefs
import common.TimeUtil
import extensions.FileUtils
import extensions.ViewBackgroundUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listeners.AttachmentClickListener
import listeners.ChatActionListener
import listeners.DepartmentSelectionListener
import listeners.InputFocusListener
import listeners.MessageClickListener
import listeners.TransferChatListener
import requests.RequestCallback
import requests.UpdateMessageExtrasUseCase
import tasks.SendMessageTask
import app.chat.view.AttachmentViewHolder
import app.chat.view.ChatCountdownTimer
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    MessageClickListener,
    ChatActionListener,
    View.OnTouchListener,
    AttachmentClickListener,
    DepartmentSelectionListener,
    InputFocusListener,
    TransferChatListener {

    private var pendingPosition: Int? = null

    private var conversationId: String? = null
    private var coroutineJob: Job? = null

    private var autoScrollEnabled = false

    private lateinit var chatViewHolder: ChatViewHolder

    private var layoutManager: LinearLayoutManager? = null

    private var chat: SalesIQChat? = null

    private var actionBar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private var handler: Handler? = null
    private var refreshHandler: Handler? = null

    private var inputViewHolder: MenuViewHolder? = null

    private var chatInputHolder: AttachmentViewHolder? = null

    private var chatCountDownTimer: ChatCountdownTimer? = null

    private var isLoadingMore = false

    private var scrollPosition = 0

    private var overlayView: View? = null

    private var pendingText = ""

    private var isTyping = false

    val chatViewModel: ChatViewModel by viewModels()

    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener =
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                // This listener scrolls to the last row once, on the first layout where the
                // adapter has items, and then unregisters itself. Layouts with an empty adapter
                // leave it registered.
                if (autoScrollEnabled) {
                    val adapter = chatViewHolder.messagesRecycler.adapter

                    if (adapter != null && adapter.itemCount > 0) {
                        chatViewHolder.messagesRecycler.scrollToPosition(adapter.itemCount - 1)
                        removeLayoutListener()
                    }
                }
            }
        }

    companion object

    class MessageOffset(val message: Message, val offset: Int)

    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        /**
         * Every message posted to this handler redraws the bottom view, whatever its what or arg
         * values are.
         */
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private fun removeLayoutListener() {
        // The flag guards against a second removal, and clearing it stops any later layout pass
        // from scrolling.
        if (autoScrollEnabled) {

            chatViewHolder.messagesRecycler.viewTreeObserver.removeOnGlobalLayoutListener(
                layoutListener
            )
            autoScrollEnabled = false
        }
    }

    private fun transferChat(newDepartment: Department) {
        // Both network and a chat are required. Otherwise only a toast is shown and nothing is
        // persisted.
        if (AppPrefs.isNetworkAvailable() && FileUtils.isNotNull(chat)) {
            // hide input keyboard
            if (FileUtils.isNotNull(chatViewHolder.msgEditText)) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }

            // persist new department data in chat and save it in db
            chat?.setDeptid(newDepartment.id)
            chat?.setDepartmentName(newDepartment.name)
            CursorUtility.syncConversation(chat)
            val time = TimeUtil.getCurrentTime()

            // insert transfer chat intimation message in db
            val message = Message.createMessage(chat!!.convID, chat?.visitorid, chat!!.chid, Message.Type.Text, Message.Status.Sending, time, "", newDepartment.name, time, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())
            // The second argument is true only when the list is showing its first row.
            chatViewModel.addMessageAsync(message, (firstVisiblePosition == 0))

            // send API call to transfer chat
            val transferChatTask = SendMessageTask(chat, LiveChatUtil.getAVUID(), newDepartment.name, message.id)
            transferChatTask.setListener(this)
            transferChatTask.start()
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendTextMessage(enteredTextMessage: String) {
        if (!isTyping) {
            isTyping = true
        }

        // The pending text is cleared before branching, so it is lost even on branches that send
        // nothing.
        pendingText = ""

        if (chat == null) {
            sendPendingMessage(enteredTextMessage)
            updateQueueLayout()
            handleBottomView()
        } else if (chat?.status == 2) {

            // Check if credit mask enabled then show warning popup if message has
            // credit card number(s) else send prompt the consent
            if (LiveChatUtil.creditCardMaskEnabled() && LiveChatUtil.hasCreditCardNumberOccurence(
                    enteredTextMessage
                )
            ) {

                // Choosing OK clears the input and sends only the masked text. Choosing Cancel
                // hands the raw text to onSendUnmaskedMessage.
                MobilistenAlertDialog.show(context,
                    text = getString(R.string.livechat_gdpr_creditcardmask),
                    positiveText = getString(R.string.livechat_gdpr_creditcardmask_ok),
                    positiveClick = { _, _ ->
                        chatViewHolder.msgEditText.setText("")
                        sendOutgoingMessage(LiveChatUtil.getMaskedMessage(enteredTextMessage))
                    },
                    negativeText = getString(R.string.livechat_gdpr_creditcardmask_cancel),
                    negativeClick = { dialog, _ ->
                        onSendUnmaskedMessage(
                            enteredTextMessage,
                            dialog
                        )
                    }
                )

            } else {
                sendWithConsent(enteredTextMessage)
            }

        } else if (chat?.status == 7) {
            sendQueuedMessage(enteredTextMessage)
            updateQueueLayout()
            handleBottomView()
        } else if (chat?.status == 6) {
            chatViewHolder.msgEditText.setText("")
            sendRetryMessage(enteredTextMessage)
            updateQueueLayout()
            this.handleBottomView()
        } else if (chat?.status == 4 || chat?.status == 3) {
            // With reopen disabled, these statuses do nothing, and the typed text stays in the
            // field. Statuses not listed in this chain are ignored the same way.
            if (LiveChatUtil.isReopenEnabled()) {
                updateTitle()
                chat?.setDraft("")
                chat?.setAttenderName("")
                chat?.setAttenderEmail("")
                chat?.setAttenderid("")
                chat?.setAttenderImgkey("")
                chatViewHolder.msgEditText.setText("")

                // The reopen question is sent first because its returned time becomes the chat's
                // last message time. That same time is then passed on as a string to
                // onQuestionClick.
                val lastMsgTime = sendReopenQuestion(enteredTextMessage)
                chat?.setLastmsgtime(lastMsgTime)
                // The status and attender fields are reset in memory and persisted once by this
                // sync, before the refresh broadcast tells listeners to reload.
                chat?.setStatus(1)
                CursorUtility.syncConversation(chat)

                val localBroadCastIntent = Intent("receivelivechat")
                localBroadCastIntent.putExtra("message", "refreshchat")
                localBroadCastIntent.putExtra("chid", chat?.chid)
                // The refresh broadcast is skipped when no application instance is available; the
                // local state has already been saved either way.
                ZohoLiveChat.getApplicationManager()?.application?.let { application ->
                    LocalBroadcastManager.getInstance(application)
                        .sendBroadcast(localBroadCastIntent)
                }

                chat?.chid?.let { chatId ->

                    chatViewModel.deleteMessage(chatId, Message.Type.Feedback)

                    onQuestionClick(
                        chatId,
                        enteredTextMessage,
                        lastMsgTime.toString()
                    )
                }
            }
        } else if (chat?.status == 1 || chat?.status == 5) {
            if (LiveChatUtil.isFormContextStarted()) {
                sendWithConsent(enteredTextMessage, true)
            } else {
                chat?.setDraft("")
                chat?.setQuestion(enteredTextMessage)
                CursorUtility.syncConversation(chat)

                chatViewHolder.msgEditText.setText("")

                val time = TimeUtil.getCurrentTime()
                val messageSender = Message.createMessage(chat!!.convID, chat?.visitorid, chat!!.chid, Message.Type.Text, Message.Status.Sending, time, "", enteredTextMessage, time, time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName())

                // The message goes straight out only when the chat has a real id (not "temp_chid",
                // compared ignoring case) and was not triggered. Anything else goes through the
                // consent path, with the flag asking for the message to be inserted.
                if (!chat?.chid.equals("temp_chid", true) && chat?.isTriggeredChat == false) {
                    sendMessage(chat, messageSender)
                } else {
                    sendOrPromptConsent(chat, messageSender, true)
                }
            }
        }
    }

    private fun submitFeedback(message: String, questionId: String) {
        UpdateMessageExtrasUseCase(message, chat?.visitorid, questionId, chat?.chid, object : RequestCallback {
            // Only failures are reported to the user; completion and success have no visible
            // effect.
            override fun onFailure(chatId: String?, errorCode: Int, errormessage: String?) {
                showErrorForChat(chatId, errorCode)
            }

            override fun onComplete() {
            }

            override fun onSuccess() {
            }

        }).execute()
    }

    private fun startNewConversation(chat: SalesIQChat) {
        val departmentId = chat.deptid
        // Without a department id no conversation starts: the problem is logged and toasted, and
        // conversationId keeps its old value.
        if (FileUtils.isNotNull(departmentId)) {
            conversationId = chat.convID
            chatViewModel.startNewConversation(
                chat.convID,
                chat.deptid!!,
                chat.status,
                chat.attenderEmail,
                chat.attenderid,
                chat.isBotAttender
            )
        } else {
            LiveChatUtil.log("Department Id is Null")
            val message = getString(R.string.mobilisten_general_failure_error)
            MobilistenUtil.showToast(message, Toast.LENGTH_LONG)
        }
    }

    private fun showChatConsentDialog(chat: SalesIQChat, chatConsentConfig: Int) {
        val isConsentGiven = AppPrefs.getPreferences()?.getBoolean("chat_gdpr_consent", false)
        // The dialog shows only when the config is 1 and the stored flag reads false; if the
        // preferences object is null the comparison fails and the session resets with no prompt.
        if (chatConsentConfig == 1 && isConsentGiven == false) {
            var consentMessage: SpannableString =
                SpannableString(getString(R.string.livechat_gdpr_chatconsent))
            val learnMore: String = getString(R.string.livechat_gdpr_learnmore)
            val policyUrl = LiveChatUtil.getChatConsentPolicyUrl()
            if (!TextUtils.isEmpty(policyUrl)) {
                // The link text is appended after a space, so both spans cover the last
                // learnMore.length characters. With a 20-character message and a 10-character
                // link, the text is 31 long and the spans run from 21 to 31.
                consentMessage = SpannableString((consentMessage.toString() + " " + learnMore))
                consentMessage.setSpan(
                    PlainLinkSpan(policyUrl),
                    consentMessage.length - learnMore.length,
                    consentMessage.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                val colorSpan = ForegroundColorSpan(
                    ThemeUtils.getAccentColor(this.activity)
                )

                consentMessage.setSpan(
                    colorSpan,
                    consentMessage.length - learnMore.length,
                    consentMessage.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            MobilistenAlertDialog.show(context,
                title = getString(R.string.livechat_gdpr_chatconsent_title),
                text = consentMessage,
                positiveText = getString(R.string.livechat_gdpr_chatconsent_accept),
                positiveClick = { dialog, _ ->
                    onConsentAccepted(chat, dialog)
                },
                negativeText = getString(R.string.livechat_gdpr_chatconsent_decline),
                negativeClick = { dialog: DialogInterface, _: Int ->
                    onConsentDeclined(
                        chat,
                        dialog
                    )
                },
                textColor = ThemeUtils.getColor(context, R.attr.siq_chillie_red)
            )
        } else {
            resetChatSession(chat)
        }
    }


    private fun applyWindowInsets() {
        getActivityRootView()?.let { it ->
            if (!isKeyboardVisible()) {
                ViewCompat.setOnApplyWindowInsetsListener(it) { v: View, insets: WindowInsetsCompat ->
                    onApplyWindowInsets(
                        v,
                        insets
                    )
                }
            }
        }
    }

    private fun startConversationFlow(
        chat: SalesIQChat,
        message: Message?,
        insertMessage: Boolean
    ) {
        // The overlay is removed synchronously, before the coroutine starts, so it is gone even if
        // the launched work is delayed.
        overlayView?.let { ViewBackgroundUtil.removeView(it) }
        overlayView = null

        lifecycleScope.launch {

            chatViewHolder.msgEditText.setText("")

            if (FileUtils.isNotNull(chat)) {


                // The new message is stored before the first message is looked up. When no message
                // is passed in, the first stored message is used instead.
                if (insertMessage && message != null) {
                    chatViewModel.addMessage(message)
                }

                val department = DepartmentsUtil.getDepartment(chat.deptid)

                val firstMessage: Message? =
                    message ?: chatViewModel.getFirstMessage(null, chat.chid)


                // An unavailable department with a positive waiting time stops here. The form is
                // marked complete and the temporary id is reported, but updateChat is not called.
                if (FileUtils.isNotNull(department) && !department!!.isAvailable && LiveChatUtil.getChatWaitingTime() > 0) {

                    LiveChatUtil.setFormContextCompleted()

                    notifyTemporaryChatId(chat.chid)
                } else {

                    if (FileUtils.isNotNull(firstMessage)) {
                        if (chat.deptid == null) {
                            if (FileUtils.isNotNull(ConversationUtil.getDepartments())) {
                                applyTrigger(chat.isTriggeredChat)
                            } else {
                                if (LiveChatUtil.isFormEnabled()) {
                                    // The departments are synced first. A single department
                                    // updates the chat directly, while several go through
                                    // applyTrigger. If the sync still yields no departments,
                                    // nothing happens.
                                    LiveChatUtil.syncFormConfiguration {
                                        if (FileUtils.isNotNull(ConversationUtil.getDepartments())) {
                                            if (LiveChatUtil.hasOnlySingleDepartment(this@ChatFragment.chat?.convID, ConversationUtil.getDepartments())) {
                                                updateChat(chat)
                                            } else {
                                                applyTrigger(chat.isTriggeredChat)
                                            }
                                        }
                                    }
                                }
                            }
                        } else {

                            val lastMessage =
                                chatViewModel.getLastMessage(null, chat.chid)

                            // The chat is updated only when the latest stored message did not
                            // fail, so a failed send leaves the form context open.
                            if (lastMessage?.status != Message.Status.Failure) {
                                LiveChatUtil.setFormContextCompleted()
                                updateChat(chat)
                            }
                        }
                    }
                }
            }
        }
    }

}
