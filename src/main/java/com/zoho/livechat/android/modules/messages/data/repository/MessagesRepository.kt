package com.zoho.livechat.android.modules.messages.data.repository

import android.content.Context
import com.zoho.livechat.android.constants.UrlUtil
import com.zoho.livechat.android.modules.messages.data.remote.MessagesRemoteDataSource
import com.zoho.livechat.android.modules.messages.data.remote.RemoteMessage
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import result.OperationResult

/**
 * The chat's messages on this device: every message of every chat of the visitor, which the chat screen observes,
 * plus the transfer progress of files and how far each chat's transcript was loaded. Messages to send are stored
 * with the status [Message.Status.Sending] (also offered on [pendingMessages]) and sent to the chat's server
 * ([MessagesRemoteDataSource]), whose transcript then brings the replies.
 */
class MessagesRepository {

    // Every instance works on the one store of the app.
    private val messages get() = Store.messages
    private val progress get() = Store.progress
    private val syncData get() = Store.syncData
    private val readChats get() = Store.readChats
    private val acknowledgedMessages get() = Store.acknowledgedMessages
    private val validatedChats get() = Store.validatedChats
    private val syncedUntil get() = Store.syncedUntil
    private val remote by lazy { MessagesRemoteDataSource() }

    /** Messages waiting to be taken by the chat's connection, oldest first. */
    val pendingMessages get() = Store.pendingMessages

    private object Store {
        val messages = MutableStateFlow<List<Message>>(emptyList())
        val progress = MutableStateFlow<List<MessageProgress>>(emptyList())
        val syncData = ConcurrentHashMap<String, MessageSyncData>()
        val readChats = ConcurrentHashMap<String, Long>()
        val acknowledgedMessages = ConcurrentHashMap<String, String>()
        val validatedChats: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** Per conversation, the server time of the newest message its transcript brought. */
        val syncedUntil = ConcurrentHashMap<String, Long>()
        val pendingMessages = MutableSharedFlow<Message>(extraBufferCapacity = 64)
    }

    private fun <T> ok(data: T): OperationResult<T> = OperationResult.success(data)
    private fun <T> fail(message: String): OperationResult<T> = OperationResult.failure(OperationResult.Error(-1, message))

    private fun sameChat(message: Message, chatId: String?) = message.chatId == chatId || message.conversationId == chatId

    private fun updateMessage(chatId: String?, messageId: String?, change: (Message) -> Message): OperationResult<Unit> {
        if (chatId == null || messageId == null) return fail("chat id and message id are needed")
        var found = false
        messages.update { list ->
            list.map { if (sameChat(it, chatId) && it.id == messageId) { found = true; change(it) } else it }
        }
        return if (found) ok(Unit) else fail("no message $messageId in chat $chatId")
    }

    // ---- reading

    suspend fun getAllMessages(): OperationResult<List<Message>> = ok(messages.value)

    suspend fun observeMessages(): OperationResult<Flow<List<Message>>> = ok(messages)

    /** The messages of a chat, newest first, as the chat's list lays them out from its bottom. */
    suspend fun observeMessagesByType(acknowledgementKey: String?, chatId: String?, type: Message.Type?): OperationResult<Flow<List<Message>>> =
        ok(messages.map { list -> list.filter { (sameChat(it, chatId) || sameChat(it, acknowledgementKey)) && (type == null || it.messageType == type) }.sortedByDescending { it.date } })

    fun observeAcknowledgedMessages(acknowledgementKey: String?, chatId: String): OperationResult<Flow<List<Message>>> =
        ok(messages.map { list -> list.filter { sameChat(it, chatId) || (acknowledgementKey != null && sameChat(it, acknowledgementKey)) } })

    fun observeMessageProgress(chatId: String): OperationResult<Flow<List<MessageProgress>>> =
        ok(progress.map { list -> list.filter { it.chatId == chatId } })

