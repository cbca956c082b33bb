/*
 * Lets a class listen to the manager while overriding only the callbacks it needs, since each
 * callback declared here does nothing. Callbacks cover account and settings, contacts and
 * presence, chat, calls and transmissions, tasks, sensors, sync, and device and audio state. Most
 * take a nullable event, so an override must check for null before reading it. A listener method
 * with no default here must still be implemented by every class that implements this interface.
 */
package com.calvelia.nfresponder.apis.features.channels.repo

import app.account.events.AccountEvent
import app.account.events.AccountChangedEvent
import app.account.events.AccountStatusEvent
import app.calllog.events.CallLogEvent
import app.account.events.LocationStatusEvent
import app.account.events.SettingsSyncEvent
import app.calllog.events.CallLogsChangedEvent
import app.chat.ChatMessageSnapshot
import app.chat.ChatMessageStateHolder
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
import com.pelberen.sdk.services.xmpp.XmppStateEvent
import app.contacts.events.ContactGroupsEvent
import app.contacts.events.ContactStateEvent
import app.contacts.events.ContactsRemovedEvent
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
import app.sip.events.AmplitudeEvent
import app.sip.events.RtcpStatsEvent
import app.sensors.events.SensorsRemovedEvent
import app.sensors.events.SensorsUpdatedEvent
import app.sensors.SensorReadingEvent
import app.sensors.SensorStatusEvent
import app.sync.events.SynchLogoutEvent
import app.sync.events.SynchNotifyEvent
import app.sync.events.SynchUpdateEvent
import app.tasks.TaskRemovedEvent
import app.tasks.TaskUpdatedEvent
import app.account.events.LocationChangedEvent
import app.transmission.events.ContactTransmissionChangeEvent
import app.transmission.events.TransmissionEndedEvent
import app.transmission.events.TransmissionInterruptedEvent
import app.transmission.events.TransmissionStateEvent
import events.SynchLocationUpdates
import events.SynchPresenceUpdates

/**
 * [PelbeRenManager.Listener] with empty default implementations for all callbacks.
 */
interface ChannelsEventHandler : PelbeRenManager.Listener {
  override fun onChatMessageSnapshot(event: ChatMessageSnapshot) {}

  override fun onBatteryLevelChanged(event: BatteryLevelChangedEvent?) {}

  /**
   * Account events arrive through three callbacks, each with its own event type: this one,
   * onAccountLoaded and onAccountStatus.
   */
  override fun onAccountChanged(event: AccountChangedEvent?) {}

  /**
   * onVolumeKey, onDialogState, onContactTransmissionChange and onChatMessageSnapshot take non-null values, so no null check is
   * needed there.
   */
  override fun onVolumeKey(isDouble: Boolean) {}

  /**
   * Separate from onCallLog, which takes a CallLogEvent instead of a CallLogsChangedEvent.
   */
  override fun onCallLogsChanged(event: CallLogsChangedEvent?) {}

  override fun onCallMembers(event: CallMembersEvent?) {}

  override fun onCallStateChanged(event: CallStateChangedEvent?) {}

  /**
   * Chat delivery is split across the snapshot, batch, markers, state notification, message id,
   * reaction and message state callbacks.
   */
  override fun onChatMessageMarkers(event: ChatMessageMarkers?) {}

  override fun onChatMessageBatch(event: ChatMessageBatch?) {}

  override fun onChatStateNotification(event: ChatStateNotificationHolder?) {}

  /**
   * Three connection callbacks differ by source type: this one takes a SIP ConnectionEvent,
   * onConnectivityChanged takes a Connectivity model and onXmppStateChanged takes an
   * XmppStateEvent.
   */
  override fun onConnectionEvent(event: ConnectionEvent?) {}

  override fun onConnectivityChanged(connectivity: Connectivity?) {}

  override fun onContactMuteStateChanged(event: ContactMuteStateChangedEvent?) {}

  override fun onContactsChanged(event: ContactsChangedEvent?) {}

  /**
   * Device connection and headset plugging have separate callbacks; this one takes an audio
   * DeviceConnectionEvent.
   */
  override fun onDeviceConnection(event: DeviceConnectionEvent?) {}

  override fun onDialogState(dialogState: DialogState) {}

  override fun onFormState(formState: FormState?) {}

  override fun onContactState(event: ContactStateEvent?) {}

  override fun onAccountLoaded(event: AccountEvent?) {}

  override fun onExternalChannelChanged(event: ExternalChannelChangedEvent?) {}

  override fun onPttFailed(event: ExternalPttFailEvent?) {}

  override fun onHeadsetPlugged(event: HeadsetPluggedEvent?) {}

