package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.ChatConstants
import com.zoho.livechat.android.utils.DepartmentUtils
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import helpers.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import listeners.AttachmentActions
import listeners.AudioRecordListener
import listeners.EditOrReplyListener
import listeners.GetMessageUseCase
import listeners.InputCardListener
import listeners.MessageMenuListener
import time.TimeUtil
import app.chat.view.ChatViewHolder
import app.chat.view.MenuViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, AttachmentActions,
        MessageMenuListener, View.OnTouchListener, InputCardListener, AudioRecordListener, GetMessageUseCase, EditOrReplyListener {

    private var chat: SalesIQChat? = null

    private lateinit var chatViewHolder: ChatViewHolder
    private var menuViewHolder: MenuViewHolder? = null
    private var layoutManager: LinearLayoutManager? = null
    private var autoScrollEnabled = false

    private var toolbar: Toolbar? = null
    private var chatId: String? = null

    private var conversationId: String? = null
    private var pendingText = ""
    private var mediaUri: Uri? = null

    private var actionBar: androidx.appcompat.app.a? = null
    private var refreshHandler: Handler? = null
    private var handler: Handler? = null

    /**
     * Bound to the main looper; every message, whatever its what value, calls handleBottomView.
     */
    private inner class MainHandler: Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private fun takePicture() {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val photoFile = ImageUtils.getFileFromDisk("photo_" + TimeUtil.now() + ".jpg")
                // Deleting and recreating leaves an empty file at the path; the name carries
                // TimeUtil.now(), so only captures with the same timestamp share a file.
                if (photoFile.exists()) photoFile.delete()
                photoFile.createNewFile()

                // The authority is the app package name plus ".siqfileprovider"; a null context
                // yields a null uri, which is still passed as EXTRA_OUTPUT.
                val uri = context?.let { FileProvider.getUriForFile(it, MobilistenUtil.appPackageName() + ".siqfileprovider", photoFile) }
                ChatConstants.mediaUri = uri

                galleryLauncher.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                })
            }.onFailure { ex ->
                LiveChatUtil.log(ex)

                // A SecurityException calls notifyChatChanged only while camera permission is not
                // granted, and then no toast is shown; any other failure shows the camera toast.
                when (ex) {
                    is SecurityException -> {
                        if (FileUtils.isNotNull(activity)) {
                            if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                notifyChatChanged()
                            }
                        }
                    }
                    else -> MobilistenUtil.showToast(R.string.livechat_messages_camera_notopen, Toast.LENGTH_SHORT)
                }
            }
        }

    }

    /**
     * Collects the messages, the sync data and the transfer progress from the chat view model,
     * then starts collecting the edit and reply states.
     */
    private fun collectDataFromViewModel() {
        lifecycleScope.launch {
            // collectLatest cancels a handler still running for the previous emission when a new
            // one arrives.
            chatViewModel.messagesStateFlow.collectLatest { messages ->
                handleMessages(messages)
            }
        }

        lifecycleScope.launch {
            chatViewModel.messagesSyncDataStateFlow.collectLatest { messageSyncData ->
                handleMessagesSyncData(messageSyncData)
            }
        }

        lifecycleScope.launch {
            // Null progress emissions are skipped.
            chatViewModel.messageDataTransferProgressStateFlow.collectLatest { data ->
                data?.let {
                    handleTransferProgress(it)
                }
            }
        }
        // Edit and reply collection starts after the three collectors above, each in its own
        // coroutine.
        this.collectEditOrReplyStates()
    }

    /**
     * Sends a new question message from the user. When a hand-off is pending, the chat is
     * moved to the first department returned before the question is sent.
     *
     * @param message question message sent by user
     */
    private fun sendMessage(message: String, messageStringResourceId : Int? = null) {

        // The form check runs first, so an active form or proactive form only shows an alert and
        // nothing is created, synced or sent.
        if (LiveChatUtil.isFormEnabled() && (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())) {
            showFormAlert()
            return
        }

        if (!LiveChatUtil.isFormEnabled()) {
            prepareChat(chat, message, null)
        } else {
            var newMessage: Message? = MessagesUtil.createMessage(
                chat,
                message,
                TimeUtil.now(),
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                null,
                Message.Type.Question,
                Message.Status.Sent,
                messageStringResourceId
            )
            // The hand-off flag is cleared before the department lookup, so it is already false if
            // any later step in this branch throws.
            if (ChatConstants.isHandOff()) {
                ChatConstants.setHandOff(false)
                // Takes the first department returned; an empty list throws
                // IndexOutOfBoundsException here.
                val department = DepartmentUtils.getDepartments(true,null, chat?.convID)[0]
                val updatedChat = chat?.apply {
                    deptid = department.id
                    departmentName = department.name
                    question = message
                    status = 5
                }
                CursorUtility.syncConversation(updatedChat)
                val questionMessage = updatedChat?.chid?.let { chatViewModel.getQuestionBlocking(it) }
                sendOrPromptConsent(updatedChat, questionMessage, false)
                // On the hand-off path the locally added message carries Sending status; the other
                // path keeps Sent.
                newMessage = newMessage?.copy(status = Message.Status.Sending)
            } else {
                chat = chat?.apply {
                    draft = ""
                    status = 5
                    question = message
                }
                CursorUtility.syncConversation(chat)
                sendIntroductionMessage(trigger = true)
            }

            // Runs after the chat is synced in either branch; a null message adds nothing.
            newMessage?.let {
                chatViewModel.addMessageBlocking(it)
            }
        }
    }

    private fun saveDraftIfNeeded() {
        // A draft is saved only for a non-null chat whose status is not 4 and when GDPR consent is
        // not required.
        if (FileUtils.isNotNull(chat) && (chat == null || chat?.status != 4) &&
            !LiveChatUtil.requireChatGDPRConsent()) {
            chat = chat?.apply {
                draft = chatViewHolder.messageInput.text.toString()
            }
            chatViewModel.saveDraft(chat?.draft)
        }
    }

    private fun collectEditOrReplyStates(){
        lifecycleScope.launch {
            chatViewModel.replyMessageUId.collectLatest { messageUid ->
                handleReplyMessageUId(messageUid)
            }
        }

        lifecycleScope.launch {
            chatViewModel.currentEditMessage.collectLatest { message ->
                handleCurrentEditMessage(message)
            }
        }
    }

    private fun adjustScrollForKeyboard(recyclerView: RecyclerView){
        // Adjusts only when the first child is taller than the list itself.
        if (recyclerView.childCount > 0 && recyclerView.getChildAt(0).height > recyclerView.height) {
            val r = Rect()
            val rootView: View? = activity?.window?.decorView?.rootView
            rootView?.getWindowVisibleDisplayFrame(r)
            val contentViewTop: Int = FileUtils.safeHeight(rootView?.height)
            // Example: child 1200 and list 800 give 400; with the keyboard shown, a root height of
            // 2000 and r.bottom of 1400 add 600, so the list scrolls by 1000.
            var extraSpace = recyclerView.getChildAt(0).height - recyclerView.height
            extraSpace += if (isKeyboardVisible()) {
                contentViewTop - r.bottom
            } else {
                r.bottom
            }
            val layoutManager = recyclerView.layoutManager
            // When a() returns 1 the scroll is posted to run after the current layout pass;
            // otherwise it scrolls at once.
            if (layoutManager != null && layoutManager.a() == 1) {
                recyclerView.post { recyclerView.scrollBy(0, extraSpace) }
            } else {
                recyclerView.scrollBy(0, extraSpace)
            }
        }
    }

    private fun validateAndSend(enteredTextMessage: String, isFormMessage: Boolean, validationCallback: (Boolean) -> Unit) {
        // Validation uses the display card of the first message in the state; with no messages the
        // callback is never invoked.
        val latestMessage = chatViewModel.messagesStateFlow.value?.firstOrNull()
        latestMessage?.let { message ->
            var enteredText: String? = enteredTextMessage
            var isValid = true
            var error: String? = null
            val validation = message.meta?.displayCard?.validation
            validation?.let {
                if (enteredText != null) {
                    isValid = validation.validate(enteredText!!)
                    error = validation.error
                }
            }
            lifecycleScope.launch {
                var validationMessage = error
                validateAndSendMessage(validationCallback, isValid, isFormMessage, enteredText, validationMessage)
            }
        }
    }

    class MessageOffset(val message: Message, val offset: Int)

    companion object {

        /**
         * Handles the result of the camera capture started by [takePicture].
         */
        private val onTakePictureResult: (ChatFragment, ActivityResult) -> Unit = { fragment, result ->
            fragment.lifecycleScope.launch {
                // Runs in the fragment's lifecycleScope, so handling is cancelled when that scope
                // ends.
                fragment.handleTakenPicture(result, fragment)
            }
        }
    }

}