    /** The newest ([Message.Position.Bottom], the default) or the oldest message of a chat. */
    suspend fun getMessageAtPosition(conversationId: String?, chatId: String?, position: Message.Position?): OperationResult<Message> {
        val ofChat = messages.value.filter { sameChat(it, chatId) || sameChat(it, conversationId) }.sortedBy { it.date }
        val message = if (position == Message.Position.Top) ofChat.firstOrNull() else ofChat.lastOrNull()
        return message?.let { ok(it) } ?: fail("no messages in chat $chatId")
    }

    /** Whether the visitor sent a message: (is the sender the visitor, sender id) -> visitor id. */
    suspend fun getMessageComparator(): OperationResult<(Boolean, String) -> Boolean> =
        ok { isVisitor, senderId -> isVisitor || senderId.startsWith("$") }

    suspend fun getMessageSyncData(chatId: String?): OperationResult<MessageSyncData> =
        ok(chatId?.let { syncData[it] } ?: MessageSyncData(false))

    fun setMessageSyncData(chatId: String, data: MessageSyncData) {
        syncData[chatId] = data
    }

    suspend fun findAcknowledgedMessage(acknowledgementKey: String?, chatId: String?, searchOnlyWithOperatorMessages: Boolean): OperationResult<Message> {
        val candidates = messages.value.filter { sameChat(it, acknowledgementKey) || sameChat(it, chatId) }
            .filter { !searchOnlyWithOperatorMessages || it.sender?.startsWith("$") == false }
        return candidates.maxByOrNull { it.date }?.let { ok(it) } ?: fail("no acknowledged message")
    }

    suspend fun getMessageIdByAck(acknowledgementKey: String?): OperationResult<String> =
        acknowledgementKey?.let { acknowledgedMessages[it] }?.let { ok(it) } ?: fail("unknown acknowledgement $acknowledgementKey")

    suspend fun hasMessagesOfType(chatId: String?, messageType: Message.Type?): OperationResult<Boolean> =
        ok(messages.value.any { sameChat(it, chatId) && it.messageType == messageType })

    suspend fun clientMessageExists(chatId: String?, clientMessageId: String?): OperationResult<Boolean> =
        ok(clientMessageId != null && messages.value.any { sameChat(it, chatId) && (it.uniqueID == clientMessageId || it.extras?.clientGeneratedId == clientMessageId) })

    suspend fun fetchMessageChain(chatId: String?, messageId: String?, includeChainedMessages: Boolean): OperationResult<Unit> {
        val message = messages.value.firstOrNull { sameChat(it, chatId) && it.id == messageId } ?: return fail("no message $messageId")
        val chained = if (includeChainedMessages) message.extras?.chainedMessageIds.orEmpty() else emptyList()
        return if (chained.all { id -> messages.value.any { it.id == id } }) ok(Unit) else fail("chained messages of $messageId are missing")
    }

    suspend fun findMessageByUid(conversationId: String?, messageUId: String?): OperationResult<Unit> =
        if (messages.value.any { sameChat(it, conversationId) && it.uniqueID == messageUId }) ok(Unit) else fail("no message $messageUId")

    suspend fun findMessagesByType(chatId: String?, messageType: Message.Type?): OperationResult<Unit> =
        if (messages.value.any { sameChat(it, chatId) && it.messageType == messageType }) ok(Unit) else fail("no $messageType messages")

    suspend fun findConversationMessages(chatId: String?, conversationId: String?): OperationResult<Unit> =
        if (messages.value.any { sameChat(it, chatId) || sameChat(it, conversationId) }) ok(Unit) else fail("no messages")

    // ---- writing

