/*
 * Backs a chat screen by holding the current conversation key and chat id, publishing the message
 * list, sync state and file-transfer progress as read-only state flows, and passing user actions
 * to use cases built over shared repositories. setAndRefreshCurrentConversationData is the entry
 * point: when the key or chat id changes, it restarts the local message collector and the progress
 * collector, asks for a remote refresh and re-reads the top-sync state. Edit and reply state lives
 * in currentEditMessage and replyMessageUId. Adds are skipped while an edit is open, and
 * sendMessage captures that state before launching and clears it afterwards. Work that must
 * outlive the screen runs in the app scope, while collectors bound to the screen run in
 * viewModelScope. Results reach other components through local "receivelivechat" broadcasts,
 * start-chat callbacks and toasts.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import android.content.Intent
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import appstate.ApplicationManager
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.data.repositories.CommonRepository
import com.zoho.livechat.android.modules.common.ui.entities.DefaultMessageError
import com.zoho.livechat.android.modules.common.ui.entities.IgnoredConversationError
import com.zoho.livechat.android.modules.common.ui.entities.IgnoredMessageError
import com.zoho.livechat.android.modules.common.ui.entities.IgnoredSyncError
import com.zoho.livechat.android.modules.common.ui.entities.SalesIQError
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase
import com.zoho.livechat.android.modules.conversations.ui.ConversationsHelper
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.modules.messages.domain.usecases.SyncMessagesTranscriptUseCase
import com.zoho.livechat.android.modules.uts.data.UTSRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.UploadUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import app.prefs.DebugInfoSubmitter
import config.SDKConfig
import conversations.ConversationJoiner
import conversations.DraftFormsLoader
import conversationusecases.LeaveAsMissedConversationUseCase
import conversationusecases.SaveDraftMessageUseCase
import conversationusecases.StartNewConversationUseCase
import conversationusecases.UpdateConversationUseCase
import debuginfo.DebugInfoData
import extensions.FileUtils
import messageusecases.CancelMessageTransferUseCase
import messageusecases.DeleteFeedbackCardsIfExpiredUseCase
import app.messages.usecases.GetMessageComparator
import app.messages.usecases.GetMessageSyncData
import messageusecases.GetMessageUseCase
import messageusecases.GetMessagesUseCase
import app.messages.usecases.InsertMessage
import messageusecases.MessageActionUseCases
import app.messages.usecases.MessageFetcher
import app.messages.usecases.MessageLookup
import app.messages.usecases.MessageProgressObserver
import messageusecases.ReadMessageUseCase
import messageusecases.RefreshMessagesUseCase
import messageusecases.RetrySendingMessageUseCase
import messageusecases.SendAllMessageAsSingleMessageUseCase
import app.messages.usecases.SendMessage
import app.messages.usecases.SetMessageStatus
import app.messages.usecases.SetTypingMessages
import app.messages.usecases.UpdateMessageExtras
import messageusecases.UpdateMessageTypingStatusUseCase
import app.messages.usecases.ValidateChatConfiguration
import result.OperationResult
import conversations.entities.ChatError
import startchat.StartChatResult
import tasks.AppConfigThread
import app.bot.BotAcknowledgementUseCase
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@Keep
class ChatViewModel : ViewModel() {

    /**
     * Conversation key of the open screen, set by setAndRefreshCurrentConversationData.
     * getLastOperatorMessage reads it as it stands when that method runs.
     */
    var acknowledgementKey: String? = null
    /**
     * Chat id of the open screen. loadDraftIntoConversation, updateMessageExtras, saveDraft and
     * syncTopSyncCompletionData do nothing while it is null, and isFeedbackExpired returns early.
     */
    var chatId: String? = null
    /**
     * Handle of the collector started by loadMessages. It is cancelled before a new one starts, so
     * only one chat's messages feed messagesMutableStateFlow at a time.
     */
    private var messageLoadingJob: Job? = null
    /**
     * Lets syncMessagesTranscript run one request at a time. It is set before the launch and
     * cleared after the request finishes, so calls made in between are dropped rather than queued,
     * and their onComplete never runs.
     */
    private var isMessagesApiInProgress: Boolean = false
    /**
     * Becomes true once a sync started with isInitialCall finishes. Nothing in this class resets
     * it.
     */
    var isInitialTranscriptCallCompleted: Boolean = false
    /**
     * Set to true one second after an initial sync finishes. If it is already true when a later
     * initial sync finishes, the message collector is restarted.
     */
    var isMessagesReceivedAfterFirstApi: Boolean = false
    /**
     * Null until startNewConversation first runs. It is true while that start request is in flight
     * and false once it ends, whether it succeeded or failed.
     */
    var isChatOpeningApiInProgress: Boolean? = null
    private var messageDataTransferProgressJob: Job? = null
    /**
     * Message being edited. While it is non-null, addMessageAsync, addMessage, addMessageBlocking
     * and syncMessagesAsync do nothing, and sendMessage sends as an edit of its uniqueID.
     */
    var currentEditMessage = MutableStateFlow<Message?>(null)
    /**
     * uniqueID of the message being replied to. The add methods use it to attach repliedMessage,
     * and sendMessage uses it as the reply target.
     */
    var replyMessageUId = MutableStateFlow<String?>(null)
    /**
     * Ids whose read call is in flight. readMessage skips an id already in this set.
     */
    private var currentOnGoingReadMessageIds = mutableSetOf<String?>()
    var originalMessageContent = MutableStateFlow<String?>(null)
    /**
     * When true, sendMessage leaves replyMessageUId set instead of clearing it. addMessageAsync
     * sets and clears this flag.
     */
    var dismissEditReplyLayoutInNextUpdate = false

    // Repositories
    private val messagesRepository by lazy { MessagesRepository() }
    private val conversationsRepository by lazy { ConversationsRepository() }
    private val utsRepository by lazy { UTSRepository() }
    private val commonRepository by lazy { CommonRepository() }

    // Conversation Use Cases
    private val startNewConversation by lazy { StartNewConversationUseCase(conversationsRepository) }
    private val getFlowMessage by lazy { GetFlowMessageUseCase(conversationsRepository) }
    private val leaveAsMissedConversation by lazy { LeaveAsMissedConversationUseCase(conversationsRepository) }
    private val joinConversation by lazy { ConversationJoiner(conversationsRepository) }
    private val saveDraftMessage by lazy { SaveDraftMessageUseCase(conversationsRepository) }
    // Message use cases
    private val getMessagesUseCase by lazy { GetMessagesUseCase(messagesRepository) }
    private val getMessageDataTransferProgressUseCase by lazy { MessageProgressObserver(messagesRepository) }
    private val loadDraftMessageIntoConversationFromForms by lazy { DraftFormsLoader(conversationsRepository) }
    private val updateMessageExtras by lazy { UpdateMessageExtras(messagesRepository) }
    private val getTopAndBottomSyncCompletionData by lazy { GetMessageSyncData(messagesRepository) }
    private val getMessageUseCase by lazy { GetMessageUseCase(messagesRepository) }
    private val getLastMessage by lazy { MessageFetcher(messagesRepository) }
    /**
     * Inserts a message through messagesRepository and is called as a function with (message,
     * flag). It is internal, so code elsewhere in the module can reach it.
     */
    internal val syncMessage by lazy { InsertMessage(messagesRepository) }
    private val sendMessage by lazy { SendMessage(messagesRepository) }
    private val sendAllMessageAsSingleMessage by lazy { SendAllMessageAsSingleMessageUseCase(messagesRepository) }
    private val retrySendingMessageUseCase by lazy { RetrySendingMessageUseCase(messagesRepository) }
    /**
     * All three deleteMessage methods and deleteMessageFromRemote go through this MessageLookup
     * instance.
     */
    private val deleteMessage by lazy { MessageLookup(messagesRepository) }
    private val updateMessageStatus by lazy { SetMessageStatus(messagesRepository) }
    private val cancelMessageTransfer by lazy { CancelMessageTransferUseCase(messagesRepository) }
    private val syncMessagesTranscript by lazy { SyncMessagesTranscriptUseCase(messagesRepository) }
    private val readMessage by lazy { ReadMessageUseCase(messagesRepository) }
    internal val addMessages by lazy { SetTypingMessages(messagesRepository) }
    private val isFeedbackExpired by lazy { ValidateChatConfiguration(messagesRepository) }
    internal val refreshMessages by lazy { RefreshMessagesUseCase(messagesRepository) }
    internal val updateMessageTypingStatus by lazy { UpdateMessageTypingStatusUseCase(messagesRepository) }
    private val messageActionUseCases by lazy { MessageActionUseCases(messagesRepository) }
    private val logDebugInfo by lazy { DebugInfoSubmitter(commonRepository) }
    private val updateConversation by lazy { UpdateConversationUseCase(conversationsRepository) }
    internal val initiateTrigger by lazy { BotAcknowledgementUseCase(utsRepository) }
    private val deleteFeedbackCardsIfExpiredUseCase by lazy { DeleteFeedbackCardsIfExpiredUseCase(messagesRepository) }
    /**
     * Message list for the screen. Each emission of loadMessages' collector replaces it whole, and
     * getMessage, getMessagePositionById and getMessagePositionUID search its current snapshot.
     */
    internal val messagesMutableStateFlow = MutableStateFlow<List<Message>>(listOf())
    val messagesStateFlow by lazy { messagesMutableStateFlow.asStateFlow() }

    /**
     * Starts as MessageSyncData(true). A successful transcript sync replaces it whole, while
     * syncTopSyncCompletionData overwrites only isAllMessagesReceivedFromTop.
     */
    internal val messagesSyncDataMutableStateFlow = MutableStateFlow<MessageSyncData>(
        MessageSyncData(true)
    )
    val messagesSyncDataStateFlow by lazy { messagesSyncDataMutableStateFlow.asStateFlow() }

    /**
     * Per-message transfer progress for the current chat, written only by the collector in
     * collectMessageDataTransferProgress.
     */
    internal val messageDataTransferProgressMutableStateFlow =
        MutableStateFlow<List<MessageProgress>>(listOf())
    val messageDataTransferProgressStateFlow by lazy { messageDataTransferProgressMutableStateFlow.asStateFlow() }


    /**
     * Scope from MobilistenCoroutine. Unlike viewModelScope, jobs launched here are not cancelled
     * when this ViewModel is cleared, which is why sends, retries, joins and starts use it.
     */
    private fun getAppScope() = MobilistenCoroutine.getAppScope()

    /**
     * Fire-and-forget insert. When a reply is pending, the message is copied with the replied
     * message found in the current list, stored through syncMessage, and a refresh broadcast
     * follows on success. onComplete then runs on Main whether or not the insert succeeded. While
     * an edit is open nothing runs, and onComplete is never called.
     */
    @JvmOverloads
    fun addMessageAsync(
        message: Message,
        addPreviousMessageTime: Boolean = false,
        onComplete: () -> Unit = {}
    ) {
        // Read before the launch, so the background work uses the reply target as it stood at call
        // time even if sendMessage clears it meanwhile.
        val currentReplyId = replyMessageUId.value
        // With a pending reply and addPreviousMessageTime false, the flag is cleared so the next
        // sendMessage drops the reply state.
        if (currentReplyId != null && !addPreviousMessageTime) {
            dismissEditReplyLayoutInNextUpdate = false
        }
        if (FileUtils.isNull(currentEditMessage.value)) {
            viewModelScope.launch(Dispatchers.IO) {
                // getMessage searches only the loaded snapshot, so a replied message not yet in
                // the list gives a null repliedMessage.
                val updatedMessage = if (FileUtils.isNotNull(currentReplyId)){
                    message.copy(repliedMessage = getMessage(currentReplyId!!)).apply {
                        // Only on the reply path does dismissEditReplyLayoutInNextUpdate take
                        // addPreviousMessageTime. For example, passing true keeps the reply target
                        // after the next sendMessage.
                        dismissEditReplyLayoutInNextUpdate = addPreviousMessageTime
                    }
                } else {
                    message
                }
                // The second argument is always true here, whatever addPreviousMessageTime is.
                val addMessageToDbAsyncResult = syncMessage(updatedMessage, true)
                if (addMessageToDbAsyncResult.isSuccess) {
                    // Uses the chat id of the message as passed in, and is skipped when the insert
                    // fails.
                    sendRefreshBroadCast(message.chatId)
                }
                withContext(Dispatchers.Main) {
                    onComplete()
                }
            }
        }
    }

    /**
     * Suspending insert with the same reply attachment, but addPreviousMessageTime goes straight
     * to syncMessage. It sends no broadcast and does not touch dismissEditReplyLayoutInNextUpdate.
     */
    suspend fun addMessage(
        message: Message,
        addPreviousMessageTime: Boolean = true
    ) {
        if (FileUtils.isNull(currentEditMessage.value)) {
            syncMessage(
                if (FileUtils.isNotNull(replyMessageUId.value)) {
                    message.copy(repliedMessage = getMessage(replyMessageUId.value))
                } else {
                    message
                }, addPreviousMessageTime
            )
        }
    }

    /**
     * Same as addMessage, but runBlocking holds the calling thread until syncMessage returns.
     */
    fun addMessageBlocking(
        message: Message,
        addPreviousMessageTime: Boolean = true
    ) {
        if (FileUtils.isNull(currentEditMessage.value)) {
            runBlocking {
                syncMessage(
                    if (FileUtils.isNotNull(replyMessageUId.value)) {
                        message.copy(repliedMessage = getMessage(replyMessageUId.value))
                    } else {
                        message
                    }, addPreviousMessageTime
                )
            }
        }
    }


    /**
     * With no typing delay, the work runs in viewModelScope and is cancelled with the screen. With
     * a delay, it runs in the app scope so it can outlive the screen. Both paths hand the list,
     * the delay and this ViewModel to SyncMessagesAction. Nothing runs while an edit is open.
     */
    fun syncMessagesAsync(
        messages: List<Message>,
        typingDelayInSeconds: Long? = null
    ){
        if (FileUtils.isNull(currentEditMessage.value)) {
            val scope = if (FileUtils.isNull(typingDelayInSeconds)) viewModelScope else getAppScope()
            scope.launch {
                SyncMessagesAction(typingDelayInSeconds, this@ChatViewModel, messages)()
            }
        }
    }

    /**
     * Cancels the previous collector first so progress is collected for one chat at a time. The
     * collector runs in viewModelScope, so it stops when the ViewModel is cleared.
     */
    private fun collectMessageDataTransferProgress(chatId : String) {
        messageDataTransferProgressJob?.cancel()
        messageDataTransferProgressJob = viewModelScope.launch {
            val result = getMessageDataTransferProgressUseCase.observeMessageProgress(chatId)
            if (result.isSuccess) {
                // distinctUntilChanged drops consecutive equal lists, and collectLatest abandons
                // handling of an older list once a newer one arrives. If the observe call fails,
                // the previous progress value stays in place.
                result.value?.distinctUntilChanged()?.collectLatest { progress ->
                    messageDataTransferProgressMutableStateFlow.value = progress
                }
            }
        }
    }

    /**
     * Runs in viewModelScope, so the cancel request is dropped if the screen is cleared before the
     * coroutine starts.
     */
    fun cancelMessageTransfer(
        chatId: String,
        messageId: String
    ) {
        viewModelScope.launch {
            cancelMessageTransfer.cancelMessageTransfer(
                chatId,
                messageId
            )
        }
    }

    /**
     * Runs in the app scope and calls validateChatConfiguration on the use case with true as the
     * second argument.
     */
    fun deleteFeedbackCardsIfExpired(chatId: String) {
        getAppScope().launch {
            deleteFeedbackCardsIfExpiredUseCase.validateChatConfiguration(chatId, true)
        }
    }

    /**
     * Looks up by message id through fetchMessageChain, passing forceDelete through unchanged.
     */
    fun deleteMessage(chatId: String, messageId: String, forceDelete: Boolean = false) {
        viewModelScope.launch {
            deleteMessage.fetchMessageChain(chatId, messageId, forceDelete)
        }
    }

    /**
     * Looks up every message of the given type in the chat through findMessagesByType.
     */
    fun deleteMessage(chatId: String, messageType: Message.Type) {
        viewModelScope.launch {
            deleteMessage.findMessagesByType(chatId, messageType)
        }
    }

    /**
     * After a successful findMessageByUid, clears both edit and reply state if either one targets
     * that uid. For example, replying to "u7" and receiving a remote delete of "u7" sets both
     * flows to null. On failure the state is left as it is.
     */
    fun deleteMessageFromRemote(conversationId: String, messageUId: String) {
        getAppScope().launch {
            val result = deleteMessage.findMessageByUid(conversationId, messageUId)
            if (result.isSuccess) {
                if (replyMessageUId.value == messageUId) {
                    resetMessageActionState()
                } else if (currentEditMessage.value?.uniqueID == messageUId) {
                    resetMessageActionState()
                }
            }
        }
    }

    /**
     * Reads the value of the Top-position result without checking isSuccess.
     */
    suspend fun getFirstMessage(conversationId: String?, chatId: String?): Message? =
        getMessageUseCase.getMessageAtPosition(
            conversationId,
            chatId,
            Message.Position.Top
        ).value

    /**
     * Same as getFirstMessage but asks for the Bottom position.
     */
    suspend fun getLastMessage(conversationId: String?, chatId: String?): Message? =
        getMessageUseCase.getMessageAtPosition(
            conversationId,
            chatId,
            Message.Position.Bottom
        ).value

    /**
     * Uses the stored acknowledgementKey and chatId with true as the third argument. The callback
     * runs on Main and only on success; a failure produces no callback.
     */
    fun getLastOperatorMessage(onComplete: (Message) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = getLastMessage.findAcknowledgedMessage(
                acknowledgementKey,
                chatId,
                true
            )
            if (result.isSuccess) {
                val lastMessageOfOperator = result.value
                withContext(Dispatchers.Main) {
                    onComplete(lastMessageOfOperator!!)
                }
            }
        }
    }


    /**
     * Linear search of the current snapshot by uniqueID. Returns null when nothing matches.
     */
    fun getMessage(messageUId: String?): Message? {
        return messagesStateFlow.value.firstOrNull { msg -> msg.uniqueID == messageUId }
    }

    /**
     * Index of the message with this id in the current snapshot, or -1 when it is absent.
     */
    fun getMessagePositionById(id: String): Int {
        return messagesStateFlow.value.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: -1
    }

    /**
     * Index of the message with this uniqueID in the current snapshot, or -1 when it is absent.
     */
    fun getMessagePositionUID(id: String): Int {
        return messagesStateFlow.value.indexOfFirst { it.uniqueID == id }.takeIf { it >= 0 } ?: -1
    }


    /**
     * The use case value is a flow of lists. This waits for its first emission and returns that
     * list's first message. It returns null when the result has no value, the flow ends without
     * emitting, or the list is empty.
     */
    suspend fun getQuestion(chatId: String?): Message? {
        return getMessagesUseCase.getMessagesByType(null, chatId, Message.Type.Question).value?.firstOrNull()?.let { items -> items.firstOrNull()}
    }

    /**
     * Blocks the caller while the work runs on IO. Unlike getQuestion it uses first(), which
     * throws NoSuchElementException if the flow completes without emitting.
     */
    fun getQuestionBlocking(chatId: String): Message? {
        return runBlocking(Dispatchers.IO) {
            getMessagesUseCase.getMessagesByType(null, chatId, Message.Type.Question).value?.let { questionsFlow ->
                questionsFlow.first().let { items -> items?.firstOrNull() }
            }
        }
    }

    /**
     * Get status message by type
     */
    fun getStatusMessage(chatId: String?, type: GetFlowMessageUseCase.Type): String {
        // Falls back to the stored chatId and then to an empty id. It returns an empty string when
        // the use case gives no value.
        return getFlowMessage.getStatus(chatId ?: this.chatId ?: "", type).value ?: ""
    }

    /**
     * Runs on IO. A null customActionName is sent as an empty string, and note that it goes before
     * the key in the use-case call.
     */
    suspend fun initiateTriggerApi(
        acknowledgementKey: String,
        customActionName: String? = null,
        ignoreDepartmentValidation: Boolean = false
    ): OperationResult<String> {
        return withContext(Dispatchers.IO) {
            initiateTrigger.fetchAcknowledgement(
                customActionName ?: "",
                acknowledgementKey,
                ignoreDepartmentValidation
            )
        }
    }

    /**
     * Reports success with the visitor chat object when a chat matches the key under any of its
     * ids, otherwise ChatNotFound. Either result goes to
     * ConversationsHelper.handleStartChatCallback.
     */
    internal suspend fun invokeStartChatCallback(acknowledgementKey: String) {
        val chat = LiveChatUtil.getChatWithAnyId(acknowledgementKey)
        val result = if (chat != null) {
            StartChatResult.success(LiveChatUtil.getVisitorChatObject(chat))
        } else {
            StartChatResult.error(ChatError.ChatNotFound)
        }
        ConversationsHelper.handleStartChatCallback(acknowledgementKey, result)
    }

    /**
     * Wraps the failed call as ChatError.ApiError, using -1 when the error carries no code.
     */
    internal suspend fun invokeStartChatCallbackFailure(
        acknowledgementKey: String,
        error: OperationResult.Error
    ) {
        val errorCode = error.code ?: -1
        ConversationsHelper.handleStartChatCallback(
            acknowledgementKey,
            StartChatResult.error(
                ChatError.ApiError(
                    errorCode,
                    error.errorMessage
                )
            )
        )
    }

    /**
     * Non-suspending entry that runs invokeStartChatCallback in the app scope.
     */
    fun invokeStartChatCallbackAsync(acknowledgementKey: String) {
        getAppScope().launch {
            invokeStartChatCallback(acknowledgementKey)
        }
    }

    fun isActionEnabled(messageAction: MessageAction): Boolean {
        return FileUtils.isTrue(messageActionUseCases.isActionEnabled(messageAction).value)
    }

    /**
     * The callback runs on viewModelScope's main dispatcher and never runs if the screen is
     * cleared first.
     */
    fun isMultipleChatRestrictedAsync(onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            onComplete(LiveChatUtil.isMultipleChatRestricted())
        }
    }

    fun join(chatId: String, conversationId: String) {
        getAppScope().launch {
            joinConversation.join(chatId, conversationId)
        }
    }

    /**
     * On success: if the server started a conversation, app config is refetched and a waiting
     * timer is requested. Then the start callback fires, a refresh is broadcast with the
     * response's chat id, and the CHAT_MISSED listener is notified. On failure: the failure
     * callback fires, and a toast shows unless the code is IgnoredConversationError. The
     * conversation is dismissed on both paths.
     */
    fun leaveAsMissedConversation(
        chatId: String,
        acknowledgementKey: String,
        departmentId: String,
        message: String,
        extraData: String?
    ) {
        getAppScope().launch {
            val result = leaveAsMissedConversation.leave(
                chatId,
                acknowledgementKey,
                departmentId,
                message,
                extraData
            )
            if (result.isSuccess) {
                val response = result.value as LeaveMessageResponse
                // Looked up by the key before the callbacks run. It may be null, and it is passed
                // to the listener as it is.
                val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey)
                var addStartTimer = false
                if (response.isConversationStarted) {
                    AppConfigThread(LiveChatUtil.getAppID()).start()
                    // For example, a found chat with canShowQueue false gives true, so the
                    // broadcast carries StartWaitingTimer. A missing chat gives false.
                    addStartTimer = chat != null && !chat.canShowQueue()
                }
                invokeStartChatCallback(acknowledgementKey)
                sendRefreshBroadCast(response.chatId, acknowledgementKey, addStartTimer)
                LiveChatUtil.triggerChatListener("CHAT_MISSED", chat)
            } else {
                val error = result.error as OperationResult.Error
                invokeStartChatCallbackFailure(acknowledgementKey, error)
                if (error.code != IgnoredConversationError.code) {
                    MobilistenUtil.showToast(
                        SalesIQError.fromError(error, SalesIQError.Module.Conversations).errorMessage
                    )
                }
            }
            ConversationsHelper.dismissConversation(acknowledgementKey)
        }
    }

    /**
     * Reads chatId inside the coroutine and stops if it is null then. After loading, it broadcasts
     * a refresh only when no edit is open, that is, when the edit's uniqueID is null or empty.
     */
    fun loadDraftIntoConversation() {
        getAppScope().launch {
            val currentChatId = chatId ?: return@launch
            loadDraftMessageIntoConversationFromForms.load(currentChatId)
            if (currentEditMessage.value?.uniqueID.isNullOrEmpty()) {
                sendRefreshBroadCast(chatId)
            }
        }
    }

    fun logDebugInfo(debugInfoData: DebugInfoData) {
        getAppScope().launch {
            logDebugInfo.submitDebugInfo(debugInfoData)
        }
    }

    /**
     * Cancels the previous collector, then collects the chat's messages on IO. In each emission, a
     * reply's repliedMessageId is rewritten from the referenced id to the uniqueID of the matching
     * message in the same emission. Every message is kept, so the list length is unchanged.
     */
    private fun loadMessages(conversationId: String?, chatId: String?) {
        messageLoadingJob?.cancel()
        messageLoadingJob = viewModelScope.launch(Dispatchers.IO) {
            val result = getMessagesUseCase.getMessages(conversationId, chatId)
            if (result.isSuccess) {
                result.value?.collect { messages ->
                    val updatedMessageList = messages.mapNotNull { msg ->
                        val respondedMessage = msg.respondedMessage
                        if (respondedMessage != null && respondedMessage.repliedMessageId != null) {
                            // Matches on the message id first, then on extras.clientGeneratedId,
                            // and gives null if neither matches. For example, a reply to "42"
                            // where message A has id "42" and uniqueID "uA" ends up with
                            // repliedMessageId "uA".
                            val replyMessageUID = messages.find { it.id == respondedMessage.repliedMessageId }?.uniqueID
                                ?: messages.find { it.extras?.clientGeneratedId == respondedMessage.repliedMessageId }?.uniqueID

                            msg.copy(
                                respondedMessage = Message.RespondedMessage(
                                    repliedMessageId = replyMessageUID,
                                    repliedSenderId = respondedMessage.repliedSenderId,
                                    repliedSenderName = respondedMessage.repliedSenderName,
                                    repliedSenderType = respondedMessage.repliedSenderType,
                                    repliedMessageType = respondedMessage.repliedMessageType,
                                    repliedMessageContent = respondedMessage.repliedMessageContent,
                                    repliedMessageAttachment = respondedMessage.repliedMessageAttachment

                                )
                            )
                        } else {
                            msg
                        }
                    }
                    messagesMutableStateFlow.value = updatedMessageList
                }
            }
        }
    }

    /**
     * Remote refresh in the app scope, so it continues after the screen closes.
     */
    private fun refreshMessages(acknowledgementKey: String?, chatId: String?) {
        getAppScope().launch {
            refreshMessages.refresh(acknowledgementKey, chatId)
        }
    }

    /**
     * Skips an id whose read is already in flight. For example, two overlapping calls for "m1"
     * send one read; a later call after the first returns sends another.
     */
    suspend fun readMessage(conversationId: String?, messageId: String?) {
        if (!currentOnGoingReadMessageIds.contains(messageId)) {
            currentOnGoingReadMessageIds.add(messageId)
            readMessage.read(conversationId, messageId)
            currentOnGoingReadMessageIds.remove(messageId)
        }
    }

    /**
     * On success, the callback gets the result value cast to Boolean. On failure, it gets false,
     * and a toast shows unless the failure was a cancellation or IgnoredMessageError. When the
     * mapped code is -1, the generic DefaultMessageError text is shown. The launched job is stored
     * in UploadUtil.uploadJobs so other code can reach it by key.
     */
    fun retrySendingMessage(message: Message, callback: ((Boolean) -> Unit)? = null) {
        getAppScope().launch {
            val result = retrySendingMessageUseCase.retry(message.chatId, message.id)
            if (result.isSuccess) {
                callback?.invoke(result.value as Boolean)
            } else {
                val error = result.error as OperationResult.Error
                callback?.invoke(false)
                if (error.exception !is CancellationException && error.code != IgnoredMessageError.code) {
                    val salesIQError = SalesIQError.fromError(error, SalesIQError.Module.Messages)
                    MobilistenUtil.showToast(
                        (if (salesIQError.code == -1) DefaultMessageError else salesIQError).errorMessage
                    )
                }
            }
        }.run {
            // A chained message registers one key per chained id, built from the message's chatId.
            // Otherwise the key uses this ViewModel's chatId field, for example "c1_m5" for chat
            // "c1" and message "m5".
            if (message.isChainedMessage) {
                message.extras?.chainedMessageIds?.forEach { m ->
                    UploadUtil.uploadJobs["${message.chatId}_$m"] = this
                }
            } else {
                UploadUtil.uploadJobs["${chatId}_${message.id}"] = this
            }
        }
    }

    /**
     * Sends the list as one message in the app scope. Failures toast under the same rules as
     * retrySendingMessage, and on success nothing else happens here.
     */
    fun sendAllAsSingleMessage(
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String,
        messages: List<Message>
    ) {
        getAppScope().launch {
            val result = sendAllMessageAsSingleMessage.send(
                acknowledgementKey,
                chatId,
                visitorId,
                messages
            )
            if (!result.isSuccess) {
                val error = result.error as OperationResult.Error
                if (error.exception !is CancellationException && error.code != IgnoredMessageError.code) {
                    val salesIQError = SalesIQError.fromError(error, SalesIQError.Module.Messages)
                    MobilistenUtil.showToast(
                        (if (salesIQError.code == -1) DefaultMessageError else salesIQError).errorMessage
                    )
                }
            }
        }.run {
            // Every message id maps to the same job, keyed as "chatId_messageId".
            messages.forEach { m ->
                UploadUtil.uploadJobs["${chatId}_${m.id}"] = this
            }
        }
    }

    /**
     * Packs the log lines into DebugInfoData, with the encrypted id as conversationId, and submits
     * them on IO in viewModelScope.
     */
    fun sendLog(
        encryptedConversationId: String,
        acknowledgementKey: String?,
        chatId: String,
        logs: ArrayList<String>
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            logDebugInfo.submitDebugInfo(
                DebugInfoData(
                    log = logs,
                    acknowledgementKey = acknowledgementKey,
                    chatId = chatId,
                    conversationId = encryptedConversationId
                )
            )
        }
    }

    /**
     * Sends new text or files, or an edit or reply, in the app scope. Reply and edit state are
     * captured before the launch because this method clears them right after, before the coroutine
     * can run. The target is the reply id, otherwise the uniqueID of the edited message. The edit
     * and reply flags come from whichever of the two was set.
     */
    fun sendMessage(
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String,
        messageContent: String?,
        messageType: Message.Type = Message.Type.Text,
        clientMessageId: String,
        attachment: Message.Attachment? = null,
        extras: Message.Extras? = null,
        respondedMessage: Message.RespondedMessage? = null,
        file: File? = null,
        forceStopSending: Boolean = false
    ) {
        if (!forceStopSending) {
            val repliedId = replyMessageUId.value
            val editMessage = currentEditMessage.value
            getAppScope().launch {
                val isReplyMessage = FileUtils.isNotNull(repliedId)
                val repliedTo = repliedId ?: editMessage?.uniqueID
                val result = sendMessage(
                    acknowledgementKey,
                    chatId,
                    visitorId,
                    clientMessageId,
                    repliedTo,
                    messageContent,
                    messageType,
                    attachment,
                    extras,
                    respondedMessage,
                    file?.let { listOf(it) },
                    FileUtils.isNotNull(editMessage),
                    isReplyMessage
                )
                if (!result.isSuccess) {
                    val error = result.error as OperationResult.Error
                    if (error.exception !is CancellationException && error.code != IgnoredMessageError.code) {
                        val salesIQError = SalesIQError.fromError(error, SalesIQError.Module.Messages)
                        MobilistenUtil.showToast(
                            (if (salesIQError.code == -1) DefaultMessageError else salesIQError).errorMessage
                        )
                    }
                }
            }.run {
                // Only sends with a file or attachment register their job, under the key
                // chatId_clientMessageId.
                if (file != null || attachment != null) {

                    UploadUtil.uploadJobs[chatId + "_" + clientMessageId] = this
                }
            }
        }
        // Runs even when forceStopSending skips the send. For example, replying to "u3" with the
        // flag false sends with target "u3" and then clears the reply; with the flag true the
        // reply stays.
        if (replyMessageUId.value != null && !dismissEditReplyLayoutInNextUpdate) {
            replyMessageUId.value = null
        }
        currentEditMessage.value = null
    }



    /**
     * The key counts as changed when it differs from the stored one, or when both are null or
     * empty, so a null key triggers a refresh on every call. The chat counts as changed when none
     * is stored or it differs. Any change runs the four steps below once, in that order.
     */
    fun setAndRefreshCurrentConversationData(acknowledgementKey: String?, chatId: String) {
        var viewIsUpdated = false
        if ((this.acknowledgementKey == null && FileUtils.isNullOrEmpty(acknowledgementKey)) || acknowledgementKey != this.acknowledgementKey) {
            this.acknowledgementKey = acknowledgementKey
            viewIsUpdated = true
        }
        if (this.chatId != null && chatId == this.chatId) {
            //do nothing
        } else {
            this.chatId = chatId
            viewIsUpdated = true
        }
        if (viewIsUpdated) {
            // Order matters: the top-sync state is re-read, the remote refresh is requested, the
            // local collector is restarted, and the progress collector is restarted, all for the
            // new chat.
            syncTopSyncCompletionData()
            refreshMessages(acknowledgementKey, chatId)
            loadMessages(acknowledgementKey, chatId)
            collectMessageDataTransferProgress(chatId)
        }
    }

    /**
     * Start new conversation
     */
    //Fresh conversation
    fun startNewConversation(
        acknowledgementKey: String,
        departmentId: String,
        messageType: Int,
        question: String?,
        customAction: String?,
        forceStart: Boolean
    ) {

        // Set before the launch so callers see the request as in flight right away.
        isChatOpeningApiInProgress = true
        getAppScope().launch {
            val isRequestComesAfterQueue =
                messageType == 5 || messageType == 6
            // App id resolved from the tracking source and passed as the last start argument.
            val appId = ZohoSalesIQ.Tracking.resolve(ApplicationManager.getTrackingSource())
            val result = startNewConversation.start(
                acknowledgementKey,
                null,
                departmentId,
                isRequestComesAfterQueue,
                forceStart,
                question,
                customAction,
                appId
            )
            if (result.isSuccess) {
                // The start synced the conversation's transcript: the state the screen reads says how far it came.
                syncTopSyncCompletionData()
                // Builds the refresh broadcast inline. chid comes from the local chat and may be
                // null, and the waiting timer is requested only when that chat exists and cannot
                // show a queue. The success callback runs after the broadcast.
                val localBroadCastManager =
                    LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()!!)
                val intent = Intent("receivelivechat")
                intent.putExtra("message", "refreshchat")
                val currentChat = LiveChatUtil.getChatFromConvID(acknowledgementKey)
                if (currentChat != null && !currentChat.canShowQueue()) {
                    intent.putExtra("StartWaitingTimer", true)
                }
                intent.putExtra("chid", currentChat?.getChid())
                intent.putExtra("conversation_id", acknowledgementKey)
                localBroadCastManager.sendBroadcast(intent)
                invokeStartChatCallback(acknowledgementKey)
            } else {
                // Unlike leaveAsMissedConversation, a failure here always shows a toast, with no
                // ignored-code check.
                val error = result.error as OperationResult.Error
                invokeStartChatCallbackFailure(acknowledgementKey, error)
                MobilistenUtil.showToast(
                    SalesIQError.fromError(error, SalesIQError.Module.Conversations).errorMessage
                )
            }
            // Runs on both paths, so isChatOpeningApiInProgress always returns to false.
            ConversationsHelper.dismissConversation(acknowledgementKey)
            isChatOpeningApiInProgress = false
        }
    }


    /**
     * Does nothing when SDKConfig forbids syncing or another sync is in flight, and onComplete is
     * not called then. On success, onComplete gets isSuccessfullySyncedFromTop, or true when there
     * is no value, and the sync data is replaced. On failure, the top state is re-read from local
     * data, onComplete gets true, and a toast shows unless the code is IgnoredSyncError.
     */
    fun syncMessagesTranscript(
        encryptedConversationId: String?,
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String?,
        fromTime: Long? = null,
        toTime: Long? = null,
        messageId: String? = null,
        forceRefresh: Boolean = false,
        isInitialCall: Boolean = false,
        syncType: SyncMessagesTranscriptUseCase.MessageSyncType = SyncMessagesTranscriptUseCase.MessageSyncType.Top,
        onComplete: ((Boolean) -> Unit)? = null
    ) {

        if (SDKConfig.canSyncMessages()) {
            if (!isMessagesApiInProgress) {
                isMessagesApiInProgress = true
                getAppScope().launch {
                    val result = syncMessagesTranscript.sync(
                        encryptedConversationId,
                        acknowledgementKey,
                        chatId,
                        visitorId,
                        messageId,
                        fromTime,
                        toTime,
                        forceRefresh,
                        syncType
                    )
                    if (result.isSuccess) {
                        // onComplete runs on Main before the state flow is updated, so the
                        // callback may still see the old sync data.
                        withContext(Dispatchers.Main) {
                            onComplete?.run {
                                val value =
                                    result.value?.isSuccessfullySyncedFromTop ?: true
                                invoke(value)
                            }
                        }
                        result.value?.let { data ->
                            messagesSyncDataMutableStateFlow.value = data
                        }
                    } else {
                        val error = result.error as OperationResult.Error
                        syncTopSyncCompletionData()
                        withContext(Dispatchers.Main) {
                            onComplete?.run {
                                invoke(true)
                            }
                        }
                        if (error.code != IgnoredSyncError.code) {
                            val salesIQError = SalesIQError.fromError(error, SalesIQError.Module.Messages)
                            MobilistenUtil.showToast(salesIQError.errorMessage)
                        }
                    }
                    // Cleared only after the callback and the state update, so a call made from
                    // onComplete is still rejected.
                    isMessagesApiInProgress = false
                    // For example, on the first initial call the flag is still false, so nothing
                    // reloads, and it turns true 1000 ms later. A later initial call then restarts
                    // loadMessages.
                    if (isInitialCall) {
                        isInitialTranscriptCallCompleted = true
                        if (isMessagesReceivedAfterFirstApi) {
                            loadMessages(acknowledgementKey, chatId)
                        }
                        delay(1000L)
                        isMessagesReceivedAfterFirstApi = true
                    }
                }
            }
        }

    }

    /**
     * Uses the stored chatId at run time and does nothing when it is null.
     */
    fun updateMessageExtras(
        messageId: String,
        extras: Message.Extras?
    ) {
        viewModelScope.launch {
            chatId?.let {
                updateMessageExtras(
                    it,
                    messageId,
                    extras
                )
            }
        }
    }

    /**
     * Sets the status in the app scope, so it finishes even if the screen closes.
     */
    fun updateMessageStatus(
        chatId: String,
        messageId: String,
        status: Message.Status,
    ) {
        getAppScope().launch {
            updateMessageStatus.setMessageStatus(
                chatId, messageId, status
            )
        }
    }

    /**
     * Passes chatId and unreadCount straight to the conversation update use case.
     */
    suspend fun updateUnreadCount(
        chatId: String?,
        unreadCount: Int?
    ) {
        updateConversation.invoke(
            chatId,
            unreadCount
        )
    }

    /**
     * Reads chatId when the coroutine runs. Only isAllMessagesReceivedFromTop is copied into the
     * current sync data, and every other field is kept.
     */
    private fun syncTopSyncCompletionData() {
        getAppScope().launch {
            chatId?.let {
                getTopAndBottomSyncCompletionData(it)
                    .let { data ->
                        messagesSyncDataMutableStateFlow.value =
                            messagesSyncDataMutableStateFlow.value.copy(
                                isAllMessagesReceivedFromTop = FileUtils.isTrue(data.value?.isAllMessagesReceivedFromTop)
                            )
                    }
            }
        }
    }

    /**
     * Builds a fresh GetMessageComparator on each call and invokes the function it returns with
     * (true, chatId), taking the outcome through FileUtils.isTrue.
     */
    suspend fun isFeedbackExpired(): Boolean {
        val cid = chatId ?: return FileUtils.isTrue(null)
        return FileUtils.isTrue(GetMessageComparator(messagesRepository).getMessageComparator().value?.invoke(true, cid))
    }

    /**
     * Clears edit and reply state. dismissEditReplyLayoutInNextUpdate and originalMessageContent
     * are left as they are.
     */
    fun resetMessageActionState() {
        currentEditMessage.value = null
        replyMessageUId.value = null
    }

    /**
     * Saves the draft against the stored chatId in viewModelScope, and does nothing without one.
     */
    fun saveDraft(draft: String?) {
        viewModelScope.launch {
            chatId?.run {
                saveDraftMessage.save(this, draft)
            }
        }
    }

    /**
     * Sends nothing when both ids are null. Otherwise it broadcasts action "receivelivechat" with
     * message "refreshchat". chid and conversation_id are added only when given, and
     * StartWaitingTimer only when addStartTimer is true.
     */
    private fun sendRefreshBroadCast(chatId: String? = null, acknowledgementKey: String? = null, addStartTimer : Boolean = false) {
        if (chatId != null || acknowledgementKey != null) {
            val localBroadCastManager =
                LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()!!)
            val localBroadCast: Intent = Intent("receivelivechat").apply {
                putExtra("message", "refreshchat")
                chatId?.run { putExtra("chid", this) }
                acknowledgementKey?.run {
                    putExtra(
                        "conversation_id",
                        this
                    )
                }
                if (addStartTimer) {
                    putExtra(
                        "StartWaitingTimer",
                        true
                    )
                }
            }
            localBroadCastManager.sendBroadcast(localBroadCast)
        }
    }

    /**
     * Resolves the file through ImageUtils.getFileFromDisk. createNewFile leaves an existing file
     * in place, and the writer opens in append mode, so the builder's text plus a newline go to
     * the end of the file. Any Throwable is logged, and the File is returned either way.
     */
    fun writeStringToFile(stringBuilder: StringBuilder, filename: String): File {
        val applIconFile = ImageUtils.getFileFromDisk(filename)
        try {
            applIconFile.createNewFile()
            val bw = BufferedWriter(FileWriter(applIconFile, true))
            bw.append(stringBuilder)
            bw.newLine()
            bw.close()
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
        return applIconFile
    }

}
