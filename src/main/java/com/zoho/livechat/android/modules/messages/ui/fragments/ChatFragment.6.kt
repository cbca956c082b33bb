package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import callbacks.AttachmentActions
import callbacks.BackPressHandler
import callbacks.ChatStateListener
import callbacks.InputCardListener
import callbacks.MessageActionListener
import callbacks.TimerListener
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.ChatConstants
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import core.PreferenceHelper
import core.TimeUtil
import extensions.AvatarUtil
import extensions.FileUtils
import extensions.GsonUtil
import kotlinx.coroutines.Job
import app.chat.view.ChatViewHolder

class ChatFragment : BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    AttachmentActions,
    TimerListener,
    View.OnTouchListener,
    InputCardListener,
    ChatStateListener,
    BackPressHandler, MessageActionListener {

    private lateinit var chatViewHolder: ChatViewHolder
    private var mChat: SalesIQChat? = null
    private var action_bar: ActionBar? = null
    private var toolbar: Toolbar? = null
    private var temporaryChatId: String? = null
    private var mPendingSendNotification = 0
    private var isLoadingMore = false
    private var autoScrollEnabled = false
    private var hasHandOff = false
    private var coroutineJob: Job? = null

    class MessageOffset(val message: Message, val offset: Int)

    private var pendingCount = 0
    private var pendingText: String = ""
    private var isTyping: Boolean = false

    private lateinit var fileLauncher : ActivityResultLauncher<Intent>

    private val cameraLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }


    /**
     * Bound to the main looper, so handleBottomView runs on the UI thread whichever thread posts.
     * The message's contents are ignored.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    /*************************** Intro message ****************************************************************************************************************/
    private fun sendIntroductionMessage(hasFormInProActiveEngagement: Boolean) {
        with(chatViewHolder) { messageInput.setText("") }
        var fid: String? = null
        val preMsg = ChatConstants.getPreChatMessage()
        val time = TimeUtil.getTime()
        val formMeta = preMsg?.meta?.let { MessagesUtil.buildMeta(mChat?.convID, it) }?.copy(isForm = true)
        // Time, id and rand all use time + 1, so this message orders after anything stamped at
        // time.
        val formMessage = Message.create(
            mChat!!.convID,
            mChat?.visitorid,
            mChat!!.chid,
            Message.Type.Text,
            Message.Status.Sent,
            time + 1,
            "",
            preMsg?.text,
            time + 1,
            time + 1,
            null,
            null,
            formMeta,
            preMsg?.labelResId
        )
        if (FileUtils.isNonNull(preMsg)) {
            var name: String? = null
            var isBotAttender = false
            if (hasFormInProActiveEngagement && FileUtils.isNonNull(mChat)) {
                name = mChat?.attenderName
                isBotAttender = mChat!!.isBotAttender
                fid = mChat?.attenderid
            }
            // Whitespace and control characters count as blank here. A blank attender id falls
            // back to "form_sender".
            fid = if (fid?.trim { it <= ' ' }.isNullOrEmpty()) "form_sender" else fid
            // The name falls back from the attender name to the pre-chat sender name, then to the
            // localized introduction name.
            name = if (name?.trim { it <= ' ' }.isNullOrEmpty()) preMsg!!.senderName else name
            name = if (name?.trim { it <= ' ' }.isNullOrEmpty()) this.getString(R.string.livechat_messages_prechatform_introduction_name) else name
            if(mChat?.status != 7){
                LiveChatUtil.setFormContextStarted()
            }
            formMessage.copy(cuid = fid, sender = Message.MessageResult(name, AvatarUtil.getAvatar(name)), isBotAttender = isBotAttender).let {
                // Only a message with suggestions or an input card is added. Otherwise nothing is
                // added, but the draft is still loaded.
                if (FileUtils.isNonNull(preMsg!!.meta) && FileUtils.isNonNull(preMsg.meta!!.suggestions)) {
                    // The flag is true only when there are no unread messages.
                    chatViewModel.addMessageAsync(it, getUnreadMessageCount() == 0)
                } else if (FileUtils.isNonNull(preMsg.meta) && FileUtils.isNonNull(preMsg.meta!!.inputCard)) {
                    // Forced to Text, with id, uniqueId, time and rand all set to time + 1, and
                    // keeping formMeta.
                    val inputCardMessage = it.copy(type = Message.Type.Text, id = (time + 1).toString(), uniqueId = (time + 1).toString(), time = time + 1, rand = time + 1, meta = formMeta)
                    chatViewModel.addMessageAsync(inputCardMessage, getUnreadMessageCount() == 0)
                }
            }
            chatViewModel.loadDraftIntoConversation()
        } else {
            if ((LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatConstants.getPreChatForm()) && LiveChatUtil.hasOnlySingleDepartment(ChatConstants.getPreChatForm(), hasFormInProActiveEngagement, mChat?.convID))
            ) {
                // Single-department forms skip the intro here. formMessage is passed only when
                // preMsg is non-null.
                startConversationFlow(mChat, preMsg?.let { formMessage }, preMsg != null)
                return
            }
            LiveChatUtil.setFormContextStarted()
            val prechatForm = ChatConstants.getPreChatForm()
            var name: String? = null
            var isBotAttender = false
            if (hasFormInProActiveEngagement && FileUtils.isNonNull(mChat)) {
                name = mChat?.attenderName
                isBotAttender = mChat!!.isBotAttender
                fid = mChat?.attenderid
            }
            fid = if (fid?.trim { it <= ' ' }.isNullOrEmpty()) "form_sender" else fid
            // Here the fallback runs from the attender name to the pre-chat form's department
            // name, then to the localized introduction name.
            if (name?.trim { it <= ' ' }.isNullOrEmpty()) { name = if (FileUtils.isNonNull(prechatForm)) prechatForm!!.departmentName else name }
            name = name.takeUnless { it?.trim { c -> c <= ' ' }.isNullOrEmpty() } ?: getString(R.string.livechat_messages_prechatform_introduction_name)

            // Meta with hide_input set to true is attached to the inline form message.
            val formStepMeta = GsonUtil.fromJson(gson, JsonObject().apply {
                addProperty("hide_input", true)
            }, Message.Meta::class.java)
            // Null when the form title is non-blank, so introText falls back to the title. When
            // the title is null or blank, this is the greeting resource. For example, title
            // "Hello" gives null and the text "Hello", while title "  " gives the greeting.
            val messageLabelResId = when{
                FileUtils.isNonNull(prechatForm) && FileUtils.isNonNull(prechatForm!!.title) ->
                    prechatForm.title!!.trim().isNotEmpty().takeIf { !it }?.let { R.string.livechat_messages_prechatform_introduction_greeting_message }
                else -> R.string.livechat_messages_prechatform_introduction_greeting_message
            }
            val introText = messageLabelResId?.let { getString(it) } ?: prechatForm?.title
            val introMessage = formMessage.copy(status = Message.Status.Sent, labelResId = messageLabelResId, data = introText, cuid = fid, sender = Message.MessageResult(name, AvatarUtil.getAvatar(name)), isBotAttender = isBotAttender)
            val messages = mutableListOf<Message>(introMessage).apply {
                // This is one past the intro's time + 1, so the inline form sorts directly after
                // the intro message.
                val introInlineFormMessageTime = time + 2
                val introInlineFormMessage = introMessage.copy(id = introInlineFormMessageTime.toString(), data = getString(R.string.livechat_messages_prechatform_inline_message), time = introInlineFormMessageTime, rand = introInlineFormMessageTime, meta = formStepMeta, type = Message.Type.InlineForm, labelResId =R.string.livechat_messages_prechatform_inline_message, localTime = introInlineFormMessageTime)
                add(introInlineFormMessage)
            }
            chatViewModel.syncMessagesAsync(messages, 1L)
        }
    }

    private fun onExitConfirmed(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        activity?.onBackPressed()
    }

    /**
     * Shown only when the input is blank, attachments are allowed, the attender is not a bot, no
     * message is being edited and the chat status is 2.
     */
    private fun shouldShowAttachmentIcon() = isInputBlank() && getCanAttach() && mChat?.isBotAttender != true && chatViewModel.currentEditMessage.value == null && mChat?.status == 2

    private fun handleProactiveReplyMessage(message: String, messageStringResourceId: Int?) {
        // While a form is in progress, show the form alert instead of sending
        if (LiveChatUtil.isFormContextStarted() && LiveChatUtil.isFormEnabled()) {
            showFormAlert()
            return
        }
        val time = TimeUtil.getTime()
        // The first reply in a chat with no question becomes the question and is sent as type
        // Question. Its time is stored as a string under "proactive_question_time".
        val findQuestionBlank = mChat?.question.isNullOrEmpty()
        if (findQuestionBlank) {
            PreferenceHelper.getPreferences()?.edit()?.run {
                putString("proactive_question_time", time.toString())
                apply()
            }
            mChat?.question = message
        }
        val proactiveMessage = MessagesUtil.buildMessage(
            chat = mChat,
            data = message,
            time = time,
            cuid = LiveChatUtil.getAnnonID(),
            name = LiveChatUtil.getVisitorName(),
            fid = "",
            type = if (findQuestionBlank) Message.Type.Question else Message.Type.Text,
            status = Message.Status.Sent,
            labelResId = messageStringResourceId
        )
        // The form flow runs unless the department choice is already settled. That happens when
        // the chat has a deptid and the form offers only departments, or when the pre-chat message
        // offers only departments.
        if (LiveChatUtil.isFormEnabled() && !((FileUtils.isNonNull(mChat) && FileUtils.isNonNull(
                mChat?.deptid
            ) && LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatConstants.getPreChatForm()))
                    || LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatConstants.getPreChatMessage()))
        ) {
            mChat?.draft = ""
            // Synced at once so the stored conversation carries the new status before any message
            // is added.
            mChat?.status = if (ChatConstants.isPreChatEnabled()) 1 else 7
            CursorUtility.syncConversation(mChat)
            if (ChatConstants.isPreChatEnabled()) {
                with(chatViewHolder) { messageInput.setText("") }
                proactiveMessage?.let { messageToAdd ->
                    chatViewModel.addMessageBlocking(messageToAdd)
                }
                ChatConstants.setPreChatFlag(false)
                // Takes the first department. The list must not be empty, because indexing an
                // empty list throws IndexOutOfBoundsException.
                val dept: Department = DepartmentUtil.getDepartments(
                    false,
                    null,
                    mChat?.convID
                )[0]
                mChat?.deptid = dept.id
                mChat?.departmentName = dept.name
                // Synced again so the chosen department is stored before the question is sent.
                CursorUtility.syncConversation(mChat)
                sendProactiveQuestion(mChat)
                return
            }
            if (LiveChatUtil.isProActiveFormContextStarted() && FileUtils.isNonNull(message)) {
                // The input is cleared only on success, so rejected text stays in the box.
                validateAndSend(message, true) { isSuccess ->
                    if (isSuccess) {
                        with(chatViewHolder) { messageInput.setText("") }
                    }
                }
            } else {
                with(chatViewHolder) { messageInput.setText("") }
                proactiveMessage?.copy(
                    status = Message.Status.Sent,
                )?.let { messageCopy ->
                    chatViewModel.addMessageBlocking(messageCopy)
                }
                // Set before sendIntroductionMessage so that a later reply in this flow goes
                // through validateAndSend.
                LiveChatUtil.setProActiveFormContextStarted()
                // Passing false means the attender's name, id and bot flag are not used for the
                // intro.
                sendIntroductionMessage(false)
            }
        } else {
            // Without the form flow, the chat moves to status 1 and the consent dialog is shown.
            with(chatViewHolder) { messageInput.setText("") }
            mChat?.draft = ""
            mChat?.status = 1
            proactiveMessage?.let { messageToAdd ->
                chatViewModel.addMessageBlocking(messageToAdd)
            }
            showChatConsentDialog(mChat, LiveChatUtil.getChatConsentConfig())
        }
    }

    /************************** File methods *******************************************************************************************************************/
    private fun launchFilePicker() {
        with(cameraLauncher) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }
            launch(intent)
        }
    }

    private fun showFileLimitDialog(limit: Int, positiveButtonOnClickListener: DialogInterface.OnClickListener) {
        MobilistenAlertDialog.show(
            context = context,
            message = String.format(getString(R.string.mobilisten_maximum_file_selection_limit_error), limit),
            positiveButtonText = getString(R.string.mobilisten_file_upload_dialog_error_select_text),
            positiveButtonOnClickListener = positiveButtonOnClickListener,
            negativeButtonText = getString(R.string.mobilisten_file_upload_dialog_error_cancel_text)
        )
    }

    companion object

}