    /**
     * Adds [message], or replaces the one with the same id in its chat. The screen stores its copy of a message it
     * sends without waiting (the send goes on meanwhile): a copy still being sent that comes after the server took
     * the message keeps the server's status and the stored time.
     */
    suspend fun insertMessage(message: Message?, addPreviousMessageTime: Boolean): OperationResult<Unit> {
        message ?: return fail("no message")
        messages.update { list ->
            val previousTime = list.filter { sameChat(it, message.chatId) }.maxOfOrNull { it.date } ?: 0L
            val toStore = if (addPreviousMessageTime && message.serverTime <= previousTime) message.copy(serverTime = previousTime + 1) else message
            val stored = list.firstOrNull { it.chatId == message.chatId && it.id == message.id }
            val taken = stored != null && stored.status.code >= Message.Status.Sent.code && stored.status != Message.Status.Failure
                && (message.status == Message.Status.Sending || message.status == Message.Status.Uploading)
            replace(list, if (taken) toStore.copy(status = stored!!.status, serverTime = stored.serverTime) else toStore)
        }
        return ok(Unit)
    }

    private fun replace(list: List<Message>, message: Message) = list.filterNot { it.chatId == message.chatId && it.id == message.id } + message

    suspend fun saveMessage(message: Message?): OperationResult<Unit> = insertMessage(message, false)

    suspend fun removeMessage(chatId: String?, messageId: String?): OperationResult<Unit> {
        messages.update { list -> list.filterNot { sameChat(it, chatId) && it.id == messageId } }
        return ok(Unit)
    }

    suspend fun deleteConversationMessage(conversationId: String?, messageUId: String?): OperationResult<Unit> {
        messages.update { list -> list.filterNot { sameChat(it, conversationId) && it.uniqueID == messageUId } }
        return ok(Unit)
    }

    suspend fun clearChatMessages(chatId: String?): OperationResult<Unit> {
        messages.update { list -> list.filterNot { sameChat(it, chatId) } }
        chatId?.let { syncData.remove(it) }
        return ok(Unit)
    }

    /** Moves the messages of the chat [previousChatId] (a placeholder id) to [chatId]. */
    suspend fun migrateChatId(previousChatId: String?, chatId: String?, wmsChatId: String?): OperationResult<Unit> {
        if (previousChatId == null || chatId == null) return fail("both chat ids are needed")
        messages.update { list -> list.map { if (it.chatId == previousChatId || (wmsChatId != null && it.chatId == wmsChatId)) it.copy(chatId = chatId) else it } }
        syncData.remove(previousChatId)?.let { syncData[chatId] = it }
        return ok(Unit)
    }

    suspend fun markChatAsRead(chatId: String?): OperationResult<Unit> {
        chatId ?: return fail("no chat id")
        readChats[chatId] = System.currentTimeMillis()
        return ok(Unit)
    }

    suspend fun acknowledgeMessages(acknowledgementKey: String?, chatId: String?): OperationResult<Unit> {
        if (acknowledgementKey == null || chatId == null) return fail("acknowledgement key and chat id are needed")
        val newest = messages.value.filter { sameChat(it, acknowledgementKey) }.maxByOrNull { it.date }
        newest?.let { acknowledgedMessages[acknowledgementKey] = it.id }
        return migrateChatId(acknowledgementKey, chatId, null)
    }

    suspend fun setMessageStatus(chatId: String?, messageId: String?, status: Message.Status?): OperationResult<Unit> =
        status?.let { s -> updateMessage(chatId, messageId) { it.copy(status = s) } } ?: fail("no status")

    suspend fun setConversationMessageStatus(conversationId: String?, messageType: Message.Type?, status: Message.Status?): OperationResult<Unit> {
        status ?: return fail("no status")
        messages.update { list -> list.map { if (sameChat(it, conversationId) && (messageType == null || it.messageType == messageType)) it.copy(status = status) else it } }
        return ok(Unit)
    }

    suspend fun setRespondedMessage(chatId: String?, messageId: String?, respondedMessage: Message.RespondedMessage?): OperationResult<Unit> =
        updateMessage(chatId, messageId) { it.copy(respondedMessage = respondedMessage) }

    suspend fun updateMessageExtras(chatId: String?, messageId: String?, extras: Message.Extras?): OperationResult<Unit> =
        updateMessage(chatId, messageId) { it.copy(extras = extras) }

