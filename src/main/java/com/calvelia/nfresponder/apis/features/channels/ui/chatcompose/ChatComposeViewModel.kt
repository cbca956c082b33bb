/*
 * Backs a chat screen for one group, identified by groupType and entityId. On creation it loads
 * the channel details, fetches the first history page, and starts collecting the repository's
 * incoming-message and channel-list flows. History pages, socket messages and locally sent
 * messages all pass through one set of seen message ids. They end up in a single list sorted by
 * time string and exposed as a StateFlow. Sending inserts an optimistic copy at once and records
 * its text as pending, so the server's echo of that text can be dropped later.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.model.ChatGroup
import app.net.model.ChatMessage
import app.net.model.ChatPayload
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepo
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.logcat.Log
import com.calvelia.nfresponder.apis.utils.resource.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * entityId stays a String: it is parsed to Long for the channel lookups and compared as a string
 * with incoming group entity ids.
 */
class ChatComposeViewModel(
    private val channelsRepo: ChannelsRepo,
    val groupType: String,
    val entityId: String
) : ViewModel() {

    /**
     * Kept ascending by the time string. Fixed-width UTC strings like the one sendMessage builds
     * sort chronologically as text, and a null time sorts as "" so it comes first.
     */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messagesFlow: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    /**
     * Guards loadHistory against starting a new page while one is in flight. It is separate from
     * _historyLoading, which only callers toggle through beginHistoryLoading and
     * endHistoryLoading.
     */
    private val _historyFetching = MutableStateFlow(false)
    val historyFetchingFlow: StateFlow<Boolean> = _historyFetching.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessageFlow: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sendingFlow: StateFlow<Boolean> = _sending.asStateFlow()

    private val _channelDetails = MutableStateFlow<ChannelDetails?>(null)
    val channelDetailsFlow: StateFlow<ChannelDetails?> = _channelDetails.asStateFlow()

    /**
     * Starts true so the screen shows loading before the coroutine in loadChannelDetails runs.
     */
    private val _channelLoading = MutableStateFlow(true)
    val channelLoadingFlow: StateFlow<Boolean> = _channelLoading.asStateFlow()

    private val _channel = MutableStateFlow<Channel?>(null)
    val channelFlow: StateFlow<Channel?> = _channel.asStateFlow()

    private val _channelState = MutableStateFlow(ChannelUiState())
    val channelStateFlow: StateFlow<ChannelUiState> = _channelState.asStateFlow()

    private val _historyLoading = MutableStateFlow(false)
    val historyLoadingFlow: StateFlow<Boolean> = _historyLoading.asStateFlow()

    // --- Audio Level Flow for Voice Reactivity ---
    private val _audioLevelFlow = MutableSharedFlow<Float>(extraBufferCapacity = 128)
    /**
     * The 128-slot extra buffer lets tryEmit in emitAudioLevel succeed without suspending while
     * collectors lag. With no subscribers, emitted levels are simply dropped.
     */
    val audioLevelFlow: Flow<Float> = _audioLevelFlow

    data class ChannelUiState(
        val isMuteSpeaker: Boolean = false,
        val isMuteNotifications: Boolean = false,
        val isPinned: Boolean = false,
        val canEdit: Boolean = false
    )

    /**
     * A null argument keeps the current value. For example, updateMuteState(isMuteSpeaker = true)
     * leaves the notification, pin and canEdit fields untouched.
     */
    fun updateMuteState(isMuteSpeaker: Boolean? = null, isMuteNotifications: Boolean? = null) {
        val current = _channelState.value
        _channelState.value = current.copy(
            isMuteSpeaker = isMuteSpeaker ?: current.isMuteSpeaker,
            isMuteNotifications = isMuteNotifications ?: current.isMuteNotifications
        )
    }
    fun setPinned(isPinned: Boolean) {
        val current = _channelState.value
        _channelState.value = current.copy(isPinned = isPinned)
    }


    /**
     * Replaces the whole UI state from the channel; canEdit is true only when the channel has both
     * canEdit and canRemove. A null channel resets every flag to false.
     */
    fun setChannel(channel: Channel?) {
        _channel.value = channel
        _channelState.value = if (channel != null) ChannelUiState(
            isMuteSpeaker = channel.isMuteSpeaker,
            isMuteNotifications = channel.isMuteNotifications,
            isPinned = channel.isPinned,
            canEdit = channel.canEdit && channel.canRemove
        ) else ChannelUiState()
    }


    // History pagination state
    private var historyCursor: String? = null
    /**
     * Set once a page comes back with no nextCursor. Nothing resets it, so later loadHistory calls
     * return at once.
     */
    private var historyComplete = false
    /**
     * Number of messages requested per history page.
     */
    private val historyPageSize: Int = 15

    // Duplicate detection
    private val seenMessageIds = mutableSetOf<String>()

    // Track pending (locally sent) messages to ignore server echoes
    private data class PendingMessage(val text: String, val timestamp: Long)
    /**
     * Matched by text rather than id, because the echo carries the server's id. Timestamps drive
     * the 30-second pruning in addMessage. Two sends of the same text stay as two entries unless
     * they share a millisecond.
     */
    private val pendingMessages = mutableSetOf<PendingMessage>()

    companion object {}

    /**
     * Each of these calls launches its own coroutine in viewModelScope, so the four run
     * concurrently and init does not wait for any of them.
     */
    init {
        Log.debugLog("ChatComposeViewModel", "Initializing ChatComposeViewModel for groupType=$groupType, entityId=$entityId")
        loadChannelDetails()
        loadHistory()
        observeSharedSocket()
        observeChannelUpdates()
    }

    private fun loadChannelDetails() {
        viewModelScope.launch {
            _channelLoading.value = true
            try {
                // A non-numeric entityId falls back to 0 here, whereas observeChannelUpdates skips
                // observation entirely.
                val entityIdLong = entityId.toLongOrNull() ?: 0L
                val result = channelsRepo.getChannelDetails(groupType, entityIdLong)
                when (result.status) {
                    Resource.Status.SUCCESS -> {
                        _channelDetails.value = result.data
                        // Assumes a SUCCESS result always carries data.
                        Log.debugLog("ChatComposeViewModel", "Channel details loaded: ${result.data!!.name}")
                        // Sync with Channel state
                        val channel = channelsRepo.getChannelByEntityId(entityIdLong)
                        // Channel and UI state are overwritten only when the repository knows this
                        // entity; otherwise the previous values stay.
                        if (channel != null) {
                            _channel.value = channel
                            _channelState.value = ChannelUiState(
                                isMuteSpeaker = channel.isMuteSpeaker,
                                isMuteNotifications = channel.isMuteNotifications,
                                isPinned = channel.isPinned,
                                canEdit = channel.canEdit && channel.canRemove
                            )
                        }
                    }
                    Resource.Status.ERROR -> {
                        Log.errorLog("ChatComposeViewModel", "Error loading channel details: ${result.message}")
                        _errorMessage.value = result.message
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                // Exceptions are only logged and do not set _errorMessage, unlike the ERROR
                // branch. The finally block still clears the loading flag.
                Log.errorLog("ChatComposeViewModel", "Exception loading channel details: ${e.message}")
            } finally {
                _channelLoading.value = false
            }
        }
    }

    // Keep the loaded channel details in sync with the repository's channel list
    private fun observeChannelUpdates() {
        val entityIdLong = entityId.toLongOrNull() ?: return
        viewModelScope.launch {
            channelsRepo.getChannelsFlow().collect { channels ->
                val updated = channels.find { it.entityId == entityIdLong } ?: return@collect
                val details = _channelDetails.value ?: return@collect
                // Only membersCount is synced from the channel list; other detail fields keep
                // their loaded values. Nothing is copied until details have loaded.
                if (details.membersCount != updated.membersCount) {
                    _channelDetails.value = details.copy(membersCount = updated.membersCount)
                }
            }
        }
    }

    private fun observeSharedSocket() {
        viewModelScope.launch {
            channelsRepo.getIncomingMessagesFlow().collect { message ->
                val groupEntityId = message.group?.entityId
                val groupEntityType = message.group?.entityType
                // A message is accepted when its group entityId equals ours as a string and its
                // entityType is missing or contains groupType ignoring case. For example,
                // groupType "team" accepts the types "Team" and "teamChat".
                val shouldAccept = groupEntityId == entityId && (groupEntityType.isNullOrEmpty() || groupEntityType.contains(groupType, ignoreCase = true))
                if (shouldAccept) {
                    Log.debugLog("ChatComposeViewModel", "Shared socket message for this chat: ${message.payload?.text}")
                    addMessage(message)
                }
            }
        }
    }

    fun loadHistory() {
        // The check runs before launch, and the fetching flag is only set inside the coroutine.
        if (_historyFetching.value || historyComplete) return
        viewModelScope.launch {
            _historyFetching.value = true
            _errorMessage.value = null
            Log.debugLog("ChatComposeViewModel", "Loading chat history... cursor=$historyCursor")
            // The first call passes a null cursor; each successful page stores the cursor for the
            // next one.
            val result = channelsRepo.getChatHistory(
                groupType = groupType,
                entityId = entityId,
                limit = historyPageSize,
                nextCursor = historyCursor
            )
            when (result.status) {
                Resource.Status.SUCCESS -> {
                    val response = result.data!!
                    val messages = response.messagesOrEmpty
                    Log.debugLog("ChatComposeViewModel", "Loaded ${messages.size} messages from history")
                    // Deduplicate and add; messages without an id are always kept
                    val filtered = messages.filter { msg ->
                        val id = msg.messageId
                        // Marking ids as seen here means a later socket copy with the same id is
                        // dropped by addMessage. Messages without an id always pass, and
                        // already-seen ids are filtered out.
                        if (id != null && !seenMessageIds.contains(id)) {
                            seenMessageIds.add(id)
                            true
                        } else {
                            id == null
                        }
                    }
                    // Set cursor for next page
                    historyCursor = response.nextCursor
                    if (historyCursor == null) {
                        historyComplete = true
                    }
                    // Add messages to the front (oldest first)
                    val newList = (filtered + _messages.value).sortedBy { it.time ?: "" }
                    _messages.value = newList
                }
                Resource.Status.ERROR -> {
                    Log.errorLog("ChatComposeViewModel", "Error loading history: ${result.message}")
                    _errorMessage.value = result.message
                }
                else -> {}
            }
            _historyFetching.value = false
        }
    }

    /**
     * Only flips the flag for the UI; it does not start a fetch.
     */
    fun beginHistoryLoading() {
        _historyLoading.value = true
    }

    fun endHistoryLoading() {
        _historyLoading.value = false
    }

    fun reloadChannelDetails() {
        loadChannelDetails()
    }

    fun sendMessage(text: String) {
        // Empty or whitespace-only text sends nothing.
        if (text.isBlank()) return
        viewModelScope.launch {
            _sending.value = true
            Log.debugLog("ChatComposeViewModel", "Sending message: $text")
            val config = ConfigurationStore.instance
            // 1. Get current time in UTC (yyyy-MM-dd'T'HH:mm:ss.SSS'Z')
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            // The literal 'Z' and the UTC zone give a string in the same form as the comparison
            // key used for sorting.
            val time = format.format(Date())
            // 2. Generate a unique ID for this message
            val tempMessageId = UUID.randomUUID().toString()

            // 3. Create an optimistic message object with all required fields
            val optimisticMessage = ChatMessage(
                organizationId = orgId,
                user = null,
                time = time,
                group = ChatGroup(entityType = groupType, entityId = entityId),
                broadcastToClients = true,
                commandSourceType = 1,
                messageId = tempMessageId,
                externalUserId = config.userId.toString(),
                payloadType = "text",
                payload = ChatPayload(text = text)
            )
            // Track as pending
            pendingMessages.add(PendingMessage(text, System.currentTimeMillis()))

            // 4. Add it to the UI and real message list immediately
            addMessage(optimisticMessage, isOptimistic = true)


            // 5. Send the message to the server
            val socketSent = channelsRepo.sendTextMessage(
                orgId,groupType, entityId, text
            )
            // The optimistic message stays in the list when the socket send fails; only the error
            // text is set.
            if (!socketSent) {
                Log.errorLog("ChatComposeViewModel", "Failed to send message via socket")
                _errorMessage.value = "Failed to send message"
            } else {
                Log.debugLog("ChatComposeViewModel", "Message sent successfully")
            }
            _sending.value = false
        }
    }
    /**
     * A getter, so each access reads the store's current orgId instead of a value captured at
     * construction.
     */
    private val orgId : Long
        get() = ConfigurationStore.instance.orgId

    fun emitAudioLevel(level: Float) {
        // Never suspends. If the buffer is full with subscribers present, tryEmit returns false
        // and the level is lost.
        _audioLevelFlow.tryEmit(level)
    }

    // --- Duplicate Handling ---
    private fun addMessage(message: ChatMessage, isOptimistic: Boolean = false) {
        val messageId = message.messageId
        // Id-based duplicate check, applied to optimistic messages as well.
        if (messageId != null && seenMessageIds.contains(messageId)) {
            Log.debugLog("ChatComposeViewModel", "Duplicate message ignored: $messageId")
            return
        }
        // If this is a server echo of our own pending message, ignore it
        if (!isOptimistic) {
            // The sender id is taken from user.mobileUserId, falling back to externalUserId parsed
            // as Long. It is compared with the configured userId to spot our own echo.
            val ourUserId = ConfigurationStore.instance.userId
            val fromUserId = message.user?.mobileUserId ?: message.externalUserId?.toLongOrNull()
            val text = message.payload?.text
            if (fromUserId == ourUserId && text != null) {
                // Removes only the first pending entry with equal text, so two identical sends
                // absorb two echoes.
                val pending = pendingMessages.find { it.text == text }
                if (pending != null) {
                    Log.debugLog("ChatComposeViewModel", "Server echo of our own message ignored: $text")
                    pendingMessages.remove(pending)
                    // Clean up pending messages older than 30 seconds
                    val now = System.currentTimeMillis()
                    // Pruning happens only when an echo matches. For example, an entry sent at t=0
                    // is dropped by an echo processed after 30,000 ms.
                    pendingMessages.removeAll { now - it.timestamp > 30_000 }
                    return
                }
            }
        }
        if (messageId != null) {
            // Also records the optimistic message's random id, which the server echo will not
            // share.
            seenMessageIds.add(messageId)
        }
        // Re-sorts the full list on each addition, with null times sorting first as "".
        val newList = (_messages.value + message).sortedWith(compareBy { it.time ?: "" })
        _messages.value = newList
        Log.debugLog("ChatComposeViewModel", "Message added to list. Total messages: ${_messages.value.size}")
    }

    /**
     * The collectors launched in init stop because viewModelScope is cancelled when the ViewModel
     * is cleared; this override only adds a log line.
     */
    override fun onCleared() {
        super.onCleared()
        Log.debugLog("ChatComposeViewModel", "ViewModel cleared")
    }
}
