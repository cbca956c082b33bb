/*
 * Declares the channel repository used by the rest of the app. It covers loading channels, chat
 * history and messages, sending text, muting the speaker or notifications per channel or together,
 * pinning, removing channels and participants, talking, and live state exposed as flows. Many
 * suspending calls return a Resource. addListener registers a ChannelsListener for contact,
 * transmission, chat and reset callbacks.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import app.chat.ChatMessageSnapshot
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import com.calvelia.nfresponder.apis.features.channels.model.LastMessage
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.pelberen.sdk.models.Connectivity
import com.pelberen.sdk.models.chat.ChatMessage
import app.transmission.events.ContactTransmissionChangeEvent
import app.contacts.events.ContactGroupsEvent
import app.contacts.events.ContactsRemovedEvent
import app.net.model.ChatHistoryResponse
import app.net.model.ChatMessage as ChatSocketMessage
import app.net.model.IncidentChannel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import app.work.SuspendableWorker

interface ChannelsRepo : SuspendableWorker {
  fun addListener(callback: ChannelsListener)

  fun areAllChannelsMuted(): Boolean

  fun areAllNotificationsMuted(): Boolean

  fun createChatMessage(participantExternalId: String, message: String): ChatMessage?

  suspend fun getChannels(): Resource<List<Channel>>

  /**
   * A StateFlow always holds a current list, so a new collector gets it at once, unlike the
   * one-shot suspending getChannels.
   */
  fun getChannelsFlow(): StateFlow<List<Channel>>

  suspend fun getChannelStatus(): ChannelStatus

  suspend fun getChannelDetails(channelType: String?, entityId: Long): Resource<ChannelDetails>

  suspend fun getChatHistory(groupType: String, entityId: String, limit: Int, nextCursor: String?): Resource<ChatHistoryResponse>

  suspend fun getChatMessages(synchContactId: String): Resource<List<ChatMessage>>

  fun getContactDisplayName(userId: String): String?

  fun getChannelByEntityId(entityId: Long): Channel?

  fun getChannelByExternalId(externalId: String): Channel?

  suspend fun getIncidentChannelId(incidentId: Long): IncidentChannel?

  fun getLastUpdatedTime(): Long

  /**
   * These SharedFlows need no initial value; what a late collector receives depends on their
   * replay setting.
   */
  fun getAmplitudeFlow(): SharedFlow<Float>

  fun getIncomingMessagesFlow(): SharedFlow<ChatSocketMessage>

  fun getIncomingLastMessageFlow(): SharedFlow<Pair<Channel, LastMessage>>

  /**
   * Unlike the SharedFlows above, this StateFlow always has a current speaker-muted value.
   */
  fun getSpeakerMutedFlow(): StateFlow<Boolean>

  fun getLiveChatSocketUrl(): String?

  fun getCurrentUserId(): String

  fun getConnectivity(): Connectivity

  fun hasUnreadChannels(): Boolean

  fun isLoggedIn(): Boolean

  fun logout()

  fun markChatRead(externalId: String)

  fun sendTextMessage(orgId: Long, entityType: String, entityId: String, text: String): Boolean

  suspend fun removeChannel(entityId: Long)

  suspend fun removeParticipant(entityId: Long, externalId: String?)

  fun setActiveChannel(channel: Channel?)

  /**
   * The per-channel mute setters take a Channel, while the plural forms take only the flag, with
   * no channel.
   */
  suspend fun setChannelNotificationsMuted(channel: Channel, muteNotifications: Boolean): Resource<Boolean>

  suspend fun setChannelsNotificationsMuted(muteChannelsNotifications: Boolean): Resource<Boolean>

  suspend fun setChannelPinned(channel: Channel): Resource<Boolean>

  fun setChannelActive(externalId: String, active: Boolean)

  suspend fun setChannelSpeakerMuted(channel: Channel, muteSpeaker: Boolean): Resource<Boolean>

  suspend fun setChannelsSpeakerMuted(muteChannelsSpeaker: Boolean): Resource<Boolean>

  fun setSelectedChannel(channel: Channel?)

  fun setSosIncidentId(incidentId: String?)

  /**
   * The three talk calls differ in how the channel is named: by id, by Channel, or not at all.
   */
  fun talk(talk: Boolean, channelId: String): Boolean

  fun talkWithChannelBlocking(talk: Boolean, channel: Channel): Boolean

  fun talkBlocking(talk: Boolean): Boolean

  suspend fun clearCache()

  /**
   * Callback type accepted by addListener.
   */
  interface ChannelsListener {
    fun onContactsAdded(contactsAddedEvent: ContactGroupsEvent?)

    fun onContactsRemoved(contactsRemovedEvent: ContactsRemovedEvent?)

    // Together with onIncomingChatMessages, the only callbacks here with a non-null parameter;
    // onReset takes none.
    fun onContactTransmissionChanged(contactTransmissionChangeEvent: ContactTransmissionChangeEvent)

    fun onIncomingChatMessages(incomingChatMessagesEvent: ChatMessageSnapshot)

    fun onReset()
  }
}