    suspend fun updateMessageType(chatId: String?, messageId: String?, type: Message.Type?): OperationResult<Unit> =
        type?.let { t -> updateMessage(chatId, messageId) { it.copy(messageType = t) } } ?: fail("no type")

    /** Marks the message as edited (true) or not; a null flag leaves it as it is. */
    suspend fun updateMessageFlag(chatId: String?, messageId: String?, status: Boolean?): OperationResult<Unit> =
        updateMessage(chatId, messageId) { if (status == null) it else it.copy(isEdited = status) }

    /** Records the transfer progress of a message's file; a null progress ends its tracking. */
    fun updateMessageProgress(chatId: String, messageId: String, progressValue: Int?): OperationResult<Unit> {
        progress.update { list ->
            val others = list.filterNot { it.chatId == chatId && it.messageId == messageId }
            if (progressValue == null) others else others + MessageProgress(chatId, messageId, progressValue)
        }
        return ok(Unit)
    }

    /** Shows [messages] as typing indicators (or stops that), storing them. */
    suspend fun setTypingMessages(messages: List<Message>?, isTypingMessages: Boolean?): OperationResult<Unit> {
        messages ?: return fail("no messages")
        messages.forEach { insertMessage(it.copy(isTyping = isTypingMessages == true), false) }
        return ok(Unit)
    }

    fun performMessageAction(messageAction: MessageAction): OperationResult<Boolean> =
        ok(messageAction != MessageAction.Retry || messages.value.any { it.status == Message.Status.Failure })

    suspend fun validateChatConfiguration(chatId: String?, shouldValidateConfiguration: Boolean): OperationResult<Unit> {
        chatId ?: return fail("no chat id")
        if (shouldValidateConfiguration) validatedChats.add(chatId)
        return ok(Unit)
    }

    // ---- sending

    /** Stores the message as being sent and hands it to the chat's connection. */
    suspend fun sendMessage(
        acknowledgementKey: String?,
        chatId: String?,
        encryptedConversationId: String?,
        clientMessageId: String?,
        messageUId: String?,
        text: String?,
        messageType: Message.Type?,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        files: List<File>?,
        isEdit: Boolean = false,
        isReply: Boolean = false,
    ): OperationResult<Unit> {
        val chat = chatId ?: acknowledgementKey ?: return fail("no chat id")
        val id = clientMessageId ?: System.currentTimeMillis().toString()
        val existing = messages.value.firstOrNull { sameChat(it, chat) && (it.id == id || it.uniqueID == messageUId) }
        val now = System.currentTimeMillis()
        val message = (existing ?: Message(
            encryptedConversationId, null, chat, messageType ?: Message.Type.Text, Message.Status.Sending, id, messageUId ?: id,
            clientTime = now, sender = LiveChatUtil.getAnnonID(), displayName = LiveChatUtil.getVisitorName(),
        )).copy(
            content = text ?: existing?.content,
            attachment = attachment ?: existing?.attachment,
            extras = extras ?: existing?.extras,
            replyTo = if (isReply) respondedMessage else existing?.replyTo,
            status = if (files.isNullOrEmpty()) Message.Status.Sending else Message.Status.Uploading,
            isEdited = isEdit || existing?.isEdited == true,
        )
        messages.update { replace(it, message) }
        pendingMessages.emit(message)
        // The chat's server takes the text, or the file, into the conversation; its copy, then the replies.
        val conversationId = acknowledgementKey ?: chat
        val file = files?.firstOrNull()
        val visitorId = LiveChatUtil.getAnnonID()
        val response = if (file != null) {
            remote.sendAttachment(conversationId, id, visitorId, LiveChatUtil.getVisitorName(), file, attachment?.mimeType)
        } else {
            remote.sendMessage(conversationId, id, visitorId, LiveChatUtil.getVisitorName(), text.orEmpty(), (messageType ?: Message.Type.Text).value)
        }
        val sent = response.data
        if (!response.isSuccess || sent == null) {
            setMessageStatus(chat, id, Message.Status.Failure)
            return fail(response.exception?.message ?: response.errors?.toString() ?: "the chat's server did not take the message")
        }
        storeRemoteMessage(acknowledgementKey, chat, sent)
        return syncTranscript(acknowledgementKey, chat).let { if (it.isSuccess) ok(Unit) else fail("${it.error?.message}") }
    }

