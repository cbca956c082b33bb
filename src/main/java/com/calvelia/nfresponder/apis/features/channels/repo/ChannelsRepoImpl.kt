/*
 * Registers with the groups API, signs in to the push-to-talk SDK, keeps the channel list in a
 * `ChannelsStore`, and drives push-to-talk, chat and mute/pin settings for those channels.
 * `getChannelStatus` registers, caches the session prefix, user id and chat socket URL, then logs
 * in. On success it starts the chat socket once, and the socket's message and group-update flows
 * feed `handleIncomingChatMessage` and `handleGroupUpdated`. Those handlers update the store, emit
 * on shared flows and notify the single listener. Talk requests pass through one mutex to
 * `setTalkState`, which flips a shared `talkActive` flag that the microphone amplitude loop
 * watches. `getChannelStatus` must succeed before `getCurrentUserId` is called, and `shutdown`
 * cancels the scope's coroutines before logging out, disconnecting and clearing the store.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.widget.Toast
import app.net.model.ChannelsResponse
import app.net.model.ChatHistoryResponse
import app.net.model.ChatMessage as ChatSocketMessage
import app.net.model.IncidentChannel
import app.net.model.RegistrationResponse
import app.sip.events.AmplitudeEvent
import app.chat.ChatMessageSnapshot
import com.google.gson.Gson
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import com.calvelia.nfresponder.apis.features.channels.model.LastMessage
import com.calvelia.nfresponder.apis.features.channels.model.MessageGroup
import com.calvelia.nfresponder.apis.features.channels.model.MessagePayload
import com.calvelia.nfresponder.apis.features.channels.model.MessageUser
import com.calvelia.nfresponder.apis.features.channels.notifications.PttBeepSounds
import com.calvelia.nfresponder.apis.features.channels.socket.PttChatSocketService
import com.calvelia.nfresponder.apis.features.common.executeApiCall
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.utils.logcat.Log
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.pelberen.sdk.models.Connectivity
import com.pelberen.sdk.models.LoginReason
import com.pelberen.sdk.models.LoginReasonType
import com.pelberen.sdk.models.LoginResult
import com.pelberen.sdk.models.LoginState
import com.pelberen.sdk.models.chat.ChatMessage
import com.pelberen.sdk.models.sip.MediaType
import app.contacts.events.ContactGroupsEvent
import app.contacts.events.ContactsRemovedEvent
import app.cache.AssetFileCache
import group.events.GroupUpdatedEvent
import group.events.GroupUpdatedUser
import groupsapi.GroupsApi
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.device.LoginService
import app.core.PelbeRenManager
import app.core.SdkManagerImpl
import app.transmission.events.ContactTransmissionChangeEvent

/**
 * The class is passed to the SDK login service and to `sdk.initialize` as the callback target, so
 * `onLoginResult` and the `ChannelsEventHandler` methods below are invoked from the SDK side.
 */
