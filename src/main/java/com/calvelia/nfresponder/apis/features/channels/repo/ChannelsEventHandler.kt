package com.calvelia.nfresponder.apis.features.channels.repo

import app.account.events.AccountEvent
import account.AccountNotification
import app.account.events.AccountStatusEvent
import account.AccountUpdateEvent
import app.account.events.LocationStatusEvent
import app.account.events.SettingsSyncEvent
import calls.CallEvent
import app.calllog.events.CallLogsChangedEvent
import chat.ChatEvent
import app.chat.ChatMessageBatch
import app.chat.ChatMessageMarkers
import app.chat.ChatStateNotificationHolder
import app.chat.MessageIdHolder
import app.chat.MessageReactionHolder
import com.pelberen.sdk.models.AudioSource
import com.pelberen.sdk.models.Connectivity
import com.pelberen.sdk.models.OrganizationProfile
import com.pelberen.sdk.models.presence.Presence
import com.pelberen.sdk.models.presence.PresenceType
import com.pelberen.sdk.receivers.events.ExternalChannelChangedEvent
import com.pelberen.sdk.receivers.events.ExternalPttFailEvent
import com.pelberen.sdk.services.xmpp.XmppEvent
import communication.CommunicationEvent
import communication.CommunicationUpdateEvent
import communication.InCommunicationEvent
import contacts.ContactEvent
import app.contacts.events.ContactsChangedEvent
import app.contacts.events.PresenceUpdateEvent
import app.core.PelbeRenManager
import app.audio.events.DeviceConnectionEvent
import app.intent2.BatteryLevelChangedEvent
import app.intent2.CallStateChangedEvent
import app.intent2.HeadsetPluggedEvent
import app.intent2.IntentHolder
import app.intent2.PttEvent
import app.interaction.ContactMuteStateChangedEvent
import app.interaction.DialogState
import app.interaction.FormState
import app.interaction.StringWrapper
import app.interaction.TaskAssigneeStatusUpdatedEvent
import app.interaction.TaskAssignmentRetraction2
import app.interaction.TaskUpdateHolder
import app.sip.events.CallMembersEvent
import app.sip.events.ConnectionEvent
import rtc.RtcEvent
import app.sip.events.RtcpStatsEvent
import app.sensors.events.SensorsRemovedEvent
import app.sensors.events.SensorsUpdatedEvent
import session.SessionEvent
import session.SessionUpdateEvent
import signals.SignalEvent
import signals.SignalUpdateEvent
import sync.SyncEvent
import sync.SyncUpdateEvent
import events.SynchLocationUpdates
import events.SynchPresenceUpdates
import events.TaskMergedEvent

/**
 * [PelbeRenManager.Listener] with empty default implementations for all callbacks.
 */
interface ChannelsEventHandler : PelbeRenManager.Listener {
  /**
   * Every body is empty, so an implementer overrides only the events it handles and the rest are
   * dropped.
   */
  override fun onChatEvent(event: ChatEvent?) {}

  /**
   * Overrides must keep these nullable parameter types and so must handle a null event.
   */
  override fun onBatteryLevelChanged(event: BatteryLevelChangedEvent?) {}

  override fun onAccountNotification(event: AccountNotification?) {}

  /**
   * onBooleanEvent, onDialogState and onInCommunication take non-null values, so no null check is
   * needed there.
   */
  override fun onBooleanEvent(event: Boolean) {}

  override fun onCallLogsChanged(event: CallLogsChangedEvent?) {}

  override fun onCallMembers(event: CallMembersEvent?) {}

  override fun onCallStateChanged(event: CallStateChangedEvent?) {}

  override fun onChatMessageMarkers(event: ChatMessageMarkers?) {}

  override fun onChatMessageBatch(event: ChatMessageBatch?) {}

  override fun onChatStateNotification(event: ChatStateNotificationHolder?) {}

  override fun onConnection(event: ConnectionEvent?) {}

  override fun onConnectivityChanged(connectivity: Connectivity?) {}

  override fun onContactMuteStateChanged(event: ContactMuteStateChangedEvent?) {}

  override fun onContactsChanged(event: ContactsChangedEvent?) {}

  override fun onDeviceConnection(event: DeviceConnectionEvent?) {}

  override fun onDialogState(dialogState: DialogState) {}

  override fun onFormState(formState: FormState?) {}

  override fun onContactEvent(event: ContactEvent?) {}

  override fun onAccountEvent(event: AccountEvent?) {}

  override fun onExternalChannelChanged(event: ExternalChannelChangedEvent?) {}

  override fun onExternalPttFail(event: ExternalPttFailEvent?) {}

  override fun onHeadsetPlugged(event: HeadsetPluggedEvent?) {}

  override fun onInCommunication(inCommunicationEvent: InCommunicationEvent) {}

  override fun onIntentHolder(intent: IntentHolder?) {}

  override fun onAccountStatus(event: AccountStatusEvent?) {}

  override fun onAccountUpdate(event: AccountUpdateEvent?) {}

  override fun onLocationStatus(event: LocationStatusEvent?) {}

  override fun onMessageId(event: MessageIdHolder?) {}

  override fun onMessageReaction(event: MessageReactionHolder?) {}

  override fun onSignal(event: SignalEvent?) {}

  override fun onSignalUpdate(event: SignalUpdateEvent?) {}

  override fun onOrganizationProfile(organization: OrganizationProfile?) {}

  override fun onPresence(presence: Presence?) {}

  override fun onPresenceTypeChanged(presenceType: PresenceType?) {}

  override fun onPresenceUpdate(event: PresenceUpdateEvent?) {}

  override fun onPttEvent(event: PttEvent?) {}

  override fun onCallEvent(event: CallEvent?) {}

  /**
   * onReady, onStart, onStopped and onTick carry no payload, so any state they need must be read
   * from elsewhere.
   */
  override fun onReady() {}

  override fun onRtcEvent(event: RtcEvent?) {}

  override fun onRtcpStats(event: RtcpStatsEvent?) {}

  override fun onSensorsUpdated(event: SensorsUpdatedEvent?) {}

  override fun onSensorsRemoved(event: SensorsRemovedEvent?) {}

  override fun onSettingsSync(event: SettingsSyncEvent?) {}

  override fun onAudioSource(audio: AudioSource?) {}

  override fun onStart() {}

  override fun onStringWrapper(event: StringWrapper?) {}

  override fun onStopped() {}

  override fun onSession(event: SessionEvent?) {}

  override fun onSessionUpdate(event: SessionUpdateEvent?) {}

  override fun onSynchLocationUpdates(event: SynchLocationUpdates?) {}

  override fun onSynchPresenceUpdates(event: SynchPresenceUpdates?) {}

  override fun onTaskAssigneeStatusUpdated(event: TaskAssigneeStatusUpdatedEvent?) {}

  override fun onTaskAssignmentRetraction(event: TaskAssignmentRetraction2?) {}

  override fun onTaskMerged(event: TaskMergedEvent?) {}

  override fun onTaskUpdate(event: TaskUpdateHolder?) {}

  override fun onTick() {}

  override fun onCommunication(event: CommunicationEvent?) {}

  override fun onCommunicationUpdate(event: CommunicationUpdateEvent?) {}

  override fun onSyncUpdate(event: SyncUpdateEvent?) {}

  override fun onSync(event: SyncEvent?) {}

  override fun onXmpp(event: XmppEvent?) {}
}