    /** Brings the messages of the chat that the server holds and this device does not yet into the store. */
    suspend fun syncTranscript(acknowledgementKey: String?, chatId: String): OperationResult<MessageSyncData> {
        val conversationId = acknowledgementKey ?: chatId
        // From the newest message of the last transcript: messages sent since may have been stored before replies older than them.
        val response = remote.getMessages(conversationId, syncedUntil[conversationId] ?: 0L)
        val received = response.data ?: return fail(response.exception?.message ?: "no transcript of $conversationId")
        received.forEach { storeRemoteMessage(acknowledgementKey, chatId, it) }
        received.maxOfOrNull { it.time }?.let { time -> syncedUntil.merge(conversationId, time) { a, b -> maxOf(a, b) } }
        val data = MessageSyncData(true, response.moreDataAvailable == true)
        syncData[chatId] = data
        return ok(data)
    }

    /**
     * Stores the server's copy of a message: the visitor's own one (found by its client id) takes its status and file,
     * and keeps the time it was sent at, and so its place among the rows.
     */
    private fun storeRemoteMessage(acknowledgementKey: String?, chatId: String, remoteMessage: RemoteMessage) = messages.update { list ->
        // Read and written in one step: the sends of several messages store their copies at the same time.
        val own = list.firstOrNull { sameChat(it, chatId) && remoteMessage.clientMessageId != null && it.id == remoteMessage.clientMessageId }
        val attachment = remoteMessage.attachment?.let {
            (own?.attachment ?: Message.Attachment()).copy(
                fileName = it.fileName, mimeType = it.contentType, size = it.size, imageid = it.fileId,
                url = "${UrlUtil.getBaseUrl()}/visitor/v2/${LiveChatUtil.getScreenName()}/conversations/${LiveChatUtil.getAnnonID()}/download?file_id=${it.fileId}",
            )
        }
        val message = own?.copy(status = Message.Status.Sent, attachment = attachment ?: own.attachment)
            ?: Message(
                // A file of an image type is a picture, as the chat types the visitor's own files.
                acknowledgementKey, null, chatId, if (attachment?.mimeType?.startsWith("image") == true) Message.Type.Image
                else Message.Type.fromValue(remoteMessage.type).takeIf { it != Message.Type.Unknown } ?: Message.Type.Text,
                Message.Status.Sent, remoteMessage.id, remoteMessage.id, remoteMessage.text, attachment,
                clientTime = remoteMessage.time, serverTime = remoteMessage.time, sender = remoteMessage.sender, displayName = remoteMessage.senderName,
            )
        replace(list, message)
    }

    suspend fun sendMessages(acknowledgementKey: String?, chatId: String?, encryptedConversationId: String?, messages: List<Message>?): OperationResult<Unit> {
        messages ?: return fail("no messages")
        for (message in messages) {
            val result = sendMessage(
                acknowledgementKey, chatId, encryptedConversationId, message.id, message.uniqueID, message.content,
                message.messageType, message.attachment, message.extras, message.respondedMessage, null,
            )
            if (!result.isSuccess) return result
        }
        return ok(Unit)
    }

    /** Hands every message still being sent to the chat's connection again. */
    suspend fun flushMessageQueue(): OperationResult<Unit> {
        messages.value.filter { it.status == Message.Status.Sending }.forEach { pendingMessages.emit(it) }
        return ok(Unit)
    }

    fun interface Factory {
        fun create(context: Context): MessagesRepository
    }

    companion object {
        /** A repository over the app's one message store. */
        @JvmStatic
        fun create(context: Context): MessagesRepository = MessagesRepository()

        @JvmStatic
        fun getInstance(context: Context): MessagesRepository = create(context)

        @JvmField
        val factory: Factory = Factory { create(it) }
    }
}
