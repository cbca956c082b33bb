/*
 * Backs the channels screen: it loads and filters the channel list, tracks which channel is
 * selected, toggles mute and pin flags, starts and stops talking on a channel, and loads a
 * channel's details with its chat messages, all through an injected ChannelsRepo. At construction
 * it registers itself as a repository listener and starts collecting the incoming last-message
 * flow, turning both into LiveData posts. Most operations are liveData builders on viewModelScope
 * plus Dispatchers.IO that emit one Resource and also post side values to the shared
 * MutableLiveData fields. Selection is held both in currentChannel and in the repository through
 * setActiveChannel and setSelectedChannel. A mutex serializes getChannels, and resolveJob lets
 * only one externalId lookup run at a time.
 */
package com.calvelia.nfresponder.apis.features.channels.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import app.incident.ReporterAlert
import app.chat.ChatMessageSnapshot
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import com.calvelia.nfresponder.apis.features.channels.model.LastMessage
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepo
import com.calvelia.nfresponder.apis.features.channels.ui.channel.ChannelTabType
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.pelberen.sdk.models.TransmissionType
import com.pelberen.sdk.models.chat.ChatMessage
import app.contacts.events.ContactGroupsEvent
import app.contacts.events.ContactsRemovedEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.transmission.events.ContactTransmissionChangeEvent

/**
 * Implements ChannelsRepo.ChannelsListener so the repository can call back with contact,
 * transmission and reset events; init registers this instance.
 */