class ChannelsRepoImpl(
    internal val context: Context,
    internal val channelsApi: GroupsApi,
    private val json: Gson,
    private val notificationsWrapper: NotificationsWrapper,
    private val sharedPreferences: SharedPreferences,
    private val pttChatSocketService: PttChatSocketService
) : ChannelsRepo,
    ChannelsEventHandler,
    LoginService.LoginCallback
{
    // ——— Composition roots ——————————————————————————————————————————————————

    private val store = ChannelsStore(sharedPreferences, json)

    // ——— SDK bridge ——————————————————————————————————————————————————————

    /** SDK instance, created lazily on first use. */
    private val sdk by lazy { SdkManagerImpl.getInstance(context) }

    // ——— State ———————————————————————————————————————————————————————————

    private var loggedIn     = AtomicBoolean(false)
    private var initialized  = AtomicBoolean(false)
    // True from a successful start until a stop or a failure. `isTalkStateChange` reads it to drop
    // repeated starts or stops, and the amplitude loop uses it as its exit condition.
    private val talkActive   = AtomicBoolean(false)
    // Every public talk entry point takes this lock, so the check on `talkActive` in
    // `isTalkStateChange` and the state change in `setTalkState` cannot interleave between two
    // callers.
    private val talkMutex    = Mutex()

    /** Talk state. */
    private val talkingMutable: MutableStateFlow<Boolean> = MutableStateFlow(false)
    // Read-only view handed out by `getSpeakerMutedFlow`. It is set to true on a PTT start and
    // back to false on a stop or on any exception in `setTalkState`.
    private val talking: StateFlow<Boolean> = talkingMutable

    // Second source tried by `talkBlocking`, after the SOS incident. `handleChatTalk` replaces it
    // with a copy that carries the resolved externalId.
    private var selectedChannel: Channel? = null
    // When non-null, `talkBlocking` uses this id directly as the PTT channel id, ahead of any
    // selected or active channel.
    private var sosIncidentId: String? = null
    // Filled by `runCycle`. It stays null until then, or when asset caching fails, and is passed
    // as the tone for message notifications.
    private var incomingToneUri: Uri? = null

    // Receives both the locally computed microphone RMS and the SDK's `onAmplitude` values.
    // `tryEmit` is used, so a full buffer makes the emit fail instead of suspending the reader
    // loop.
    internal val amplitudeMutable = MutableSharedFlow<Float>(extraBufferCapacity = 64)
    private val amplitude: SharedFlow<Float> = amplitudeMutable

    // Emits only for socket messages whose group matches a channel already in the store, paired
    // with the updated channel.
    private val lastMessageMutable = MutableSharedFlow<Pair<Channel, LastMessage>>(extraBufferCapacity = 64)
    private val lastMessageFlow: SharedFlow<Pair<Channel, LastMessage>> = lastMessageMutable

    // Carries every socket chat message, whether or not its channel is known. It is emitted before
    // the store lookup.
    private val incomingMessagesMutable = MutableSharedFlow<ChatSocketMessage>(extraBufferCapacity = 64)
    private val incomingMessages: SharedFlow<ChatSocketMessage> = incomingMessagesMutable

    // Makes `ensurePttChatSocketStarted` run its launches once per session. `shutdown` resets it
    // so that a later login can connect again.
    private val socketStarted = AtomicBoolean(false)
    // SupervisorJob keeps a failing child, such as one socket collector, from cancelling the other
    // coroutines in this scope. `shutdown` cancels the children but leaves the scope usable.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Last fallback in `talkBlocking`. It is volatile so that a value written by
    // `setActiveChannel` is visible to talk calls running on another thread.
    @Volatile
    private var activeChannel: Channel? = null

    // Only one listener is held: `addListener` replaces it and `logout` clears it. Events arriving
    // while it is null are dropped.
    @Volatile
    private var listener: ChannelsRepo.ChannelsListener? = null
    // Handle of the running RMS loop. A new start cancels the previous one, and
    // `stopAmplitudeLoop` cancels and forgets it.
    private var amplitudeJob: Job? = null
    // At most one incident lookup from `handleChatTalk` is kept in flight. A new lookup is
    // launched only after this job has finished.
    private var chatTalkJob: Job? = null

    // Set from the registration response in `getChannelStatus`. Reading it through
    // `getCurrentUserId` earlier throws `UninitializedPropertyAccessException`, so
    // `handleGroupUpdated` checks `isInitialized` first.
    @Volatile
    private lateinit var externalUserId: String

    // Holds the registration prefix for static readers and is written only inside this class. It
    // is empty until the first successful registration.
    companion object {
        var sessionId: String = ""
            private set
    }

    // ——— private helpers ——————————————————————————————————————————————————

    private fun requireSdk(): PelbeRenManager = sdk

    override fun getCurrentUserId(): String = externalUserId

    // The start path sets the flags first, so the amplitude loop sees `talkActive` as true when it
    // begins. It then selects the contact, opens audio PTT and starts recording. Start returns
    // true even when no `AudioRecord` could be created. Stop returns the SDK's `stopAllPtt`
    // result, or false when `voipService` is null. Any exception resets both flags, stops the loop
    // and returns false.
    private fun setTalkState(isOn: Boolean, channelId: String): Boolean {
        return try {
            if (isOn) {
                talkActive.set(true)
                talkingMutable.value = true

                // The contact is selected before the PTT channel is opened on the same id.
                requireSdk().voipService.selectContact(channelId, false, 0)
                requireSdk().voipService?.openPtt(channelId, MediaType.Audio, false)

                // A null recorder still starts the loop, which then emits 0 every 50 ms while
                // talking.
                val audioRecord = createAudioRecord()
                audioRecord?.startRecording()

                startAmplitudeLoop(audioRecord)
                true
            } else {
                // Clearing the flag ends the loop's `while` condition as well as cancelling its
                // job. The recorder is released when the job completes.
                talkActive.set(false)
                talkingMutable.value = false
                stopAmplitudeLoop()

                requireSdk().voipService?.stopAllPtt() ?: false
            }
        } catch (e: Exception) {
            Log.errorLog("ChannelsRepoImpl", "Error during PTT operation: ${e.message}")
            talkActive.set(false)
            talkingMutable.value = false
            stopAmplitudeLoop()
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun createAudioRecord(): AudioRecord? {
        // 16 kHz mono 16-bit PCM, the same format the amplitude loop reads as shorts.
        val sampleRateInHz = 16000
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT

        // `getMinBufferSize` reports unsupported parameters as negative error codes instead of
        // throwing, so both codes are checked and mapped to null.
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return null
        }

        // Keep at least a small minimum buffer size.
        val bufferSize = minBufferSize.coerceAtLeast(2048)
        // For example, a reported minimum of 1280 bytes becomes 2048, while a minimum of 4096 is
        // kept unchanged.
        return try {
            val audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sampleRateInHz,
                channelConfig,
                audioFormat,
                bufferSize
            )
            // A constructed but uninitialized recorder is released at once so that its native
            // resources are not held, and null is returned as for the other failures.
            if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release()
                return null
            }
            audioRecord
        } catch (e: Exception) {
            Log.errorLog("ChannelsRepoImpl", "AudioRecord init failed: ${e.message}")
            null
        }
    }

    // ——— Lifecycle ————————————————————————————————————————————————————————

    private fun ensurePttChatSocketStarted() {
        // Only the caller that flips the flag from false to true proceeds, so concurrent
        // successful logins cannot attach duplicate collectors.
        if (!socketStarted.compareAndSet(false, true)) return
        scope.launch {
            // The URL comes from preferences and can be null if registration returned a blank one.
            pttChatSocketService.connect(getLiveChatSocketUrl())
        }
        // The connect call and the two collectors run as separate coroutines, so a collector waits
        // on its flow independently of how long the connect call takes.
        scope.launch {
            pttChatSocketService.chatMessageFlow.collect { chatMessage ->
                handleIncomingChatMessage(chatMessage)
            }
        }
        scope.launch {
            pttChatSocketService.groupUpdateFlow.collect { event ->
                handleGroupUpdated(event)
            }
        }
    }

    // The raw message goes out first. The store is then updated by entity id only, with externalId
    // passed as null, and its unread count is bumped. A missing or non-numeric group entity id
    // becomes null, and such a message reaches `incomingMessages` but not the last-message flow.
    internal suspend fun handleIncomingChatMessage(msg: ChatSocketMessage) {
        incomingMessagesMutable.tryEmit(msg)
        val groupEntityId = msg.group?.entityId?.toLongOrNull()
        val lastMessage = msg.toLastMessage()
        val channel = store.updateLastMessage(
            externalId = null,
            entityId = groupEntityId,
            lastMessage = lastMessage,
            bumpUnreadCount = true
        )
        // Only surface messages for channels in the store.
        if (channel == null) {
            Log.debugLog("ChannelsRepoImpl", "Incoming message for unknown channel entityId=${msg.group?.entityId} – dropped from list update")
            return
        }
        lastMessageMutable.tryEmit(channel to lastMessage)
    }

    // Runs on the main dispatcher. The order is: attach this object as the callback, load
    // organization URLs, log in with the registration credentials, then initialize the SDK with
    // the settings. A null login service, a null result or any exception all map to Failed with
    // `EmptyResult`.
    private suspend fun login(registration: RegistrationResponse): LoginResult {
        return withContext(Dispatchers.Main) {
            try {
                val loginService = requireSdk().loginService
                    ?: return@withContext LoginResult(LoginState.Failed, LoginReason(LoginReasonType.EmptyResult))
                loginService.initialize(this@ChannelsRepoImpl)
                loginService.loadOrganizationUrls("synch", true)
                val loginResult = loginService.loginWithAuthCode(
                    registration.userName,
                    registration.userPassword
                )
                // SDK initialization runs before the login result is inspected, so it happens even
                // when that result is a failure or null.
                requireSdk().initialize(context, registration.toSettingsModel(), this@ChannelsRepoImpl)
                loginResult ?: LoginResult(LoginState.Failed, LoginReason(LoginReasonType.EmptyResult))
            } catch (error: Exception) {
                Log.errorLog("ChannelsRepoImpl", "Login failed: ${error.message}")
                LoginResult(LoginState.Failed, LoginReason(LoginReasonType.EmptyResult))
            }
        }
    }

    // Once logged in, it returns success without registering again. Otherwise the order is:
    // register, record ids and the socket URL, log in, and only on `LoginSuccess` start the chat
    // socket.
    override suspend fun getChannelStatus(): ChannelStatus {
        if (loggedIn.get()) {
            return ChannelStatus(
                channelState = ChannelState.LoginSuccess,
                loginState = LoginState.LoginSuccess
            )
        }

        // `executeApiCall` wraps the call in a `Resource`, with an empty `RegistrationResponse` as
        // the data on failure.
        val registrationResult = executeApiCall(empty = RegistrationResponse()) {
            channelsApi.register()
        }

        if (registrationResult.status != Resource.Status.SUCCESS) {
            return ChannelStatus(
                channelState = ChannelState.RegistrationError,
                reason = registrationResult.message ?: "Unknown registration error"
            )
        }

        val registrationData = registrationResult.data
        // Both ids are stored before login, so they keep the new values even when login then
        // fails.
        sessionId = registrationData.prefix
        externalUserId = registrationData.externalUserId

        // Cache the live chat socket URL used by the chat socket connection.
        cacheLiveChatSocketUrl(registrationData.liveChatSocketUrl)

        val loginResult = login(registrationData)

        // Failure reports the enum name of the reason type, for example "EmptyResult" when the SDK
        // gave no result.
        return if (loginResult.loginState == LoginState.LoginSuccess) {
            loggedIn.set(true)
            ensurePttChatSocketStarted()
            ChannelStatus(
                channelState = ChannelState.LoginSuccess,
                loginState = loginResult.loginState
            )
        } else {
            loggedIn.set(false)
            ChannelStatus(
                channelState = ChannelState.LoginError,
                loginState = loginResult.loginState,
                reason = loginResult.loginReason.reasonType.name
            )
        }
    }

    // Copies the incoming beep asset to a file URI on the IO dispatcher. A failure is only logged,
    // and the tone keeps its previous value.
    override suspend fun runCycle() {
        withContext(Dispatchers.IO) {
            try {
                incomingToneUri = AssetFileCache.cacheAsset(
                    context,
                    PttBeepSounds.soundPathFor(PttBeepSounds.ToneType.INCOMING)
                )
            } catch (e: Exception) {
                Log.errorLog("ChannelsRepoImpl", "Failed to initialize: ${e.message}")
            }
        }
    }

    // The order matters. Cancelling children first stops the socket collectors, the amplitude loop
    // and any incident lookup. `stop` then logs out on the main thread, the socket disconnects,
    // and `socketStarted` is reset so that the next login reconnects. The store is cleared last.
    override suspend fun shutdown() {
        scope.coroutineContext.cancelChildren()
        stop()
        pttChatSocketService.disconnect()
        socketStarted.set(false)
        store.clearAll()
    }

    override suspend fun clearCache() {
        store.clearSelection()
    }

    override suspend fun removeChannel(entityId: Long) {
        store.setSelected(entityId)
    }

    override fun isLoggedIn(): Boolean = loggedIn.get()

    override fun hasUnreadChannels(): Boolean = store.isSelectionCleared

    // ——— Channel list ——————————————————————————————————————————————————————

    override suspend fun getChannels(): Resource<List<Channel>> =
        withContext(Dispatchers.IO) {
            // The Bluetooth keep-connected setting is applied on every fetch, before the API call,
            // and is skipped when the settings provider or model is null.
            try {
                requireSdk().settingsProvider?.settingsModel?.setKeepBluetoothConnectedAfterIdlePeriod(true)

                // Any non-success status returns an error with an empty list. The store is left
                // untouched.
                val result = executeApiCall(empty = ChannelsResponse()) { channelsApi.getChannels() }
                if (result.status != Resource.Status.SUCCESS) {
                    return@withContext Resource.error("Failed to fetch channels", emptyList())
                }

                // When the store reports that this merge hydrated it, every channel with an
                // externalId is unmuted in the SDK. For example, with three API channels of which
                // one has no externalId, two ids are unmuted.
                val didHydrate = store.mergeApiChannels(result.data.channels)
                if (didHydrate) {
                    // On first init, unmute all channels in the SDK.
                    val allExternalIds = result.data.channels.mapNotNull { it.externalId }
                    if (allExternalIds.isNotEmpty()) {
                        try {
                            requireSdk().contactsService?.setMuteContacts(allExternalIds, false)
                            Log.debugLog("ChannelsRepoImpl", "First init: unmuted ${allExternalIds.size} channels in SDK.")
                        } catch (e: Exception) {
                            Log.errorLog("ChannelsRepoImpl", "First init SDK unmute failed: ${e.message}")
                        }
                    }
                }

                // Returns the store's merged list rather than the raw API list, so locally kept
                // flags such as pinned or muted are included.
                Resource.success(store.getChannels())
            } catch (e: Exception) {
                Log.errorLog("ChannelsRepoImpl", "Error fetching channels: ${e.message}")
                Resource.error("Error: ${e.message}", emptyList())
            }
        }

    override suspend fun getChatHistory(
        groupType: String,
        entityId: String,
        limit: Int,
        nextCursor: String?
    ): Resource<ChatHistoryResponse> {
        // The response object is inspected directly instead of through `executeApiCall`. A
        // non-success response yields its code and message, a success with a null body yields
        // "Empty response", and an exception yields its message. Every error carries an empty
        // `ChatHistoryResponse` as data.
        return try {
            val response = channelsApi.getChatHistory(
                groupType = groupType,
                entityId = entityId,
                limit = limit,
                nextCursor = nextCursor
            )
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    Resource.success(body)
                } else {
                    Resource.error("Empty response", ChatHistoryResponse())
                }
            } else {
                Resource.error("API error: ${response.code()} - ${response.message()}", ChatHistoryResponse())
            }
        } catch (e: Exception) {
            Log.errorLog("ChannelsRepoImpl", "getChatHistory error: ${e.message}")
            Resource.error(e.message ?: "Unknown error", ChatHistoryResponse())
        }
    }

    override suspend fun getChatMessages(synchContactId: String): Resource<List<ChatMessage>> =
        Resource.success(emptyList())

    override fun getLastUpdatedTime(): Long = store.selectedEntityId

    override fun getChannelsFlow(): StateFlow<List<Channel>> = store.getChannelsState()

    override fun getIncomingLastMessageFlow(): SharedFlow<Pair<Channel, LastMessage>> =
        lastMessageFlow

    override fun getIncomingMessagesFlow(): SharedFlow<ChatSocketMessage> =
        incomingMessages

    override fun getSpeakerMutedFlow(): StateFlow<Boolean> = talking

    // Linear search over the SDK's user list. It returns null when the contacts service, the user
    // or the display name is missing.
    override fun getContactDisplayName(userId: String): String? {
        return requireSdk().contactsService?.getUsers()
            ?.find { it.id == userId }?.displayName
    }

    override fun setActiveChannel(channel: Channel?) {
        this.activeChannel = channel
    }

    override fun setSosIncidentId(incidentId: String?) {
        sosIncidentId = incidentId
    }

    fun getSosIncidentId(): String? = sosIncidentId

    // Passes straight through to the socket service and returns its boolean result. Nothing is
    // written to the store here.
    override fun sendTextMessage(orgId: Long, entityType: String, entityId: String, text: String): Boolean {
        return pttChatSocketService.sendTextMessage(orgId, entityType, entityId, text)
    }

    override fun getAmplitudeFlow(): SharedFlow<Float> = amplitude

    fun getChannelSelected(): Channel? = selectedChannel

    // — Channel flags & profile —

    override fun getChannelByEntityId(entityId: Long): Channel? =
        store.findByEntityId(entityId)

    override fun getChannelByExternalId(externalId: String): Channel? =
        store.findByExternalId(externalId)

    override suspend fun removeParticipant(entityId: Long, externalId: String?) {
        store.patchChannelExternalId(entityId, externalId)
    }

    // `all` is true on an empty list, so with no channels loaded both this check and the next
    // report everything as muted.
    override fun areAllNotificationsMuted(): Boolean = store.getChannels().all { it.isMuteNotifications }

    override fun areAllChannelsMuted(): Boolean = store.getChannels().all { it.isMuteSpeaker }

    // Runs on the IO dispatcher. An exception yields null, and otherwise the result is whatever
    // `body()` returns for the response.
    override suspend fun getIncidentChannelId(entityId: Long): IncidentChannel? =
        withContext(Dispatchers.IO) {
            try {
                val response = channelsApi.getIncidentChannelId(incidentId = entityId)
                response.body()
            } catch (e: Exception) {
                Log.errorLog("ChannelsRepoImpl", "Failed to get incident channel ID: ${e.message}")
                null
            }
        }

    // Uses the same key that `cacheLiveChatSocketUrl` writes. It returns null until a non-blank
    // URL has been cached.
    override fun getLiveChatSocketUrl(): String? {
        return sharedPreferences.getString("LiveChatSocketUrl", null)
    }

    // A blank URL removes the key instead of storing an empty string, so readers get null and no
    // stale value. `apply` writes asynchronously.
    private fun cacheLiveChatSocketUrl(liveChatSocketUrl: String) {
        try {
            val editor = sharedPreferences.edit()
            if (liveChatSocketUrl.isBlank()) {
                editor.remove("LiveChatSocketUrl")
            } else {
                editor.putString("LiveChatSocketUrl", liveChatSocketUrl)
            }
            editor.apply()
        } catch (e: Exception) {
            Log.errorLog("ChannelsRepoImpl", "Failed to cache live chat socket url: ${e.message}")
        }
    }

    override fun getConnectivity(): Connectivity {
        return requireSdk().connectivity
    }

    override fun markChatRead(externalId: String) {
        requireSdk().chatService?.markConversationRead(externalId)
    }

    override fun createChatMessage(participantExternalId: String, message: String): ChatMessage? {
        return try {
            // The participant id is resolved first, and nothing is sent when it cannot be
            // resolved. The message is then sent with both the external id and the resolved id. An
            // exception from either step returns null.
            val participantId = resolveParticipantId(participantExternalId) ?: return null
            requireSdk().chatService?.sendMessage(
                message,
                null,
                participantExternalId,
                participantId,
                false,
                false,
                null
            )
        } catch (e: java.lang.Exception) {
            Log.errorLog("ChannelsRepoImpl", "Error sending message: ${e.message}")
            null
        }
    }

    // Local flags, the active channel and the listener are cleared before the SDK logout. The
    // socket, the scope and the store are left as they are; `shutdown` handles those.
    override fun logout() {
        loggedIn.set(false)
        initialized.set(false)
        activeChannel = null
        listener = null
        requireSdk().logout(true)
    }

    override suspend fun getChannelDetails(entityType: String?, entityId: Long): Resource<ChannelDetails> {
        // A null entity type falls back to the group type value.
        return executeApiCall(empty = ChannelDetails.empty) {
            channelsApi.getChannelDetails(channelType = entityType ?: Channel.Type.Group.value, entityId = entityId)
        }
    }

    // ——— Audio / PTT ——————————————————————————————————————————————————————

    override fun talk(isOn: Boolean, channelId: String): Boolean = runBlocking {
        // `runBlocking` holds the calling thread until the lock is acquired and the PTT call has
        // finished.
        talkMutex.withLock {
            handleTalkWithChannelId(isOn, channelId)
        }
    }

    override fun talkBlocking(isOn: Boolean): Boolean = runBlocking {
        talkMutex.withLock {
            // Sources are tried as SOS incident, then selected channel, then active channel. The
            // next source is used only when the previous one is null, not when its handler returns
            // false. For example, with an SOS id set and a repeated start, the result is false and
            // the selected channel is not tried.
            sosIncidentId?.let { handleTalkWithSosIncident(isOn, it) }
                ?: selectedChannel?.let { handleChatTalk(isOn, it) }
                ?: activeChannel?.let { handleTalkWithChannel(isOn, it) }
                ?: false
        }
    }

    override fun talkWithChannelBlocking(isOn: Boolean, channel: Channel): Boolean = runBlocking {
        talkMutex.withLock {
            handleTalkWithChannel(isOn, channel)
        }
    }

    /** Central talk-state-change predicate.  Deduplicates no-op start/stop calls. */
    private fun isTalkStateChange(on: Boolean): Boolean {
        // Truth table: on while inactive is a start; off while active is a stop; on while active
        // and off while inactive are ignored. Two consecutive start presses therefore return true
        // and then false.
        val isStart = on && !talkActive.get()
        val isStop = !on && talkActive.get()
        return isStart || isStop
    }

    private fun handleTalkWithChannel(on: Boolean, channel: Channel): Boolean {
        // The state-change check runs before the externalId check. A channel without an externalId
        // returns false and leaves the talk state unchanged.
        if (!isTalkStateChange(on)) return false
        val externalId = channel.externalId ?: return false
        return setTalkState(on, externalId)
    }

    private fun handleTalkWithChannelId(on: Boolean, externalId: String): Boolean {
        if (!isTalkStateChange(on)) return false
        return setTalkState(on, externalId)
    }

    /**
     * Talks on a chat channel. When the channel has no externalId, it is resolved
     * through the incident lookup and stored as the selected channel; returns `false`
     * in that case.
     */
    private fun handleChatTalk(on: Boolean, channel: Channel): Boolean {
        val cachedExternalId = channel.externalId
        if (!cachedExternalId.isNullOrEmpty()) {
            if (!isTalkStateChange(on)) return false
            return setTalkState(on, cachedExternalId)
        }
        // No externalId — resolve from entityId via incident lookup and update the selected channel.
        val job = chatTalkJob
        // Presses made while a lookup is still running return false without launching another one.
        // If the lookup returns no externalId, the next press starts a new lookup.
        if (job == null || !job.isActive) {
            chatTalkJob = scope.launch {
                val incident = getIncidentChannelId(channel.entityId)
                // Only the externalId changes on the copy. It becomes the selected channel that
                // `talkBlocking` tries after the SOS incident.
                setSelectedChannel(channel.copy(externalId = incident?.externalId))
            }
        }
        return false
    }

    private fun handleTalkWithSosIncident(on: Boolean, incidentId: String): Boolean {
        // The incident id is handed to `setTalkState` as the channel id without any lookup.
        if (!isTalkStateChange(on)) return false
        return setTalkState(on, incidentId)
    }

    private fun startAmplitudeLoop(audioRecord: AudioRecord?) {
        amplitudeJob?.cancel()
        // The recorder is released when this job completes, whether it ended by the flag turning
        // false or by cancellation.
        amplitudeJob = scope.launch {
            val readBuffer = ShortArray(1024)
            // The loop stops once `talkActive` is false. `delay` is its only suspension point, so
            // cancellation alone is observed only on the empty-read path.
            while (talkActive.get()) {
                val samplesRead = audioRecord?.read(readBuffer, 0, readBuffer.size) ?: 0
                // Covers a null recorder (0 samples) and negative error codes from `read`. It
                // emits silence and waits 50 ms instead of spinning.
                if (samplesRead <= 0) {
                    amplitudeMutable.tryEmit(0f)
                    kotlinx.coroutines.delay(50)
                    continue
                }

                var sumSquares = 0.0
                for (index in 0 until samplesRead) {
                    val sample = readBuffer[index].toDouble()
                    sumSquares += sample * sample
                }
                // RMS over the samples read, scaled by the 16-bit full scale. For example, 1024
                // samples all at ±16384 give an RMS of 16384 and a level of about 0.5. The clamp
                // keeps a sample of -32768 from producing a value above 1.
                val rms = sqrt(sumSquares / samplesRead)
                val normalized = (rms / Short.MAX_VALUE.toDouble()).toFloat().coerceIn(0f, 1f)
                amplitudeMutable.tryEmit(normalized)
            }
        }.apply { invokeOnCompletion { audioRecord?.release() } }
    }

    private fun stopAmplitudeLoop() {
        amplitudeJob?.cancel()
        amplitudeJob = null
    }

    // ——— Channel actions ——————————————————————————————————————————————————

    override suspend fun setChannelsSpeakerMuted(muteChannelsSpeaker: Boolean): Resource<Boolean> {
        // The SDK is called first, with every channel that has an externalId. The store then flags
        // all channels. The SDK's return value is not checked, so only an exception prevents the
        // store update.
        return try {
            val membersIds = store.getChannels().mapNotNull { it.externalId }
            requireSdk().contactsService?.setMuteContacts(membersIds, muteChannelsSpeaker)
            store.setMuteAllSpeaker(muteChannelsSpeaker)
            Resource.success(muteChannelsSpeaker)
        } catch (e: Exception) {
            Log.errorLog("ChannelsRepoImpl", "Failed to set channels speaker mute: ${e.message}")
            Resource.error(e.message ?: "Failed to mute", false)
        }
    }

    override suspend fun setChannelsNotificationsMuted(muteChannelsNotifications: Boolean): Resource<Boolean> {
        return try {
            // Changes only the stored flags. No SDK call is made for notification muting.
            store.setMuteAllNotifications(muteChannelsNotifications)
            Resource.success(muteChannelsNotifications)
        } catch (e: Exception) {
            Log.errorLog("ChannelsRepoImpl", "Failed to set channels notification mute: ${e.message}")
            Resource.error(e.message ?: "Failed to mute", false)
        }
    }

    override suspend fun setChannelSpeakerMuted(channel: Channel, muteSpeaker: Boolean): Resource<Boolean> {
        return try {
            val externalId = channel.externalId ?: return Resource.error("Invalid channel ID", false)
            // A null contacts service counts as a refusal. The store is updated only after the SDK
            // accepts the change.
            val result = requireSdk().contactsService?.setMuteContact(externalId, muteSpeaker) ?: false

            if (result.not()) {
                // The toast is shown on the main dispatcher because this suspend function can be
                // called from a background dispatcher.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Failed to change channel mute state", Toast.LENGTH_LONG).show()
                }
                return Resource.error("SDK refused to mute channel", false)
            }

            store.setMuteSpeaker(channel, muteSpeaker)
            Resource.success(muteSpeaker)
        } catch (e: Exception) {
            // The exception path shows the same toast before logging and returning an error.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Failed to change channel mute state", Toast.LENGTH_LONG).show()
            }
            Log.errorLog("ChannelsRepoImpl", "Failed to set channel speaker mute: ${e.message}")
            Resource.error(e.message ?: "Failed to mute", false)
        }
    }

    override suspend fun setChannelNotificationsMuted(channel: Channel, muteNotifications: Boolean): Resource<Boolean> {
        return try {
            store.setMuteNotifications(channel, muteNotifications)
            Resource.success(muteNotifications)
        } catch (e: Exception) {
            Log.errorLog("ChannelsRepoImpl", "Failed to set channel notification mute: ${e.message}")
            Resource.error(e.message ?: "Failed to mute", false)
        }
    }

    override suspend fun setChannelPinned(channel: Channel): Resource<Boolean> {
        return try {
            // The new value is derived from the channel object passed in, not from the store, so a
            // stale copy toggles relative to its own `isPinned`. Success carries true, not the new
            // pin state.
            val next = !channel.isPinned
            store.setPinned(channel, next)
            Resource.success(true)
        } catch (e: Exception) {
            Log.errorLog("ChannelsRepoImpl", "Failed to pin channel: ${e.message}")
            Resource.error(e.message ?: "Failed to pin", false)
        }
    }

    /** Logs out of the SDK on the main thread. */
    suspend fun stop(): Boolean = withContext(Dispatchers.Main) {
        // `logout` runs on the main dispatcher, and the result is always true.
        logout()
        true
    }

    override fun setChannelActive(externalId: String, active: Boolean) {
        store.setActiveChannel(externalId, active)
    }

    override fun setSelectedChannel(channel: Channel?) {
        this.selectedChannel = channel
    }

    override fun addListener(callback: ChannelsRepo.ChannelsListener) {
        this.listener = callback
    }

    override fun onLoginResult(result: LoginResult?) {
        // A refresh the server refused ends the session (as the auto-logout recheck finds it): the app signs out.
        if (result?.loginState == LoginState.LoggedOut && result.loginReason.reasonType == LoginReasonType.FailedRefreshing) {
            LifeCycleShell.getShell().logout(context, false, "Session ended")
        }
    }

    // These forwarders drop the event when no listener is set.
    override fun onContactsRemoved(event: ContactsRemovedEvent?) {
        listener?.onContactsRemoved(event)
    }

    override fun onContactGroups(event: ContactGroupsEvent?) {
        listener?.onContactsAdded(event)
    }

    override fun onContactTransmissionChange(contactTransmissionChangeEvent: ContactTransmissionChangeEvent) {
        listener?.onContactTransmissionChanged(contactTransmissionChangeEvent)
    }

    // Each message is matched to a stored channel whose externalId equals the conversation's
    // participant id. The listener receives the whole snapshot once per matching message, so a
    // snapshot with three matching messages triggers three calls. A notification is shown only for
    // channels whose notifications are not muted.
    override fun onChatMessageSnapshot(incomingChatMessagesEvent: ChatMessageSnapshot) {
        incomingChatMessagesEvent.messages?.let { incomingChatMessages ->
            if (incomingChatMessages.isEmpty().not()) {
                val channels = store.getChannels()
                incomingChatMessages.forEach { chatMessage ->
                    val channel = channels.find { it.externalId == chatMessage.chatConversation?.participantId }

                    if (channel != null) {
                        listener?.onIncomingChatMessages(incomingChatMessagesEvent)
                        if (channel.isMuteNotifications.not()) {
                            notifyNewMessage(channel, chatMessage)
                        }
                    }
                }
            }
        }
    }

    override fun onAmplitude(event: AmplitudeEvent?) {
        // Clamps the SDK's amplitude into the same 0 to 1 range the local RMS loop produces.
        event?.amplitude?.let { amplitudeMutable.tryEmit(it.coerceIn(0f, 1f)) }
    }

    // ——— Participant lookup ——————————————————————————————————————————————

    private fun resolveParticipantId(participantId: String): String? {
        // The id is lowercased with the root locale for the cached lookup. When no cached
        // conversation exists, a new conversation is created for the same lowercased id.
        val normalizedId = participantId.lowercase(Locale.ROOT)
        return requireSdk().chatService?.getCachedConversation(normalizedId)?.participantId
            ?: resolveParticipantIdFromSdk(normalizedId)
    }

    private fun resolveParticipantIdFromSdk(external: String): String? {
        val chatService = requireSdk().chatService ?: return null
        return chatService.createConversation(external.lowercase(Locale.getDefault()))?.participantId
    }

    // Either a matching numeric mobile user id or a matching external id identifies us. A null
    // input skips that test.
    private fun isSelfParticipant(userId: Long?, cachedId: String?, user: GroupUpdatedUser): Boolean {
        return (userId != null && user.mobileUserId == userId) ||
            (cachedId != null && user.externalUserId == cachedId)
    }

    private fun ChannelDetails.toChannel(): Channel {
        // A non-numeric entity id becomes 0.
        val channelEntityId = entityId.toLongOrNull() ?: 0L
        // Arguments are positional and must follow `Channel`'s constructor order. The literals
        // fill the fields that `ChannelDetails` does not carry.
        return Channel(
            null,
            channelEntityId,
            externalId,
            name,
            type,
            icon,
            membersCount,
            -1L,
            location,
            status,
            false,
            0,
            null,
            null,
            -1L,
            0L,
            false,
            false,
            false,
            false,
            false
        )
    }

    // Copies the socket message field by field into the store's model. Nested user, group and
    // payload objects stay null when they are absent.
    private fun ChatSocketMessage.toLastMessage(): LastMessage {
        return LastMessage(
            messageId = messageId,
            organizationId = organizationId,
            user = user?.let {
                MessageUser(
                    mobileUserId = it.mobileUserId,
                    userDisplayName = it.userDisplayName,
                    userName = it.userName
                )
            },
            time = time,
            group = group?.let {
                MessageGroup(
                    groupName = it.groupName,
                    entityType = it.entityType,
                    entityId = it.entityId,
                    groupExternalId = it.groupExternalId
                )
            },
            broadCastToClients = broadcastToClients,
            commandSourceType = commandSourceType,
            externalUserId = externalUserId,
            payloadType = payloadType,
            payload = payload?.let {
                MessagePayload(
                    text = it.text,
                    audioUrl = it.audioUrl,
                    durationInSec = it.durationInSec,
                    sizeInBytes = it.sizeInBytes
                )
            }
        )
    }

    private fun notifyNewMessage(channel: Channel, chatMessage: ChatMessage) {
        // Messages sent by the current user produce no notification.
        if (chatMessage.fromId == getCurrentUserId()) return

        // A message without text produces no notification, voice or not. The kind is VOICE only
        // when the attachment has a playback URL.
        val text = chatMessage.message ?: return
        val kind = when {
            chatMessage.chatAttachment?.playbackUrl == null -> NotificationsWrapper.VLMessageKind.TEXT
            else -> NotificationsWrapper.VLMessageKind.VOICE
        }
        notificationsWrapper.showPttMessage(channel, text, kind, incomingToneUri)
    }

    // The branches are checked in order, so removal wins when the same event both removes and adds
    // us. Each handled branch falls through to `onReset`, and unrelated events return early
    // without it.
    internal suspend fun handleGroupUpdated(evt: GroupUpdatedEvent) {
        val eventEntityId = evt.entityId?.toLongOrNull()
        // `runCatching` lets a configuration lookup failure degrade to matching by external id
        // only, instead of aborting the update.
        val ourUserId = runCatching { ConfigurationStore.getInstance().userId }.getOrNull()
        // Before registration the lateinit field is unset, so it is checked with `isInitialized`
        // instead of being read through `getCurrentUserId`, which would throw.
        val cachedExternalId = if (this::externalUserId.isInitialized) externalUserId else null

        val selfRemoved = evt.leftUsers.any { isSelfParticipant(ourUserId, cachedExternalId, it) }
        val selfAdded = evt.joinedUsers.any { isSelfParticipant(ourUserId, cachedExternalId, it) }

        when {
            // Event 1 — we were removed from this group
            selfRemoved && eventEntityId != null -> {
                Log.debugLog("ChannelsRepoImpl", "GroupUpdated: removed self from entityId=$eventEntityId")
                store.removeChannel(eventEntityId)
            }

            // Event 2 — we were added to a group we don't have in memory yet
            selfAdded && eventEntityId != null && store.findByEntityId(eventEntityId) == null -> {
                // A missing entity type falls back to the group type when fetching details.
                val entityType = evt.entityType ?: Channel.Type.Group.value
                Log.debugLog("ChannelsRepoImpl", "GroupUpdated: added self to entityId=$eventEntityId, fetching details")
                val response = try {
                    channelsApi.getChannelDetails(channelType = entityType, entityId = eventEntityId)
                } catch (e: Exception) {
                    Log.errorLog("ChannelsRepoImpl", "Failed to fetch new group details: ${e.message}")
                    null
                }
                // A thrown call or a null body skips the upsert. The listener is still told to
                // reset, and then the method returns.
                val details = response?.body()
                if (details != null) {
                    store.upsertChannel(details.toChannel())
                } else {
                    listener?.onReset()
                    return
                }
            }

            // Event 3 — a known group was updated (metadata and/or membership)
            eventEntityId != null && store.findByEntityId(eventEntityId) != null -> {
                // Member counts are adjusted by the membership delta and floored at zero. For
                // example, 3 joined and 1 left on 10 members gives 12, while 5 left on 2 members
                // gives 0. A zero delta leaves the count untouched.
                val delta = evt.joinedUsers.size - evt.leftUsers.size
                val newMembersCount = if (delta != 0) {
                    val current = store.findByEntityId(eventEntityId)?.membersCount ?: 0
                    max(0, current + delta)
                } else null
                // The store is patched only when there is a non-blank name, a non-blank icon or a
                // new count. The listener is reset either way.
                if (evt.name.isNullOrBlank().not() || evt.icon.isNullOrBlank().not() || newMembersCount != null) {
                    store.updateChannelMetadata(
                        entityId = eventEntityId,
                        name = evt.name,
                        icon = evt.icon,
                        membersCount = newMembersCount
                    )
                }
            }

            else -> return
        }

        // Reached after a self-removal, a successful self-add or an update to a known group.
        listener?.onReset()
    }
}
