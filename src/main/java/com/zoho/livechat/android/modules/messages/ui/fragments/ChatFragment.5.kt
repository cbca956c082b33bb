package com.zoho.livechat.android.modules.messages.ui.fragments

import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import com.zoho.livechat.android.R
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.ChatConstants
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.DepartmentUtils
import bx.ChatTransfer
import dx.AppPrefs
import dx.TimeUtil
import f00.FileUtils
import f00.FileSizeFormatter
import java.util.UUID
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, d00.AttachmentActions, d00.ChatEventListener, View.OnTouchListener, d00.InputCardListener, d00.BundleFactory, d00.GetMessageUseCase, d00.ChatCallbacks {

    private var departmentId: String? = null
    private var departmentName: String? = null
    private var conversationId: String? = null
    private var isBotFileUpload = false
    private lateinit var chatViewHolder: ChatViewHolder

    private var chat: SalesIQChat? = null
    private var handler: Handler? = null
    private var inputViewHolder: MenuViewHolder? = null
    private var isFormShown = false
    private var chatId: String? = null
    private var pendingText: String = ""
    private var isTyping = false
    private var isAttachmentPending = false

    companion object {

        @JvmStatic
        private fun onRetryClicked(fragment: ChatFragment, message: Message.RespondedMessage?, messageText: String, di: DialogInterface, i: Int) {
            // Consent is saved before the retry so the resent message is not held for consent
            // again. A non-null message is resent in place rather than sent as a new one.
            fragment.saveGdprConsent()
            if (message != null) {
                fragment.handleOutgoingMessage(messageText, message)
            } else {
                fragment.sendMessage(messageText)
            }
            fragment.updateQueueLayout()
        }

        // Requests a transfer of the current chat to an operator and hides the hand-off banner
        @JvmStatic
        private fun onHandOffClicked(fragment: ChatFragment, v: View) {
            // The transfer is requested only while connected. Otherwise the banner stays visible
            // so the hand-off can be tried again.
            if (LiveChatAdapter.getConnectionStatus() == LiveChatAdapter.Status.CONNECTED) {
                ChatTransfer(fragment.chat?.visitorid, fragment.chat?.deptid, fragment.chat?.chid, ChatTransferCallback(fragment)).execute()
                fragment.chatViewHolder.getHandOffBanner().visibility = View.GONE
            }
        }

        @JvmStatic
        private fun onDialogDismissed(fragment: ChatFragment, di: DialogInterface) {
            // Dismissing the dialog goes through the same path as a cancelled activity result for
            // request code 305, with no data.
            fragment.onActivityResult(305, Activity.RESULT_CANCELED, null)
        }
    }

    /**
     * The handler is bound to the main looper so handleBottomView always runs on the UI thread.
     * Every message triggers it, whatever its contents.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    class MessageOffset(val message: Message, val offset: Int)

    private fun canShowTypingIndicator(): Boolean {
        if (AppPrefs.isChatEnabled() && getChatViewModel().getCurrentEditMessage().value == null) {
            val isChatActive: Boolean
            if (ChatConstants.isInputAlwaysEnabled()) {
                isChatActive = true
            } else {
                // Unless input is always enabled, a chat counts as active only when it exists and
                // its status is none of 3, 4, 6 or 7.
                isChatActive = FileUtils.isNotNull(chat) && (chat?.status != 7 && chat?.status != 6 && chat?.status != 3 && chat?.status != 4)
            }

            var canShow = if (isChatActive) !shouldHideInput() else isChatActive
            // The indicator stays hidden while a form context runs for a known visitor, and while
            // the chat still carries the "temp_chid" placeholder id.
            canShow = if (canShow && !(FileUtils.isNotNullOrEmpty(chat?.visitorid) && LiveChatUtil.isFormContextStarted())) {
                !(FileUtils.isNotNull(chat) && "temp_chid".equals(chat?.chid, true)) && canShow
            } else {
                false
            }

            // A typing entry already at the end of the list suppresses a second indicator.
            if (FileUtils.isNotNull(chat)) {
                val entry = getChatViewModel().getMessagesStateFlow().value
                val currentMessage = entry?.lastOrNull()
                if (currentMessage?.isTyping == true) {
                    canShow = false
                }
            }

            return canShow
        }
        return false
    }

    private fun isTypingIndicatorNeeded(): Boolean {
        return canShowTypingIndicator()
    }

    private fun showFileSizeLimitDialog(isBotFileUpload: Boolean = false, positiveButtonOnClickListener: DialogInterface.OnClickListener? = null) {
        activity?.let {
            MobilistenAlertDialog.show(it, null,
                if (isBotFileUpload) getString(R.string.mobilisten_bot_file_upload_size_limit_exceeded, FileSizeFormatter.format(10485760L)) else getString(R.string.mobilisten_file_upload_size_limit_exceeded, FileSizeFormatter.format(50000000L)),
                getString(R.string.mobilisten_file_upload_dialog_error_select_text),
                positiveButtonOnClickListener, null,
                getString(R.string.mobilisten_file_upload_dialog_error_cancel_text))
        }
    }

    private fun sendNewConversationMessage(message: String, messageStringResourceId: Int? = null) {
        // An existing conversation id is reused. Only the first message creates a UUID and a
        // placeholder chat id, which later checks treat as not yet started.
        val id = conversationId ?: UUID.randomUUID().toString()
        val cId = chatId ?: "temp_chid"

        conversationId = id
        getChatViewModel().setAndRefreshCurrentConversationData(id, cId)

        val chat = SalesIQChat(id, cId, null, TimeUtil.getCurrentTime(), 1).apply {
            deptid = departmentId
            departmentName = this@ChatFragment.departmentName
            topSyncCompleted = true
            question = message
        }

        val brandingPreChatForm = ChatConstants.getBrandingPreChatForm()
        val customPreChatForm = ChatConstants.getCustomPreChatForm()
        val attenderName = when {
            // The branding form wins over the custom form. A name that is empty or only whitespace
            // or control characters falls back to the default introduction name.
            FileUtils.isNotNull(brandingPreChatForm) -> brandingPreChatForm?.getName()?.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() }
                ?: getString(R.string.livechat_messages_prechatform_introduction_name)
            FileUtils.isNotNull(customPreChatForm) -> customPreChatForm?.getName()?.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() }
                ?: getString(R.string.livechat_messages_prechatform_introduction_name)
            else -> null
        }

        chat.lastmsgtime = TimeUtil.getCurrentTime()
        CursorUtility.syncConversation(chat)
        this.chat = chat

        val messageEntity = Message.createMessage(chat.convID, chat.visitorid, chat.chid, Message.Type.Question, Message.Status.Sending, chat.time, "", message, chat.time, chat.time, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), messageStringResourceId)

        if (ChatConstants.isPreChatFormEnabled() || (LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatConstants.getSuggestions())
                        && (LiveChatUtil.hasOnlySingleDepartment(chat.convID, brandingPreChatForm)
                        || LiveChatUtil.hasOnlySingleDepartment(chat.convID, customPreChatForm)
                        || FileUtils.isNotNullOrBlank(chat.deptid)))) {
            // The message is added asynchronously here and stays in Sending status until consent
            // and sending complete.
            getChatViewModel().addMessageAsync(messageEntity, getFirstVisiblePosition() == 0)
            ChatConstants.setConversationPending(false)
            val departmentEntity = DepartmentUtils.getDepartments(false, null, chat.convID)[0]
            chat.deptid = departmentEntity.id
            chat.departmentName = departmentEntity.name
            if (ChatConstants.isPreChatFormEnabled()) {
                chat.attenderName = attenderName
            }
            chat.lastmsgtime = TimeUtil.getCurrentTime()
            CursorUtility.syncConversation(chat)
            // this.chat is reloaded from storage by chat id, while the rest of this branch keeps
            // using the local instance.
            this.chat = LiveChatUtil.getChat(cId)
            sendOrPromptConsent(chat, getChatViewModel().getQuestionBlocking(chat.chid), false)
        } else {
            // This path stores the question as already Sent and waits for the write before the
            // introduction message follows.
            getChatViewModel().addMessageBlocking(messageEntity.copy(status = Message.Status.Sent))
            sendIntroductionMessage(false)
        }
    }

    private fun hasPendingEditChanges(): Boolean {
        val canSend = if (AppPrefs.isChatEnabled()) {
            if (!FileUtils.isNotNull(chat)) {
                // Without a chat, sending needs a visitor WMS id and text that is not blank.
                FileUtils.isNotNull(getVisitorWmsId()) && chatViewHolder.getMessageEditText().text.toString().trim { it <= ' ' }.isNotEmpty()
            } else {
                var hasText = chatViewHolder.getMessageEditText().text.toString().trim().isNotEmpty() && !shouldHideInput()
                if (!hasText) {
                    if (chat?.status == 1) {
                        hasText = FileUtils.isNotNull(getVisitorWmsId()) && chatViewHolder.getMessageEditText().text.toString().trim { it <= ' ' }.isNotEmpty()
                    }
                } else {
                    val entry = getChatViewModel().getMessagesStateFlow().value
                    val lastMessage = entry?.lastOrNull()
                    if (lastMessage != null) {
                        val isVisitorFormMessage = LiveChatUtil.isFormContextStarted() && chat?.status != 2 && FileUtils.isNotNull(getVisitorWmsId()) && getVisitorWmsId().equals(lastMessage.sender, true)
                        if (isVisitorFormMessage || lastMessage.isTyping == true) {
                            // A visitor form message re-enables sending only after it is 30000 ms
                            // old. For clientTime 1,000,000, text counts from time 1,030,001 on.
                            hasText = FileUtils.isNotNull(getVisitorWmsId()) && getVisitorWmsId().equals(lastMessage.sender, true) && FileUtils.isNotNull(ChatConstants.getBrandingPreChatForm()) && lastMessage.clientTime + 30000 < TimeUtil.getCurrentTime()
                        }
                    }
                }
                hasText
            }
        } else {
            false
        }
        // Only report a change when the input differs from the message being edited
        if (canSend) {
            val editContent = getChatViewModel().getCurrentEditMessage().value?.content
            if (editContent != chatViewHolder.getMessageEditText().text.toString()) {
                val editComment = getChatViewModel().getCurrentEditMessage().value?.comment
                // Text equal to either the edited message's content or its comment counts as
                // unchanged.
                if (editComment != chatViewHolder.getMessageEditText().text.toString()) {
                    return true
                }
            }
        }
        return false
    }

    private fun showFormAlert() {
        MobilistenAlertDialog.show(context, null,
                getString(R.string.livechat_messages_form_alert_message),
                getString(R.string.livechat_common_ok),
                { di, i -> onExitConfirmed(this, di, i) })
    }

    private fun isHandOffAvailable(): Boolean {
        // Hand-off applies only when sending is allowed, the attender is not a bot and the chat
        // status is 2.
        return (getCanSend() && (chat?.isBotAttender != true && (chat?.status == 2)))
    }
}
