package com.zoho.livechat.android.modules.messages.ui.fragments

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.UploadFileType
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil
import com.zoho.livechat.android.modules.messages.ui.bottomsheets.MessageActionsBottomSheet
import com.zoho.livechat.android.modules.messages.ui.helpers.ChatHelper
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.ChatConstants
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import core.PreferencesProvider
import core.TimeUtil
import extensions.FileUtils
import extensions.GsonUtil
import extensions.StringUtil
import holders.ChatInputHolder
import app.chat.view.ChatViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.ChatActionListener
import listeners.ChatEventListener
import listeners.ChatUiListener
import listeners.MessageEventListener
import listeners.MessageItemListener
import listeners.SendMessageListener
import preferences.setValue
import tasks.SendMessageTask
import java.io.File
import x4.d2_2
import x4.e1_2

/**
 * A fragment that displays a chat conversation and handles sending messages and attaching files.
 **/
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatEventListener,
    MessageItemListener, View.OnTouchListener, ChatActionListener, MessageEventListener,
    SendMessageListener, ChatUiListener {

    /**
     * Every message posted here, whatever its content, runs handleBottomView on the main thread.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    class MessageOffset(private val message: Message, private val offset: Int) {
        fun getMessage(): Message {
            return message
        }

        fun getOffset(): Int {
            return offset
        }
    }

    private val gson by lazy { Gson() }
    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var messagesAdapter: MessagesAdapter? = null
    private var chat: SalesIQChat? = null
    private var isLoading = false
    private var actionBar: ActionBar? = null
    private var chatInputHolder: ChatInputHolder? = null
    private var lastTimestamp: Long = 0
    private var messageCount = 0

    private val maxLength = 0

    private var isFormShown = false

    private var messageHandler: MessageHandler? = null
    private var chatId: String? = null
    /**
     * Created on first use and reads chatViewHolder, which is lateinit, so it must not be touched
     * before that holder is assigned.
     */
    private val actionsBottomSheetLazy = lazy {
        MessageActionsBottomSheet(
            chatViewHolder.getContentView(),
            ::showMessageActions
        )
    }
    private var pendingText: String = ""
    private var conversationId: String? = null
    private var initialLayoutDone = false
    /**
     * Layout passes before initialLayoutDone is set are ignored.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (initialLayoutDone) {
            handleKeyboardShown()
        }
    }
    /**
     * messageHandler is captured when the helper is first used. If it is still null at that
     * moment, the helper keeps null.
     */
    private val helperLazy: Lazy<ChatHelper> =
        lazy { ChatHelper(this, messageHandler) }
    /**
     * The role check runs once and its result is reused for the fragment's lifetime.
     */
    private val canSendLazy = lazy { RoleUtil.isAllowed(Permission.Chat.SEND_MESSAGE) }
    private val canAttachLazy = lazy { RoleUtil.isAllowed(Permission.Chat.ATTACH_FILE) }
    private var isAttachmentPending = false

    private fun isFromStartChat(): Boolean {
        // Defaults to false when there are no arguments or the key is absent.
        return arguments?.getBoolean("is_from_start_chat") ?: false
    }

    private val getCanSend by canSendLazy

    private val getCanAttach by canAttachLazy

    private fun sendTextMessage(
        text: String,
        persist: Boolean,
        currentTimeMillis: Long? = null
    ) {
        // When persist is false, currentTimeMillis must be the id of the already-shown message
        // whose status is reset to Sending.
        val messageId = currentTimeMillis ?: TimeUtil.getCurrentTime()

        if (persist) {
            val messageObj = MessagesUtil.createMessage(
                chat,
                text,
                messageId,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                null,
                Message.Type.Text,
                Message.Status.Sending
            )

            // The local copy is marked with form_msg in its meta.
            val tempMessage = messageObj?.let {
                val obj = JsonObject()
                obj.addProperty("form_msg", true)
                it.copy(
                    meta = GsonUtil.fromJsonObject(gson, obj, Message.Meta::class.java)
                )
            }

            if (FileUtils.isNotNull(tempMessage)) {
                // The second argument is true when this is the first message in the list.
                getChatViewModel().addMessageAsync(
                    tempMessage, getTotalMessageCount() == 0
                )
            }
        } else {
            chat?.chid?.let {
                getChatViewModel().updateMessageStatus(
                    it,
                    currentTimeMillis.toString(),
                    Message.Status.Sending
                )
            }
        }

        // While a form message is current, its field name, compared case-insensitively, decides
        // where the text is also stored. Other field names store nothing.
        ChatConstants.getCurrentFormMessage()?.let {
            it.getMeta()?.getFormField()?.getName()?.let { id ->
                if (id.equals(
                        "visitor_name", true
                    )
                ) MobilistenUtil.SharedPreferences.getDataSource().setValue(
                    PreferenceKey.VisitorName,
                    text
                )
                else if (id.equals("visitor_email", true)) ZohoLiveChat.Visitor.setEmail(text)
                else if (id.equals("visitor_phone", true)) ZohoLiveChat.Visitor.setContactNumber(text)
            }
        }

        updateQueueLayout()

        // Sent under the same id as the locally added message.
        val task =
            SendMessageTask(chat, LiveChatUtil.getAVUID(), text, messageId.toString())

        task.setListener(this)
        task.start()
    }

    private fun sendMessage(chat: SalesIQChat?, message: Message) {
        // Without both chid and visitorid nothing is sent, and the message already added locally
        // stays as it is.
        if (FileUtils.isNotNull(chat?.chid) && FileUtils.isNotNull(chat?.visitorid)) {
            getChatViewModel().sendMessage(
                chat!!.convID,
                chat.chid,
                chat.visitorid!!,
                message.content,
                message.messageType,
                message.id,
                message.attachment,
                message.extras,
                message.respondedMessage
            )
        }
    }

    private fun sendReplyMessage(text: String?, respondMessage: Message.RespondedMessage? = null) {
        if (FileUtils.isNotNull(text)) {
            // call `scrollToTopAndRefresh` only if it's a new message and not editing
            if (getChatViewModel().getCurrentEditMessage().value == null) {
                scrollToTopAndRefresh()
            }
            val messageId = TimeUtil.getCurrentTime()
            // The replied-to message is serialized under card_data. This is null when there is no
            // reply.
            val extraMeta: Message.Meta? = respondMessage?.let {
                val json = JsonObject().apply {
                    add(
                        "card_data", gson.toJsonTree(respondMessage)
                    )
                }
                GsonUtil.fromJsonObject(this.gson, json, Message.Meta::class.java)
            }
            var messageObj = MessagesUtil.createMessage(
                chat,
                text,
                messageId,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName()
            )
            messageObj = messageObj?.copy(
                meta = extraMeta,
                respondedMessage = respondMessage,
                realmSessionId = StringUtil.convert(text)
            )

            if (FileUtils.isNotNull(messageObj)) {
                getChatViewModel().addMessageAsync(
                    messageObj!!, getTotalMessageCount() == 0
                )
            }

            // The same current time serves as both the message id and the chat's last message
            // time.
            chat?.lastmsgtime = messageId
            messageObj?.let { sendMessage(chat, it) }
        }
    }

    private fun hasMessages(): Boolean {
        // False also when the adapter does not exist yet.
        return if (FileUtils.orZero(messagesAdapter?.itemCount) > 0) true else false
    }

    private fun saveGdprConsent() {
        // Consent is recorded only when preferences are available. apply writes asynchronously.
        PreferencesProvider.getPreferences()?.edit()?.let { editor ->
            editor.putBoolean("chat_gdpr_consent", true)
            editor.apply()
        }
        chat?.let { CursorUtility.syncConversation(it) }
    }

    private fun getLayoutBias(): Float {
        val layoutParams = chatViewHolder.getContentView().layoutParams
        return (layoutParams as ConstraintLayout.LayoutParams).W
    }

    private fun isKeyboardVisible(): Boolean {
        return FileUtils.isTrue(
            this.getActivityRootView()?.let { view ->
                e1_2.E(view)?.r(
                    d2_2.k_2.c()
                )
            }
        )
    }

    private fun createFileMessage(
        file: File,
        type: String?,
        length: Long,
        fileName: String?,
        messageId: Long? = null
    ): Message? {
        val messageIdf = messageId ?: TimeUtil.getCurrentTime()
        var dimension: Message.Attachment.Dimension? = null

        // Only files of at most 51,200,000 bytes whose type starts with "image" get dimensions.
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without allocating
        // pixels.
        if (length <= 51200000 && type?.startsWith("image") == true) {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            options.inInputShareable = false
            options.inPurgeable = true
            options.inPreferredConfig = Bitmap.Config.ALPHA_8
            options.inDither = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            dimension =
                ImageUtils.getDimensions(
                    options.outWidth,
                    options.outHeight
                )
        }

        var isExtractionError = false

        var thumbnail: String? = null

        var duration: Long = -1
        if ((type?.startsWith("video") == true || type?.startsWith("audio") == true) && FileUtils.isNotNull(
                context
            )
        ) {
            // Get Metadata using MediaMetadataRetriever
            val mediaMetadataRetriever = MediaMetadataRetriever()
            // A failed setDataSource is logged instead of thrown. For video, the failure makes the
            // message fall back to a plain file type below, while audio keeps the Audio type.
            runCatching {
                mediaMetadataRetriever.setDataSource(context, Uri.fromFile(file))
            }.onFailure {
                LiveChatUtil.log(it)
                isExtractionError = true
            }

            // The duration is in milliseconds. It stays -1 when the key is missing or not numeric,
            // and then no duration label is built.
            duration =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: -1


            // 125000 ms gives 125 s, which is 2 min 5 s and becomes "02:05". Minutes are not
            // capped, so 6000000 ms gives "100:00".
            if (duration != -1L) {
                val seconds = duration / 1000
                val min = seconds / 60
                val sec = seconds % 60

                val leadingZeroMin = if (min < 10) "0" else ""
                val leadingZeroSec = if (sec < 10) "0" else ""

                thumbnail = "$leadingZeroMin$min:$leadingZeroSec$sec"
            }
        }

        // Order matters: "image" wins first, and video is only typed as Video when metadata
        // extraction succeeded. Everything else becomes File.
        val messageType: Message.Type = when {
            type?.startsWith("image") == true -> Message.Type.Image
            type?.startsWith("video")
                    == true && !isExtractionError -> Message.Type.Video

            type?.startsWith("audio") == true -> Message.Type.Audio

            else -> Message.Type.File
        }

        val message: Message? =
            buildMessage(
                chat,
                null,
                messageIdf,
                messageType
            )

        // Returns null when buildMessage yields no message, so callers must handle a missing
        // attachment message.
        message?.let {
            return it.copy(
                attachment = Message.Attachment(
                    type = type,
                    size = length,
                    name = fileName,
                    url = file.absolutePath,
                    dimension = dimension,
                    thumbnailType = type
                ),
                extras = Message.Extras(
                    filePath = file.absolutePath,
                    durationRaw = duration,
                    fileName = file.name,
                    fileSize = length,
                    uploadFileType = UploadFileType.Attachment,
                    duration = thumbnail
                )
            )
        }

        return null
    }

    private fun getActionsBottomSheet() = actionsBottomSheetLazy.value

    private fun updateTitle() {
        if (!ZohoSalesIQ.Chat.getTitle().isNullOrEmpty()) {
            actionBar?.title = ZohoSalesIQ.Chat.getTitle()
        } else actionBar?.setTitle(R.string.livechat_messages_title)
    }

    private fun isInputBlank(): Boolean {
        // Trimming every char up to ' ' removes control characters as well as spaces, so such
        // input counts as blank.
        return chatViewHolder.getMessageEditText().text.toString().trim { it <= ' ' }.isEmpty()
    }

    private val helper: ChatHelper by helperLazy

    /**
     * The question argument is removed so a reset chat does not reuse it. chatId becomes
     * "temp_chid" rather than null.
     */
    private fun resetChat() {
        arguments?.remove("question")
        chat = null
        chatId = "temp_chid"
        conversationId = null
        updateMessages(emptyList())
    }

    private fun setMessageText(messageEditText: EditText, text: String) {
        messageEditText.setText(text)
        // Places the cursor after the inserted text.
        messageEditText.setSelection(messageEditText.length())

        updateSendButton(false)
    }

    companion object {
        /**
         * Cancelled or failed picks are ignored. Handling runs on the IO dispatcher within the
         * fragment's lifecycleScope, so it is cancelled when that lifecycle is destroyed.
         */
        private fun onFilePickerResult2(fragment: ChatFragment, activityResult: ActivityResult) {
            if (activityResult.resultCode == Activity.RESULT_OK) {
                fragment.lifecycleScope.launch(Dispatchers.IO) {
                    handleFilePickerResult(activityResult, fragment)
                }
            }
        }
    }

}