  /**
   * Takes the same event type that ChannelsRepo.ChannelsListener.onContactTransmissionChanged
   * receives, also non-null.
   */
  override fun onContactTransmissionChange(intent: ContactTransmissionChangeEvent) {}

  override fun onIntentEvent(intent: IntentHolder?) {}

  override fun onAccountStatus(event: AccountStatusEvent?) {}

  override fun onCallLog(event: CallLogEvent?) {}

  override fun onLocationStatus(event: LocationStatusEvent?) {}

  override fun onMessageId(event: MessageIdHolder?) {}

  override fun onMessageReaction(event: MessageReactionHolder?) {}

  override fun onChatMessageState(event: ChatMessageStateHolder?) {}

  /**
   * ContactGroupsEvent is the type that ChannelsRepo.ChannelsListener.onContactsAdded receives, so
   * a repository can pass this event on unchanged.
   */
  override fun onContactGroups(event: ContactGroupsEvent?) {}

  override fun onOrganizationProfile(organization: OrganizationProfile?) {}

  /**
   * Presence arrives through four callbacks: this one with a Presence model,
   * onPresenceTypeChanged, onContactPresenceUpdate, and onPresenceUpdate, which takes a
   * SynchPresenceUpdates rather than a PresenceUpdateEvent.
   */
  override fun onPresenceSynced(presence: Presence?) {}

  override fun onPresenceTypeChanged(presenceType: PresenceType?) {}

  override fun onContactPresenceUpdate(event: PresenceUpdateEvent?) {}

  /**
   * PttEvent here is the imported app.intent2 type; the SIP event with the same simple name is
   * written out in full in onSipPttEvent.
   */
  override fun onPttEvent(event: PttEvent?) {}

  /**
   * Same event type as ChannelsRepo.ChannelsListener.onContactsRemoved.
   */
  override fun onContactsRemoved(event: ContactsRemovedEvent?) {}

  /**
   * onPttStateChanged, onAudioRecovered, onDeviceAlert and onEmptyEvent carry no payload, so any state they need must be read
   * from elsewhere.
   */
  override fun onPttStateChanged() {}

  override fun onAmplitude(event: AmplitudeEvent?) {}

  override fun onRtcpStats(event: RtcpStatsEvent?) {}

  /**
   * Sensor data comes through four callbacks: updated sets, removed sets, single readings and
   * status.
   */
  override fun onSensorsUpdated(event: SensorsUpdatedEvent?) {}

  override fun onSensorsRemoved(event: SensorsRemovedEvent?) {}

  override fun onSettingsSync(event: SettingsSyncEvent?) {}

  override fun onAudioSourceChanged(audio: AudioSource?) {}

  override fun onAudioRecovered() {}

  override fun onStringWrapper(event: StringWrapper?) {}

  override fun onDeviceAlert() {}

  /**
   * The sync callbacks are logout, notify, location updates, presence updates and general updates,
   * each with its own event type.
   */
  override fun onSynchLogout(event: SynchLogoutEvent?) {}

  override fun onSynchNotify(event: SynchNotifyEvent?) {}

  /**
   * Distinct from onLocationChanged and onLocationStatus, which take account location events
   * instead of this sync one.
   */
  override fun onSynchLocationUpdates(event: SynchLocationUpdates?) {}

  override fun onPresenceUpdate(event: SynchPresenceUpdates?) {}

  override fun onTaskAssigneeStatusUpdated(event: TaskAssigneeStatusUpdatedEvent?) {}

  override fun onTaskAssignmentRetraction(event: TaskAssignmentRetraction2?) {}

  /**
   * Close in name to onTaskUpdate, which takes a TaskUpdateHolder instead of a TaskUpdatedEvent;
   * the two are separate callbacks.
   */
  override fun onTaskUpdated(event: TaskUpdatedEvent?) {}

  override fun onTaskUpdate(event: TaskUpdateHolder?) {}

  override fun onEmptyEvent() {}

  override fun onTaskRemoved(event: TaskRemovedEvent?) {}

  override fun onSensorReading(event: SensorReadingEvent?) {}

  override fun onSynchUpdate(event: SynchUpdateEvent?) {}

  override fun onSensorStatus(event: SensorStatusEvent?) {}

  override fun onXmppStateChanged(event: XmppStateEvent?) {}

  override fun onLocationChanged(event: LocationChangedEvent?) {}

  override fun onSipPttEvent(event: app.sip.events.PttEvent?) {}

  /**
   * Transmission end, interruption and state each have their own callback, apart from
   * onContactTransmissionChange.
   */
  override fun onTransmissionEnded(event: TransmissionEndedEvent?) {}

  override fun onTransmissionInterrupted(event: TransmissionInterruptedEvent?) {}

  override fun onTransmissionState(event: TransmissionStateEvent?) {}
}