class ChannelsViewModel(application: Application) : AndroidViewModel(application), KoinComponent,
    ChannelsRepo.ChannelsListener {

    /**
     * Resolved lazily from Koin; the first access happens in init.
     */
    private val repository: ChannelsRepo by inject()

    /**
     * Posted by onContactTransmissionChanged with the channel matched by contact id and the
     * unchanged event.
     */
    val channelContactEvents = MutableLiveData<Pair<Channel, ContactTransmissionChangeEvent>>()

    /**
     * Fed only by the incoming last-message flow collected in init.
     */
    val lastMessageEvents = MutableLiveData<Pair<Channel, LastMessage>>()

    val resourceStatus = MutableLiveData<Pair<Resource.Status, Int>>()

    /**
     * Posted after setAllChannelsSpeakerMuted with the state read back from the repository, not
     * with the requested value.
     */
    val allSpeakerMuted = MutableLiveData<Boolean>()

    /**
     * Posted with result.data from the repository call, which may be null when the call fails.
     */
    val allNotificationsMuted = MutableLiveData<Boolean>()

    /**
     * After a successful per-channel speaker toggle this carries whether all channels are muted,
     * not the toggled channel's own state.
     */
    val channelSpeakerMuted = MutableLiveData<Boolean>()

    /**
     * After a successful per-channel notification toggle this carries whether all notifications
     * are muted.
     */
    val channelNotificationsMuted = MutableLiveData<Boolean>()
    /**
     * A null value tells observers to show no selection; it is posted when unread channels exist
     * or on deselect.
     */
    val selectedChannelEvents = MutableLiveData<Channel?>()

    /**
     * Set by applySelection and updateCurrentChannel and patched with a resolved externalId by the
     * lookup jobs; startTalk and stopTalk fall back to the stored id when it is null.
     */
    var currentChannel: Channel? = null

    private val tabType = MutableLiveData<ChannelTabType?>()

    /**
     * Both flags are only ever posted as true, so observers react to the post itself rather than
     * to the value.
     */
    val contactsRefreshed = MutableLiveData<Boolean>()
    val contactsChanged = MutableLiveData<Boolean>()

    val contactStatus = MutableLiveData<ReporterAlert>()

    val callState = MutableLiveData<Boolean>()

    /**
     * Receives the refreshed channel after a per-channel mute toggle, or the pre-toggle cached
     * copy when the lookup finds nothing.
     */
    val channelUpdates = MutableLiveData<Channel>()

    /** Carries the refreshed channel after a successful pin toggle. */
    val pinnedChannelEvents = MutableLiveData<Channel>()

    /**
     * Held for the whole of getChannels, so two concurrent calls cannot interleave their reloads
     * and selection changes.
     */
    private val mutex = Mutex()

    /**
     * The listener is added before anything else; the flow collector then runs until
     * viewModelScope is cancelled.
     */
    init {
        repository.addListener(this)
        tabType.value = ChannelTabType.Group
        viewModelScope.launch {
            repository.getIncomingLastMessageFlow().collect { result ->
                lastMessageEvents.postValue(result)
            }
        }
    }

    /**
     * Each of these getters queries the repository again on every read; nothing is cached here.
     */
    val isNotificationsMuted get() = repository.areAllNotificationsMuted()
    val isSpeakerMuted get() = repository.areAllChannelsMuted()
    val connectionState get() = repository.getSpeakerMutedFlow()
    val progressFlow get() = repository.getAmplitudeFlow()
    val storedChannelId get() = repository.getCurrentUserId()

    /**
     * Emits a single Resource. When the user is not logged in it emits an error with an empty
     * list. It reloads when the cache is empty or force is set, adjusts the selection, and then
     * emits the cached channels for the requested tab.
     */
    fun getChannels(
        type: ChannelTabType,
        force: Boolean = false
    ): LiveData<Resource<List<Channel>>> = liveData(
        viewModelScope.coroutineContext + Dispatchers.IO
    ) {
        mutex.withLock {

            if (!repository.isLoggedIn()) {
                emit(Resource.errorRes(R.string.error, emptyList()))
                return@liveData
            }

            // Captured before any reload: an empty cache marks a first load, which picks a default
            // selection further down.
            val isEmpty = repository.getChannelsFlow().value.isEmpty()
            if (isEmpty || force) {
                // Reload up to two more times while no channel carries a last message yet
                var channels = repository.getChannels()
                // Calls getChannels at most three times, stopping early on a failure or once any
                // channel has a latestMessage; for example, a success with no last messages
                // followed by a success with one makes two calls.
                if (channels.status == Resource.Status.SUCCESS && !hasLastMessage(channels.data!!)) {
                    channels = repository.getChannels()
                    if (channels.status == Resource.Status.SUCCESS && !hasLastMessage(channels.data!!)) {
                        channels = repository.getChannels()
                    }
                }
                // A failed reload emits the repository's Resource unchanged and skips the
                // selection and filtering steps.
                if (channels.status != Resource.Status.SUCCESS) {
                    emit(channels)
                    return@liveData
                }
            }

            // Read again because a reload replaces the flow's value.
            val cached = repository.getChannelsFlow().value
            // On a first load, the channel matching the stored id wins; otherwise it takes the
            // first channel in the Group tab. selectChannel also launches removeChannel for that
            // channel.
            if (isEmpty) {
                val storedId = repository.getLastUpdatedTime()
                val target = cached.find { it.entityId == storedId }
                    ?: cached.firstOrNull { it.matchesTabOf(ChannelTabType.Group) }
                if (target != null) selectChannel(target)
            } else {
                // On later loads, unread channels clear the selection. Otherwise it restores the
                // stored-id channel or the one flagged isSelected without calling removeChannel.
                if (!repository.hasUnreadChannels()) {
                    val storedId = repository.getLastUpdatedTime()
                    val target = cached.find { it.entityId == storedId }
                        ?: cached.firstOrNull { it.isSelected }
                    if (target != null) {
                        repository.setSelectedChannel(target)
                        selectedChannelEvents.postValue(target)
                    }
                } else {
                    selectedChannelEvents.postValue(null)
                }
            }

            val filtered = cached.filter { it.matchesTabOf(type) }
            emit(Resource.success(filtered))
        }
    }

    /**
     * An empty list yields false, so an empty successful reload still triggers the extra attempts.
     */
    private fun hasLastMessage(channels: List<Channel>) = channels.any { it.latestMessage != null }

    /**
     * Compares type.value: the Incident tab matches only Incident, and the Group tab matches
     * Group, AdHoc and AdHocOneOnOne. Any other tab matches nothing, so getChannels emits an empty
     * list for it.
     */
    private fun Channel.matchesTabOf(type: ChannelTabType): Boolean = when (type) {
        ChannelTabType.Incident -> this.type.value == Channel.Type.Incident.value
        ChannelTabType.Group -> this.type.value == Channel.Type.Group.value
                || this.type.value == Channel.Type.AdHoc.value
                || this.type.value == Channel.Type.AdHocOneOnOne.value

        else -> false
    }

    fun getDisplayName(externalId: String) = repository.getContactDisplayName(externalId)

    /**
     * Passes the id straight to markChatRead and returns whatever that returns.
     */
    fun requestCall(externalId: String) = repository.markChatRead(externalId)
    /**
     * Shared by resolveExternalIdIfNeeded and startTalk; it is non-null only while a lookup runs,
     * because invokeOnCompletion clears it.
     */
    private var resolveJob: Job? = null

    /**
     * Does nothing when the channel already has an externalId or a lookup is running. Otherwise it
     * fetches the incident and stops quietly if either the incident or its externalId is null. It
     * then removes the participant and patches currentChannel, which is only non-null if a channel
     * was already current, before pushing it to the repository.
     */
    fun resolveExternalIdIfNeeded(channel: Channel) {
        if (!channel.externalId.isNullOrEmpty()) return
        if (resolveJob?.isActive == true) return
        resolveJob = viewModelScope.launch {
            val incident = repository.getIncidentChannelId(channel.entityId) ?: return@launch
            val externalId = incident.externalId ?: return@launch
            repository.removeParticipant(channel.entityId, externalId)
            currentChannel = currentChannel?.copy(externalId = externalId)
            repository.setActiveChannel(currentChannel)
        }.also { job ->
            job.invokeOnCompletion { resolveJob = null }
        }
    }

    /**
     * A null from createChatMessage becomes an error carrying the send-failed string resource and
     * an empty ChatMessage; otherwise it emits success.
     */
    fun sendMessage(
        channelDetails: ChannelDetails, message: String
    ): LiveData<Resource<ChatMessage>> = liveData(
        viewModelScope.coroutineContext + Dispatchers.IO
    ) {
        val result =
            repository.createChatMessage(channelDetails.externalId, message) ?: let {
                emit(
                    Resource.errorRes(
                        R.string.chat_message_send_failed, ChatMessage()
                    )
                )
                return@liveData
            }
        emit(Resource.success(result))
    }

    /**
     * Posts result.data to allNotificationsMuted before emitting the same result.
     */
    fun setAllChannelsNotificationMuted(isMuted: Boolean) = liveData(
        viewModelScope.coroutineContext + Dispatchers.IO
    ) {
        val result = repository.setChannelsNotificationsMuted(isMuted)
        allNotificationsMuted.postValue(result.data)
        emit(result)
    }

    /**
     * Posts to allSpeakerMuted whatever the repository reports after the call, whether or not the
     * call succeeded.
     */
    fun setAllChannelsSpeakerMuted(isMuted: Boolean) = liveData(
        viewModelScope.coroutineContext + Dispatchers.IO
    ) {
        emit(repository.setChannelsSpeakerMuted(isMuted).also { allSpeakerMuted.postValue(isSpeakerMuted) })
    }

    /**
     * Stores the channel, even null, as current and active. A null with unread channels posts
     * null; without unread channels it restores the channel for the stored id, but only when that
     * channel is found.
     */
    fun applySelection(channel: Channel?) {
        currentChannel = channel
        repository.setActiveChannel(channel)
        if (channel != null) {
            selectedChannelEvents.postValue(channel)
        } else if (repository.hasUnreadChannels()) {
            selectedChannelEvents.postValue(null)
        } else {
            val remembered = repository.getChannelByEntityId(repository.getLastUpdatedTime())
            if (remembered != null) {
                repository.setSelectedChannel(remembered)
                selectedChannelEvents.postValue(remembered)
            }
        }
    }

    /** Replaces the current channel, the one whose chat is open; null when the chat closes. */
    fun updateCurrentChannel(channel: Channel?) {
        // Unlike applySelection, it posts no selection event.
        currentChannel = channel
        repository.setActiveChannel(channel)
    }

    /**
     * removeChannel is launched on IO and not awaited, so the selection and the post happen before
     * it completes.
     */
    fun selectChannel(channel: Channel) {
        viewModelScope.launch(Dispatchers.IO) { repository.removeChannel(channel.entityId) }
        repository.setSelectedChannel(channel)
        selectedChannelEvents.postValue(channel)
    }

    /**
     * Emits the repository's channel status once.
     */
    fun loadChannelList() = liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
        emit(repository.getChannelStatus())
    }

    /**
     * Uses currentChannel or the stored-id channel. When it lacks an externalId and no lookup is
     * running, it launches one. It does not wait for the lookup: talkWithChannelBlocking runs at
     * once with the channel as it was. This lookup continues even when externalId is null and does
     * not call setActiveChannel.
     */
    fun startTalk() {
        val channel = currentChannel ?: repository.getChannelByEntityId(repository.getLastUpdatedTime())
        channel?.let {
            if (it.externalId.isNullOrEmpty() && resolveJob?.isActive != true) {
                resolveJob = viewModelScope.launch {
                    val incident = repository.getIncidentChannelId(it.entityId)
                    val externalId = incident?.externalId
                    repository.removeParticipant(it.entityId, externalId)
                    currentChannel = currentChannel?.copy(externalId = externalId)
                }.also { job ->
                    job.invokeOnCompletion { resolveJob = null }
                }
            }
            repository.talkWithChannelBlocking(true, it)
        }
    }

    /**
     * With no channel found it falls back to talkBlocking(false).
     */
    fun stopTalk() {
        val channel = currentChannel ?: repository.getChannelByEntityId(repository.getLastUpdatedTime())
        if (channel != null) repository.talkWithChannelBlocking(false, channel)
        else repository.talkBlocking(false)
    }

    /**
     * Events without a contactId are ignored, and only Audio counts as transmitting. The
     * repository's active flag is set even when no channel matches, but the event is posted only
     * for a matching channel.
     */
    override fun onContactTransmissionChanged(contactTransmissionChangeEvent: ContactTransmissionChangeEvent) {
        val contactId = contactTransmissionChangeEvent.contactId ?: return
        val isTransmitting =
            contactTransmissionChangeEvent.transmissionType == TransmissionType.Audio
        repository.setChannelActive(contactId, isTransmitting)
        val channel = repository.getChannelByExternalId(contactId)
        if (channel != null) {
            channelContactEvents.postValue(Pair(channel, contactTransmissionChangeEvent))
        }
    }

    /**
     * Inverts the cached channel's notification flag. An unknown entity id returns a LiveData that
     * emits a "Channel not found" error with false. channelUpdates is posted after the emit, even
     * when the call fails.
     */
    fun switchChannelNotificationsMuted(channel: Channel) = repository.getChannelByEntityId(channel.entityId)
        ?.let { cached ->
            val isMute = !cached.isMuteNotifications
            liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
                val result = repository.setChannelNotificationsMuted(cached, isMute)
                if (result.isSuccess) {
                    channelNotificationsMuted.postValue(repository.areAllNotificationsMuted())
                }
                emit(result)
                channelUpdates.postValue(repository.getChannelByEntityId(channel.entityId) ?: cached)
            }
        } ?: liveData { emit(Resource.error("Channel not found", false)) }

    /**
     * No target state is passed; setChannelPinned gets only the channel. pinnedChannelEvents fires
     * only on success and only while the channel is still in the cache.
     */
    fun switchChannelPinned(channel: Channel) =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            val result = repository.setChannelPinned(channel)
            if (result.isSuccess) {
                repository.getChannelByEntityId(channel.entityId)?.let { pinnedChannelEvents.postValue(it) }
            }
            emit(result)
        }

    override fun onIncomingChatMessages(incomingChatMessagesEvent: ChatMessageSnapshot) { }

    /**
     * Same flow as the notification toggle, applied to the speaker flag and to
     * channelSpeakerMuted.
     */
    fun switchChannelSpeakerMuted(channel: Channel) = repository.getChannelByEntityId(channel.entityId)
        ?.let { cached ->
            val isMute = !cached.isMuteSpeaker
            liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
                val result = repository.setChannelSpeakerMuted(cached, isMute)
                if (result.isSuccess) {
                    channelSpeakerMuted.postValue(repository.areAllChannelsMuted())
                }
                emit(result)
                channelUpdates.postValue(repository.getChannelByEntityId(channel.entityId) ?: cached)
            }
        } ?: liveData { emit(Resource.error("Channel not found", false)) }

    /**
     * Removal and addition both post the same true to contactsChanged, and the event payload is
     * not read.
     */
    override fun onContactsRemoved(contactsRemovedEvent: ContactsRemovedEvent?) {
        contactsChanged.postValue(true)
    }

    override fun onContactsAdded(contactsAddedEvent: ContactGroupsEvent?) {
        contactsChanged.postValue(true)
    }

    /**
     * A repository reset is surfaced as contactsRefreshed.
     */
    override fun onReset() {
        contactsRefreshed.postValue(true)
    }

    /**
     * clearCache runs on IO without being awaited, and the null selection is posted at once.
     */
    fun deselectChannel() {
        viewModelScope.launch(Dispatchers.IO) { repository.clearCache() }
        selectedChannelEvents.postValue(null)
    }

    fun getChannelByExternalId(externalId: String) = repository.getChannelByExternalId(externalId)

    fun getChannelById(entityId: Long) = repository.getChannelByEntityId(entityId)

    /**
     * Loads the details first, then the messages keyed by the details' externalId. A details
     * failure emits ChannelDetails.empty with no messages. A messages failure still emits the
     * loaded details, paired with an empty list.
     */
    fun getChannelDetailsAndChatMessages(
            channelType: String, id: Long, synchContactId: String
    ): LiveData<Resource<Pair<ChannelDetails, List<ChatMessage>>?>> = liveData(
        viewModelScope.coroutineContext + Dispatchers.IO
    ) {
        val details = repository.getChannelDetails(channelType, id)
        if (details.status != Resource.Status.SUCCESS) {
            emit(
                Resource.error(
                    details.message, Pair(ChannelDetails.empty, emptyList())
                )
            )
            return@liveData
        }

        // Relies on a SUCCESS status always carrying data.
        val channelDetails = details.data!!
        val messages = repository.getChatMessages(channelDetails.externalId)

        if (messages.status == Resource.Status.SUCCESS) {
            emit(
                Resource.success(
                    Pair(
                        channelDetails, messages.data!!
                    )
                )
            )
        } else {
            emit(
                Resource.error(
                    messages.message, Pair(
                        channelDetails, emptyList()
                    )
                )
            )
        }
    }

}
