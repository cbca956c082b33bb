/*
 * Coordinates push-to-talk and SIP voice and video calls. It keeps one CallHandler per call id,
 * picks the target contact (selected, reply, focus or emergency) and decides which incoming calls
 * and transmissions are accepted, muted, marked busy or rejected. Outgoing PTT runs from
 * setExternalPtt or openPtt through createSessionInternal and call() into createCallHandler.
 * Incoming calls pass the rejection chain in onEvent(IncomingCallEvent) before a handler is stored
 * and accepted. Event-bus subscribers read and write shared fields such as activeSpeakerId,
 * replyContactId, selectedContactId and pttPressed. startServices must run before events arrive,
 * because it creates the handler map and the PTT worker thread.
 */
package app.calls;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pelberen.sdk.R;
import com.pelberen.sdk.models.ActiveTransmission;
import com.pelberen.sdk.models.AudioSource;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.PttState;
import com.pelberen.sdk.models.ReplyMode;
import com.pelberen.sdk.models.TransmissionType;
import com.pelberen.sdk.models.contacts.Contact;
import com.pelberen.sdk.models.contacts.ContactType;
import com.pelberen.sdk.models.contacts.Group;
import com.pelberen.sdk.models.contacts.Permission;
import com.pelberen.sdk.models.contacts.PreArrangedGroup;
import com.pelberen.sdk.models.contacts.TaskGroup;
import com.pelberen.sdk.models.contacts.User;
import com.pelberen.sdk.models.entities.CommunicationType;
import com.pelberen.sdk.models.entities.TaskEntity;
import com.pelberen.sdk.models.entities.TaskStatuses;
import com.pelberen.sdk.models.eventCollecting.EventCollectorData;
import com.pelberen.sdk.models.eventCollecting.EventCollectorReason;
import com.pelberen.sdk.models.eventCollecting.EventCollectorType;
import com.pelberen.sdk.models.presence.SynchPresenceModel;
import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.CallState;
import com.pelberen.sdk.models.sip.CallStateReason;
import com.pelberen.sdk.models.sip.CloseReason;
import com.pelberen.sdk.models.sip.MediaState;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.models.sip.PttMessage;
import com.pelberen.sdk.models.sip.RecordingType;
import com.pelberen.sdk.models.sip.RegisterState;
import com.pelberen.sdk.models.userProfile.CallsMode;
import com.pelberen.sdk.services.contactsService.ContactServiceBase;
import com.pelberen.sdk.services.xmpp.PresenceChangedEvent;

import event.EventCollectorEvent;

import app.device.ConnectivityMonitor;

import app.helpers.EventBusRegistry;
import app.helpers.ListUtils;
import app.helpers.SipUri;

import app.core.PelbeRenManager;

import app.sip.SipEventLogger;
import app.sip.SipService;

import app.core2.SettingsStore;
import app.core2.SoundManager;

import app.calllog.CallLogService;

import app.contacts.events.ContactGroupsEvent;
import app.contacts.events.ContactsChangedEvent;
import app.contacts.events.ContactsRemovedEvent;

import logging.LogEvent;
import settings.SettingsChangedEvent;

import app.account.events.AccountEvent;
import app.intent2.ScreenStateEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.sip.events.AudioUnavailableEvent;
import app.sip.events.CallStateEvent;
import app.sip.events.IncomingCallEvent;
import app.sip.events.MediaStateEvent;
import app.sip.events.PttEvent;
import app.sip.events.RegisterEvent;
import app.sip.events.RestartingSipEvent;
import app.sip.events.TransmissionEvent;

import app.intent2.AirplaneModeChangedEvent;
import app.intent2.ExternalPttEvent;

import app.transmission.events.CommunicationStateEvent;
import app.transmission.events.ContactTransmissionChangeEvent;
import app.transmission.events.ReplyContactChangedEvent;
import app.transmission.events.ReplyGroupEndedEvent;
import app.transmission.events.RtcpTimeoutEvent;

import org.greenrobot.eventbus.Subscribe;

public class PttVoipService {
	
	// ----------------------
	// CONSTANTS
	// ----------------------
	
	private static final Logger LOG = LoggerFactory.getLogger("VoipService");

	// ----------------------
	// WHOLE CALL SETTINGS
	// ----------------------
	
	// The main flag that locks/unlocks all Ptt and call commands.
	private boolean emergencyMode;
	/**
	 * Set by markShutdown and never cleared anywhere in this class.
	 */
	private boolean shutdownRequested;
	/**
	 * Start time of the first emergency call in the current emergency. Later retried emergency
	 * calls are stamped with it so they show one continuous start time; resetEmergency sets it
	 * back to null.
	 */
	private Date emergencyStartTime;

	/**
	 * Filled from the account's emergency contact in onEvent(AccountEvent), and null when the
	 * account has none. Almost every emergency rule compares contact ids against this value.
	 */
	private String emergencyContactId;
	private String emergencyContactName;
	/**
	 * Call id of the latest emergency call started by startEmergencyCall. When a call with this id
	 * reaches Disconnected or Dropping during emergency mode, a retry is scheduled.
	 */
	private String emergencyCallId;

	/**
	 * openPtt refuses to start a transmission while this is false and posts an
	 * AudioUnavailableEvent instead.
	 */
	private boolean audioAvailable = true;
	/**
	 * Wall-clock time in milliseconds of the most recent stopAllTransmissions call.
	 */
	private long lastStopTime = 0;
	/**
	 * Time of the last floor request seen by createSessionInternal, used to drop requests that
	 * come less than 350 ms apart.
	 */
	private long lastOpenPttTime = 0;
	/**
	 * True while the local user holds or is opening the PTT. Releases, stopAllTransmissions, and
	 * Error, Busy or Interrupted PTT events clear it, and it steers most accept and priority
	 * decisions below.
	 */
	private boolean pttPressed = false;
	/**
	 * Tracks the external or toggled PTT button; toggleExternalPtt flips it, and
	 * stopAllTransmissions and unlocking clear it.
	 */
	private boolean externalPttPressed = false;
	/**
	 * Set when a PTT Error event arrives and cleared by Busy, Interrupted and Active events. While
	 * set, the close sound is not played when transmissions stop.
	 */
	private boolean pttErrorState = false;
	/**
	 * While true, incoming calls are rejected, incoming transmissions are muted and shown as busy,
	 * and shouldAcceptPtt refuses every PTT in single-call mode.
	 */
	private boolean voiceMuted = false;
	/**
	 * Stored on every setVoiceMuted call. It selects the Silent reject reason for incoming calls
	 * and makes onEvent(ExternalPttEvent) ignore the hardware button.
	 */
	private boolean silentMode = false;
	/**
	 * Makes the focus or default-reply setup in onEvent(ContactGroupsEvent) run only for the first
	 * such event.
	 */
	private boolean initialFocusHandled = false;

	// Call handlers by call id; ConcurrentHashMap so it can be iterated without holding locks
	private ConcurrentHashMap callHandlers;

	// The video view is kept so it can be attached to the call when it is connected.
	private Timer rtcpTimer = null;
	private TextureView remoteVideoView = null;
	/**
	 * Contact id, without the _vid suffix, whose video call gets remoteVideoView attached when
	 * that call connects or its media turns to video.
	 */
	private String videoContactId = "";
	private String videoCallId = "";
	/**
	 * Contact whose PTT is locked open. While it is non-null, onEvent(ExternalPttEvent) ignores
	 * the hardware button.
	 */
	private String lockedContactId = null;
	/**
	 * Label set on every handler built by createCallHandler, applied again to each new handler.
	 */
	private String callTag = "";

	// The focused contact.
	private String focusContactId;
	
	// The selected contact we send the signals to. If null we default to the reply contact.
	private String selectedContactId;
	
	// The reply contact we send the signals to.
	private String replyContactId;
	
	// If reply is enabled or not.
	private boolean replyEnabled = true;
	
	// The active speaker
	private String activeSpeakerId;
	
	// The active speaker priority
	private int activePriority;
	
	/**
	 * Background looper for openPttAsync and stopPttAsync, so the external-button path does not
	 * block its caller while calls are set up or released.
	 */
	private final HandlerThread pttHandlerThread = new HandlerThread("ExternalPttHandlerThread");
	private Handler pttHandler;
	/**
	 * One permit, so the body of openPttAsync and the body of stopPttAsync never run at the same
	 * time.
	 */
	private final Semaphore pttSemaphore = new Semaphore(1);

	/**
	 * Per-second countdown of the group PTT limit. Each tick posts the remaining seconds as an
	 * RtcpTimeoutEvent; cancelGroupPttTimers cancels it for any contact.
	 */
	CountDownTimer pttLimitTimer = null;

	/**
	 * Group whose PTT-limit timeout is pending on pttTimeoutHandler. cancelGroupPttTimers clears
	 * that timeout only when asked for this same group.
	 */
	private String groupPttContactId = null;

	/**
	 * Repeating vibration timer started while a focused incoming transmission arrives with the
	 * screen off. It is null when not running.
	 */
	private Timer incomingPttTimer = null;
	/**
	 * Mirrors the last ScreenStateEvent and is combined with PowerManager interactivity in
	 * isScreenInactive.
	 */
	private boolean screenInactive;

	/**
	 * True while a selection made with a positive duration is in force. During that time incoming
	 * calls from any other contact are declined.
	 */
	private boolean timedSelection;

	/**
	 * The collaborators below are package-visible and get no value in this class. They must be set
	 * before startServices and before any event arrives, because the handlers dereference them
	 * without null checks.
	 */
	Context context;
	
	SettingsStore configManager;

	ConnectivityMonitor dataConnection;
	
	SipService sipClient;
	
	TelephonyManager telephonyManager;
	
	ContactServiceBase contactsService;
	
	SoundManager notifier;
	
	/**
	 * Supplies the ActiveTransmission record for a contact. It is read to suppress duplicate UI
	 * updates and written to flag emergency or muted sessions.
	 */
	CallLogService transmissionManager;
	
	/**
	 * Source of the account settings, the organization PTT time limit, the last presence and map
	 * tasks used by the PTT checks.
	 */
	PelbeRenManager profileService;

	/**
	 * Records each operation (call start, PTT open and close, mute, hangup and so on) before the
	 * operation runs.
	 */
	SipEventLogger sessionLogger;

	/**
	 * Initialize the Voip service
	 */
	void startServices() {
		// A new map is made on every call, so calling startServices again forgets all handlers that were
		// tracked before.
		callHandlers = new ConcurrentHashMap();
		// Registering on both buses is what delivers the @Subscribe methods below. Before this
		// runs, callHandlers is still null.
		EventBusRegistry.registerFor(this, EventBusType.GENERAL, EventBusType.SIP);
		// A HandlerThread can be started only once, so a repeated startServices reuses the running thread
		// and only rebuilds the Handler.
		if(pttHandlerThread.getState() == Thread.State.NEW) {
			pttHandlerThread.start();
		}
		// The Handler is rebuilt on the worker looper each time, so the lambdas posted by
		// setExternalPtt run on that thread one after another.
		pttHandler = new Handler(pttHandlerThread.getLooper());
	}
	
	/**
	 * Get the current focused contact
	 */
	public String getFocusContactId(){
		return focusContactId;
	}

	// =============================================================
	// LIFECYCLE / SETUP
	// =============================================================

	public String getEffectiveFocusContactId() {
		// Returns null when emergency mode has an emergency contact or when reply is disabled, and
		// the focus contact otherwise. Callers read an empty result while a focus exists as strict
		// focus: calls and transmissions from other contacts are declined or shown busy. A
		// non-empty result still lets User contacts through, for example focus g1 with no
		// emergency yields g1.
		return emergencyMode && !TextUtils.isEmpty(emergencyContactId) ? null : replyEnabled ? focusContactId : null;
	}

	/**
	 * Checks only an emergency-flagged audio handler for the emergency contact. It is false when
	 * there is none or it has no call, and true only in the Connected state.
	 */
	public boolean isEmergencyConnected() {
		CallHandler existingCallHandler = findExistingCallHandler(emergencyContactId, MediaType.Audio, true);
		if (existingCallHandler != null && existingCallHandler.getCall() != null) {
			return existingCallHandler.getCall().getCallState() == CallState.Connected;
		}
		return false;
	}

	public String getReplyContactId() {
		return replyContactId;
	}

	public boolean hasActiveSpeaker() {
		return !TextUtils.isEmpty(activeSpeakerId);
	}

	/**
	 * Unlike isEmergencyConnected, an emergency contact that is a Group counts as connected with
	 * no call at all.
	 */
	public boolean isEmergencyCallConnected() {
		// An emergency group is always treated as connected
		Contact contact = contactsService.getContact(emergencyContactId);
		if (contact instanceof Group) {
			return true;
		}
		// For a non-group emergency contact, connected means an emergency-flagged audio handler
		// whose call is Connected; with no such handler the answer is false.
		CallHandler existingCallHandler = findExistingCallHandler(emergencyContactId, MediaType.Audio, true);
		return existingCallHandler != null ? existingCallHandler.getCall().getCallState() == CallState.Connected : false;
	}

	//markShutdown() will set shutdown flag to true, once set it cannot be set to false
	public synchronized void markShutdown() {
		if ( shutdownRequested ){
			return;
		}
		shutdownRequested = true;
	}


	// =============================================================
	// PTT OPERATIONS
	// =============================================================

	private void onPttPressed(CallHandler callHandler, MediaType mediaType, boolean requestFloor) {
		// A floor request needs a handler and a target: a non-null selection or a non-empty reply
		// contact. An empty-string selection still passes this test. Otherwise the error sound
		// plays and nothing is opened.
		if (callHandler != null && (selectedContactId != null || !TextUtils.isEmpty(replyContactId)))  {

			com.pelberen.sdk.common.logging.Logger.logInfo(LOG, String.format("onPttPressed() - contact %s, mediaType %s", callHandler.getContactId(), mediaType));

			pttPressed = true;
			//Cancel the return-to-default timer
			cancelReturnToDefaultTimer();
			// The pending tone plays only when the cancel-request-sound setting is off and
			// outgoing PTT indication is on.
			if (!configManager.getSettingsModel().isCancelPttRequestSound() && configManager.getSettingsModel().isEnablePttSoundIndicationOnOut()) {
				notifier.playPendingSound();
			}

			if (callHandler.getCall() == null) {
				// If the call does not exist we forward the error to UI
				com.pelberen.sdk.common.logging.Logger.logError(LOG, String.format("onPttPressed() - contact %s, callHandler.getCall() is null", callHandler.getContactId()));
				// Posting Error on the SIP bus also reaches this service's own onEvent(PttEvent),
				// which plays the error sound and clears pttPressed and the lock.
				EventBusRegistry.getBus(EventBusType.SIP).post(new PttEvent(callHandler.getContactId(), PttState.Error, false, mediaType, null, callHandler.call != null && callHandler.call.isRecorded()));
			} else {
				com.pelberen.sdk.common.logging.Logger.logError(LOG, "onPttPressed() - contact %s, calling openPtt");
				// The first argument asks for video when the media type is Video. The requestFloor
				// flag passed in comes from the caller's isPressAndHold value.
				callHandler.openPtt(mediaType == MediaType.Video, false, requestFloor);

			}
			return;
		}
		if (callHandler == null) {
			com.pelberen.sdk.common.logging.Logger.logError(LOG, "onPttPressed() - null callHandler");
		} else {
			com.pelberen.sdk.common.logging.Logger.logError(LOG, String.format("onPttPressed() - selectedContactId %s, replyContactId %s", this.selectedContactId, this.replyContactId));
		}
		notifier.playErrorSound();
	}

	//Check if contains mute_ptt tag
	private boolean isContactMuted(String contactId) {
		// The _vid suffix is removed first, so the audio and video legs of a contact share one
		// mute flag. A null or empty id, or an unknown contact, counts as not muted.
		Contact contact = !TextUtils.isEmpty(contactId) ? contactsService.getContact(contactId.replace("_vid", "")) : null;

		return contact != null && contact.isMutePtt();
	}


	/**
	 * Downgrades video to audio for a pre-arranged contact when the remote contact has no _vid
	 * suffix. For example, a Video call from g1 to a preArranged g1 becomes Audio, while g1_vid
	 * stays Video; a null call gives None.
	 */
	private MediaType getEffectiveMediaType(Call call) {

		if (call == null)
			return MediaType.None;
		MediaType mediaType = call.getMediaType();

		if (mediaType == MediaType.Video && (!call.getRemoteContact().contains("_vid"))) {
			Contact contact = contactsService.getContact(call.getRemoteContact());
			if (contact != null && contact.getType() == ContactType.preArranged && call.getMediaType() == MediaType.Video) {
				mediaType = MediaType.Audio;
			}
		}
		return mediaType;
	}

	/**
	 * Chooses a reason for the event collector. It is NoReception when data is down, then
	 * SipDisconnected when not registered, and otherwise maps the SIP reason. For example
	 * Busy_Here becomes DestinationBusy, and TimeOut stays TimeOut.
	 */
	private EventCollectorReason toEventReason(CallStateReason reason) {
		if (dataConnection.getConnected() && dataConnection.getCurrentData().isConnected()) {
			if (sipClient.getRegisterState() != RegisterState.Registered) {
				return EventCollectorReason.SipDisconnected;
			}
			if (reason != null) {
				switch (reason) {
					case Temporarily_Unavailable:
					case Unavailable:
					case UserNotFound:
					case Idle:
						return EventCollectorReason.DestinationUnavailable;
					case Busy_Here:
					case Busy:
					case Declined:
						return EventCollectorReason.DestinationBusy;
					case TimeOut:
						return EventCollectorReason.TimeOut;
					default:
						return EventCollectorReason.Unknown;
				}
			}
			return EventCollectorReason.Unknown;
		}
		return EventCollectorReason.NoReception;
	}

	/**
	 * Wraps the factory-built data in an EventCollectorEvent on the GENERAL bus.
	 */
	private void postEventCollectorData(EventCollectorType type, EventCollectorReason reason, String contactId) {
		EventCollectorData data = EventCollectorData.Companion.eventDataFactory(type, reason, contactId);
		EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(data));
	}

	/**
	 * Starts an outgoing call and returns null when there is no data connection or SIP is not
	 * registered. Otherwise it returns the new handler, which is stored in callHandlers only when
	 * makeCall produced a call. Callers therefore check getCall() before they rely on it.
	 */
	private CallHandler call(String contactId, MediaType mediaType, boolean requestFloor, boolean isPressAndHold, boolean isEmergencyCall) {
		String id = contactId;
		sessionLogger.logCallStart(contactId, mediaType, requestFloor, isEmergencyCall);
		CallHandler callHandler;
		// Validate prerequisites for the call
		if (!dataConnection.getConnected()) {
			com.pelberen.sdk.common.logging.Logger.logError(LOG, String.format("call() - error calling to %s, no data connection", contactId));
			EventBusRegistry.getBus(EventBusType.GENERAL)
					.postAsync(new LogEvent(String.format("Error: VoipService.call() - error calling to %s, no data connection", contactId)));
			return null;
		}

		if (sipClient.getRegisterState() != RegisterState.Registered) {
			com.pelberen.sdk.common.logging.Logger.logError(LOG, String.format("call() - error calling to %s, sip registration state is %s", contactId, sipClient.getRegisterState()));
			EventBusRegistry.getBus(EventBusType.GENERAL)
					.postAsync(new LogEvent(String.format("Error: VoipService.call() -  - error calling to %s, sip registration state is %s", contactId, sipClient.getRegisterState())));
			return null;
		}

		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "call: id = " + contactId);
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "call: mCallHandlersMap size = " + callHandlers.size());


		// Unknown contacts keep ContactType.none, which createCallHandler turns into a
		// RegularCallHandler.
		ContactType assignedCallHandlerTo = ContactType.none;

		// Get call type and Id
		String normalId = contactId.replace("_vid", "");
		Contact contact = contactsService.getContact(normalId);
		boolean isConferenceContact = false;

		if (contact != null) {
			assignedCallHandlerTo = contact.getType();
			isConferenceContact = CommunicationType.Companion.isFlagEnabled(contact.getCommunicationType(), CommunicationType.conference);

			// A video call to a pre-arranged group goes to its separate video leg. For example,
			// contactId g1 with Video gives id and normalId g1_vid, while remoteContact below
			// keeps g1.
			if (mediaType == MediaType.Video && contact instanceof PreArrangedGroup) {
				id = normalId + "_vid";
				normalId = id;
			}
		}

		callHandler = createCallHandler(assignedCallHandlerTo, requestFloor, isPressAndHold, null, isConferenceContact);

		Call call = callHandler.makeCall(id, normalId, mediaType, getRecordingFlags(), isEmergencyCall);

		if (call != null) {
			// Keyed by call id. All later lookups go through the stored call's remoteID for plain
			// calls and through remoteContact for conference calls.
			callHandlers.put(call.getCallId(), callHandler);
			// remoteID gets the possibly suffixed id and remoteContact gets the id exactly as the
			// caller passed it; findExistingCallHandler compares against each of them.
			call.setRemoteID(id);
			call.setRemoteContact(contactId);
			if (contact != null) {
				call.setRemoteDisplayName(contact.getDisplayName());
				// a muted contact is muted right away, unless this is the emergency call
				boolean isEmergencyContact = isEmergencyCall && TextUtils.equals(normalId, emergencyContactId);
				if (contact.isMutePtt() && !isEmergencyContact) {
					callHandler.muteCall(true);
				}
			}
		}

		return callHandler;
	}

	/**
	 * Picks the handler class by contact type. Pre-arranged and task groups get
	 * MultiSpeakerConferenceCallHandler, the only one that receives isConferenceContact; camera
	 * contacts get ConferenceCallHandler; any other or null type gets RegularCallHandler. A null
	 * call means the handler will place the call; a non-null call wraps an incoming one.
	 */
	private CallHandler createCallHandler(ContactType type, boolean requestFloor, boolean isPressAndHold, Call call, boolean isConferenceContact) {
		CallHandler handler = null;
		if (type == null)
			type = ContactType.none;
		switch (type) {
			case preArranged:
			case task:
				handler = new MultiSpeakerConferenceCallHandler(context, callListener, sipClient, sessionLogger, call, requestFloor, isPressAndHold, isConferenceContact);
				break;
			case camera:
				handler = new ConferenceCallHandler(context, callListener, sipClient, sessionLogger, call, requestFloor, isPressAndHold);
				break;
			default:
				handler = new RegularCallHandler(context, callListener, sipClient, sessionLogger, call, requestFloor, isPressAndHold);
		}
		handler.setLabel(callTag);
		return handler;
	}

	//Initializes/starts the emergency call
	private synchronized boolean startEmergencyCall() {
		// Emergency mode is set before anything else, so the emergency checks elsewhere already
		// apply while the call is set up and during retries.
		emergencyMode = true;

		// Silent selection releases PTT on all other calls. selectContact returns early when the
		// emergency contact is a Group, so group selection is done in setEmergencyMode instead.
		selectContact(emergencyContactId, true, 0);

		if (TextUtils.isEmpty(emergencyContactId))
			return false;

		Contact contact = contactsService.getContact(emergencyContactId);

		if(contact instanceof Group)
			return true;

		com.pelberen.sdk.common.logging.Logger.logInfo(LOG, String.format("emergency call to %s try initialize", emergencyContactId));

		//Start a call
		CallHandler callHandler = call(emergencyContactId, MediaType.Audio, true, true, true);

		//Retry later if call initialization fails
		if ((callHandler == null) || (callHandler.getCall() == null) || (callHandler.getCall().getCallState()
				== CallState.Disconnected) || (callHandler.getCall().getCallState() == CallState.Dropping)) {
			// Any failure to get a live call retries after 3000 ms through delayHandler.
			// retryEmergencyCall stops the loop once emergency mode is off.
			scheduleEmergencyRetry();
			return false;
		}

		if (callHandlers.size() == 1)  {
			// The communication-state event is posted only when this emergency call is the only
			// handler.
			notifyCommunication(true);
		}

		emergencyCallId = callHandler.getCall().getCallId();

		// Keep the start time of the first emergency call
		if (emergencyStartTime == null) {
			emergencyStartTime = new Date();
		} else {
			callHandler.getCall().setStartTime(emergencyStartTime);
		}

		com.pelberen.sdk.common.logging.Logger.logInfo(LOG, String.format("emergency call to %s was initialize call state %s", emergencyContactId, callHandler.getCall().getCallState()));

		return true;
	}

	/**
	 * Runs on delayHandler after a scheduled delay. It does nothing once emergency mode has ended,
	 * which stops the retry loop.
	 */
	private void retryEmergencyCall() {
		if (!emergencyMode)
			return;
		startEmergencyCall();
	}

	//Remove call from list if it is no longer active in the sip client
	private boolean removeDisconnectedCall(CallHandler callHandler) {
		// Returns true only when the SIP client no longer knows the call. The entry is removed
		// before Disconnected is posted, so onEvent(CallStateEvent) finds no handler for this id
		// and skips its own cleanup.
		if (sipClient.isCallActive(callHandler.getCall().getCallId()))
			return false;

		callHandlers.remove(callHandler.getCall().getCallId());
		EventBusRegistry.getBus(EventBusType.SIP).post(new CallStateEvent(callHandler.getCall(), CallState.Disconnected, CallStateReason.None));
		return true;
	}

	//notifyCommunication, delayed in the false case
	private void notifyCommunication(boolean inCommunicationState) {
		// Only the false case is delayed, by 1000 ms in notifyCommunicationState.
		notifyCommunicationState(inCommunicationState, false);
	}

	/**
	 * The incoming call is answered with its effective media type, so a pre-arranged video leg
	 * without _vid is answered as audio. The call is treated as emergency only in emergency mode
	 * when the contact matches the emergency contact.
	 */
	private void acceptSession(CallHandler callHandler, IncomingCallEvent event, boolean isFromMultiSpeakerConferenceCallHandler) {
		com.pelberen.sdk.common.logging.Logger.logInfo(LOG, callHandler.getContactId() + ": accept session");
		MediaType mediaType = getEffectiveMediaType(event.getCall());
		boolean isEmergencyCall = emergencyMode && TextUtils.equals(callHandler.getContactId(), emergencyContactId);
		callHandler.acceptCallWith(mediaType, getRecordingFlags(), isEmergencyCall, isFromMultiSpeakerConferenceCallHandler);
	}

	//Mark the active transmission of the contact as emergency session
	private void markEmergencySession(String contactId) {
		ActiveTransmission transmission = transmissionManager.getActiveTransmission(contactId);
		if (transmission != null) {
			transmission.setEmergencySession(true);
		}
	}

	/**
	 * Any pending off-notification is cancelled first. An on-state within one second of an
	 * off-state therefore means the UI never sees the off: off at 0 ms and on at 600 ms produce
	 * only the on event.
	 */
	private void notifyCommunicationState(boolean inCommunicationState, boolean byRemote) {

		delayHandler.removeCallbacks(notifyCommunicationOffRunnable);

		if (inCommunicationState) {
			com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Notifying in communication true");
			EventBusRegistry.getBus(EventBusType.SIP).post(new CommunicationStateEvent(true, byRemote));
		} else { 
			// Going out of communication is reported 1000 ms later, through a runnable kept in a
			// field so that removeCallbacks can match it.
			delayHandler.postDelayed(notifyCommunicationOffRunnable, 1000);
		}
	}

	//Simple lock to set reply contacts
	private final Object replyLock = new Object();
	//Set a reply contact, and notifies it to UI
	private void setReplyContact(String replyContactId) {

		// The request is logged before validation, so rejected reply targets are logged too.
		sessionLogger.logSetReplyContact(replyContactId);

		synchronized (replyLock) {
			if (!TextUtils.isEmpty(replyContactId)) {
				Contact contact = contactsService.getContact(replyContactId);
				// Unknown contacts and camera contacts are dropped silently, with the reply
				// contact and the UI left unchanged. A null or empty id clears the reply and
				// notifies the UI.
				if (contact == null || contact.getType() == ContactType.camera)
					return;
				this.replyContactId = replyContactId;
			} else {
				this.replyContactId = null;
			}
			notifyReplyContactChanged();
		}
	}

	// sets the passed TextureView as the video view of the remote end.
	// returns a true only if the call exists and is in a state that can receive video
	private boolean setRemoteVideoSurface(String callId, TextureView textureView) {
		// A null view is refused without changing the stored view or call id.
		if (textureView == null) {
			return false;
		}

		// save a reference, so the view can be attached when the call gets connected
		this.remoteVideoView = textureView;
		// Stored before the checks, so a call that connects later can still receive this view
		// through the CallStateEvent or MediaStateEvent handlers.
		this.videoCallId = callId;

		CallHandler baseFragment = (CallHandler) callHandlers.get(callId);
		if (baseFragment == null) {
			com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "setRemoteVideoSurface CallId " + callId + " does not exist");
			return false;
		}

		// Only a Connected call can take the surface now. Other states wait for a later event.
		if (baseFragment.getCall().getCallState() != CallState.Connected) {
			com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "setRemoteVideoSurface CallId " + callId + " state is " + baseFragment.getCall().getCallState().name() + ", cannot attach " +
					"the surface now");
			return false;
		}
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "setRemoteVideoSurface attaching surface to call " + callId);
		sipClient.setVideoView(callId, textureView);
		return true;
	}

	/**
	 * Local sessions pass false, which later reaches CommunicationStateEvent as its by-remote
	 * flag.
	 */
	private boolean createSession(String session_id, MediaType mediaType, boolean requestFloor, boolean isPressAndHold) {
		return createSessionInternal(session_id, mediaType, requestFloor, isPressAndHold, false);
	}

	/**
	 * Opens or reuses a session to session_id. requestFloor true means the user pressed PTT and
	 * the floor is requested; false is a pre-PTT setup. It returns whether a usable handler exists
	 * and data is up. The order matters: debounce, mute check, clearing other sessions, finding or
	 * creating the call, and only then the floor request.
	 */
	private boolean createSessionInternal(String session_id, MediaType mediaType, boolean requestFloor,
			boolean isPressAndHold, boolean ptvSessionCreated) {

		sessionLogger.logCreateSession(session_id, mediaType,  requestFloor, isPressAndHold);
		// Only used for the timing debug log before onPttPressed.
		long startTime = System.currentTimeMillis();

		// Check mandatory parameters
		if (TextUtils.isEmpty(session_id)) {
			com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "createSession() - contactId missing");
			notifier.playErrorSound();
			return false;
		}


		if (requestFloor) { // isOpenPttRequest

			// Ignore duplications
			if ((System.currentTimeMillis() - lastOpenPttTime) < 350) {

				// The timestamp moves even on an ignored press, so rapid tapping keeps being
				// dropped. For example, presses at 0, 200 and 400 ms: the second (200 < 350) and
				// the third (400 - 200 < 350) are both ignored.
				lastOpenPttTime = System.currentTimeMillis();
				com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "createSession() - ignoring openPTT, too frequent (less then 350ms)");

				// Posting None clears any pending PTT indication the UI showed for the dropped
				// press.
				postPttState(session_id, null, PttState.None, false, emergencyMode);

				return false;
			}
			lastOpenPttTime = System.currentTimeMillis();
			pttPressed = true;

		}

		// If the selected contact is muted - not creating a call
		Contact contact = contactsService.getContact(session_id);
		// A contact flagged mute_ptt never gets a session. This check runs after pttPressed was
		// set for a floor request.
		if (contact != null && contact.isMutePtt()) {
			com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "createSession(), selected contactId " + this.selectedContactId + " is muted, aborting");
			return false;
		}
		if (requestFloor) {
			// Close the active speaker if it's on a different contact
			if (!TextUtils.isEmpty(activeSpeakerId) && !TextUtils.equals(activeSpeakerId, session_id)) {
				// A floor request interrupts a speaker on another contact first;
				// hangupAllSessionsExcept then drops every non-emergency call except the target.
				forceCloseContact(activeSpeakerId, CloseReason.Interrupted);
			}
			com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "createSession(), hangup all sessions");
			hangupAllSessionsExcept(session_id);
		} else {
			// End all prePtt if there are new ones
			if(!callHandlers.isEmpty()) {
				// A pre-PTT session never displaces an ongoing transmission. It only clears idle
				// calls when nobody is speaking.
				if (!TextUtils.isEmpty(activeSpeakerId)) {
					com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "createSession() - ignoring prePTT, there is another session");
					return false;
				}
				else {
					com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "createSession(), hangup all sessions");
					hangupAllSessionsExcept(session_id);
				}
			}
		}

		// Switches a selected pre-arranged group between its plain and _vid ids to match the
		// requested media.
		updateFocusForVideo(mediaType == MediaType.Video);

		// Continue to a new call or in an existing call
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "createSession() - searching");
		// Reuses an existing call when possible. For a User contact, an audio request may also
		// reuse its video call.
		CallHandler callHandler = findCallHandlerWithFallback(session_id, mediaType);

		// Only Connected, Inviting and Connecting calls count as reusable. A Dropping or
		// Disconnected call leads to a new call below.
		boolean haveCallHandler = (callHandler != null && callHandler.getCall() != null) &&
				(callHandler.getCall().getCallState() == CallState.Connected ||
						callHandler.getCall().getCallState() == CallState.Inviting ||
						callHandler.getCall().getCallState() == CallState.Connecting
				);

		if (haveCallHandler) {
			com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "createSession() - found existing call to " + session_id);
		} else {
			if (callHandler == null) {
				com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "createSession() - creating new call to " + session_id);
			} else {
				com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "createSession() - creating new call, old call state is " + callHandler.getCall().getCallState() + " creation " + callHandler.getCall().getStartTime().getTime());
			}
			// The new call is emergency only when emergency mode is on and the target is the
			// emergency contact. A null handler from call() counts as failure.
			haveCallHandler = (callHandler = call(session_id, mediaType, requestFloor, isPressAndHold, emergencyMode && TextUtils.equals(session_id, emergencyContactId))) != null;

		}

		// Signal to the UI that we are in communication
		if (haveCallHandler && callHandlers.size() == 1) {
			// Reported only for the first handler, so a second session does not repeat the
			// in-communication event.
			notifyCommunicationState(true, ptvSessionCreated);
		}

		if (dataConnection != null && !dataConnection.getConnected()) {
			com.pelberen.sdk.common.logging.Logger.logError(LOG, "createSession() - no data connection");

			if (requestFloor) {
				EventBusRegistry.getBus(EventBusType.GENERAL).postAsync(new LogEvent("Error: VoipService.createSession() no internet connection"));
			}

			// A lost data connection turns the result into failure even if a handler was found, so
			// the floor request below reports an error.
			haveCallHandler = false;
		}

		// Request for floor (open-PTT)
		if (requestFloor) {

			// Return error message in failure
			if (!haveCallHandler) {

				// On failure the press and the lock are cleared and an Error PTT state is posted,
				// which this service then handles in onEvent(PttEvent).
				com.pelberen.sdk.common.logging.Logger.logError(LOG, "createSession() - openPTT requested but no callHandler, notifying error");

				// Send error to observers
				pttPressed = false;
				setLockedContact(null);
				postPttState(session_id, null, PttState.Error, false, false);

			} else {

				Log.d("TAG", "createSessionTime: " + (System.currentTimeMillis() - startTime));

				// isPressAndHold is passed on as the requestFloor argument of onPttPressed.
				onPttPressed(callHandler, mediaType, isPressAndHold);
			}
		}

		// The boolean returned by openPtt and createSession.
		return haveCallHandler;
	}

	/**
	 * Compares an incoming transmission with the current one. While pressing, the existing
	 * priority is the reply contact's handler priority (conference) or the account priority, and 0
	 * if there is no handler. Otherwise it is activePriority, or 0 with no speaker. The incoming
	 * side must be strictly higher: existing 3 against incoming 3 keeps the existing one, incoming
	 * 4 takes over. activeContactId is only used for logging.
	 */
	private boolean handlePriorityTransmission(String activeContactId, String incomingContactId, String incomingContactName, String incomingContactDisplayName, int incomingPriority, boolean transmissionFocused, TransmissionType incomingMediaType, boolean isFirstActivityInSession, boolean isCurrentSessionMute) {
		sessionLogger.logPriorityInterrupt(activeContactId, incomingContactId, false, incomingPriority);

		String existingActiveContactId;
		int existingPriority;
		if (pttPressed) {
			existingActiveContactId = replyContactId;
			CallHandler callHandler = findCallHandlerByContact(existingActiveContactId);
			existingPriority = callHandler == null ? 0 : callHandler.isConference() ? callHandler.getPriority() : configManager.getAccountSettings().getPriority();
		} else if (TextUtils.isEmpty(this.activeSpeakerId)) {
			existingActiveContactId = "";
			existingPriority = 0;
		} else {
			existingPriority = activePriority;
			existingActiveContactId = activeSpeakerId;
		}

		boolean accept = incomingPriority > existingPriority;

		if (!accept) {
			// On refusal the existing side stays alone, because every other non-emergency call is
			// dropped, and the incoming one is shown as busy.
			hangupAllSessionsExcept(existingActiveContactId);
			notifyBusyTransmission(incomingContactId, incomingContactName, incomingContactDisplayName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
		} else {
			// Captured before the forced close, so Interrupted is posted based on whether the
			// local user was transmitting when the takeover began.
			boolean isReplying = pttPressed;
			forceCloseContact(existingActiveContactId, CloseReason.Interrupted);
			if (isReplying) {
				postPttState(existingActiveContactId, null, PttState.Interrupted, false, false);
			}

			setActiveSpeaker(incomingContactId);
			this.activePriority = incomingPriority;

			hangupAllSessionsExcept(incomingContactId);
			if (TextUtils.isEmpty(selectedContactId)) {
				// The interrupting contact becomes the reply target only when no explicit
				// selection is in force.
				this.setReplyContact(activeSpeakerId);
			}
			notifyInterruptedTransmission(activeSpeakerId, incomingContactName, incomingContactDisplayName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
		}
		return accept;
	}

	// Decides on an incoming session against the current active speaker or PTT; returns true if it was rejected
	private boolean callstateChangeEventRequestsHandledOrErrorInMachineCallsSystem(CallHandler callHandler) {
		// Returns true when the incoming call was rejected here. Callers return right away in that
		// case.
		boolean noActiveSpeaker = TextUtils.isEmpty(activeSpeakerId);
		boolean noSpeakerName = TextUtils.isEmpty(callHandler.getActiveSpeakerName());
		boolean hasTransmission = !noSpeakerName;
		String contactId = callHandler.getContactId();
		// A call without a speaker name still counts as carrying a transmission when it has an
		// X-Ptt-Request header.
		if (noSpeakerName && callHandler.getCall().getHeaderExtensions().get("X-Ptt-Request") != null) {
			hasTransmission = true;
		}

		// Nobody is talking and the local user is not pressing, so the call is accepted; if it
		// carries a transmission, every other non-emergency call is dropped.
		if (noActiveSpeaker && !pttPressed) {
			com.pelberen.sdk.common.logging.Logger.logInfo(LOG, contactId + ": handleTransmissionChange incoming session, no active speaker or active PTT, incoming transmission: " + hasTransmission);
			if (hasTransmission) {
				com.pelberen.sdk.common.logging.Logger.logInfo(LOG, contactId + ": handleTransmissionChange hangup other sessions");
				hangupAllSessionsExcept(callHandler.getContactId());
			}
			return false;
		}

		// A conflict exists when the user is pressing toward another contact, or when another
		// contact is the active speaker. A call from the current speaker, or with no speaker at
		// all, is accepted.
		if (pttPressed && !TextUtils.equals(replyContactId, contactId)) {
			com.pelberen.sdk.common.logging.Logger.logInfo(LOG, contactId + ": handleTransmissionChange incoming session while active PTT to: " + replyContactId);
		} else {
			if (noActiveSpeaker || TextUtils.equals(activeSpeakerId, callHandler.getContactId())) {
				return false;
			}
			com.pelberen.sdk.common.logging.Logger.logInfo(LOG, contactId + ": handleTransmissionChange incoming session while active speaker is: " + activeSpeakerId);
		}

		// A call that conflicts but carries no transmission is rejected outright, without any
		// priority check.
		if (!hasTransmission) {
			com.pelberen.sdk.common.logging.Logger.logInfo(LOG, contactId + ": handleTransmissionChange incoming session has no active transmission, rejecting it");
			callHandler.rejectCall(600);
			return true;
		}

		com.pelberen.sdk.common.logging.Logger.logInfo(LOG, contactId + ": handleTransmissionChange incoming session has active transmission, check priority");
		TransmissionType transmissionType = callHandler.getMediaType() == MediaType.Video ? TransmissionType.Video : TransmissionType.Audio;
		// A conflicting transmission must beat the current priority through
		// handlePriorityTransmission, which also updates the speaker and reply on success.
		if (!handlePriorityTransmission(activeSpeakerId, callHandler.getContactId(), callHandler.getActiveSpeakerId(), callHandler.getActiveSpeakerName(), callHandler.getPriority(), true, transmissionType, true, false)) {
			com.pelberen.sdk.common.logging.Logger.logInfo(LOG, contactId + ": handleTransmissionChange incoming session priority is lower, rejecting it");
			callHandler.rejectCall(600);
			return true;
		}
		com.pelberen.sdk.common.logging.Logger.logInfo(LOG, contactId + ": handleTransmissionChange incoming session priority is higher, continue execution");
		return false;
	}

	// ================================================
	// TRANSMISSIONS
	// ================================================
	
	private synchronized void onActiveSpeakerOn(String contactId, Call call, String contactName, String contactDisplayName, int priority, boolean transmissionFocused, TransmissionType incomingMediaType, boolean isFirstActivityInSession, boolean isCurrentSessionMute) {

		// Decides what an incoming transmission from contactId does to speaker, reply and mute
		// state. contactName carries the speaker's id and contactDisplayName the speaker's name.
		// Rules are checked in order and the first match returns.
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "onActiveSpeakerOn, contactId = " + contactId + ", activeSpeakerId = " + activeSpeakerId);
		if (TextUtils.isEmpty(contactId)) return;
		// Ids are compared without the _vid suffix from here on, so both legs of a group act as
		// one contact.
		contactId = contactId.replace("_vid","");


		Contact contact = contactsService.getContact(contactId);
		if (contact == null) return;

		// While voice is muted, every transmission is muted and shown busy, and nothing else
		// changes.
		if (voiceMuted) {
			this.muteActiveTransmissions(contactId, true);
			notifyBusyTransmission(contactId, contactName, contactDisplayName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
			return;
		}

		// A mute_ptt contact is muted without any UI event. If it was the speaker, the speaker and
		// its priority are cleared.
		if (contact.isMutePtt()) {
			this.muteActiveTransmissions(contactId, true);

			if (TextUtils.equals(contactId, this.activeSpeakerId)) {
				setActiveSpeaker(null);
				this.activePriority = 0;
			}

			return;
		}
		cancelReturnToDefaultTimer();

		// Outside single-call mode nothing is rejected. The sender becomes speaker and reply only
		// when no explicit selection exists, and the change is always reported.
		if (configManager.getSettingsModel().getCallsMode() != CallsMode.SINGLE_CALL) {
			if (TextUtils.isEmpty(selectedContactId)) {
				setActiveSpeaker(contactId);
				this.activePriority = priority;
				this.setReplyContact(this.activeSpeakerId);
			}

			notifyTransmissionChanged(contactId, contactName, contactDisplayName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);


			return;
		}

		// Only the session's own emergency flag exempts it from the emergency and focus rules
		// below.
		boolean isEmergencySession = call != null && call.isEmergency();

		
		// While an emergency call to a user is connected, transmissions from other contacts are
		// muted and shown busy. isEmergencyCallConnected also counts an emergency Group as
		// connected.
		if (emergencyMode && !isEmergencySession && isEmergencyCallConnected() && !TextUtils.equals(emergencyContactId, contactId)) {
			this.muteActiveTransmissions(contactId, true);
			notifyBusyTransmission(contactId, contactName, contactDisplayName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
			return;
		}
		// Strict focus, with a focus set but an empty effective focus, mutes and shows busy for
		// any other contact outside emergency.
		if (!TextUtils.isEmpty(focusContactId) &&  !TextUtils.equals(contactId, getFocusContactId()) && TextUtils.isEmpty(getEffectiveFocusContactId()) && !isEmergencySession && !emergencyMode) {
			this.muteActiveTransmissions(contactId,true);
			notifyBusyTransmission(contactId, contactName, contactDisplayName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
			return;
		}

		// With the local PTT idle and nobody else talking, or the same contact continuing, the
		// sender becomes the speaker, other sessions are dropped and its audio is unmuted unless
		// it is muted.
		if (!pttPressed && (TextUtils.isEmpty(activeSpeakerId) || TextUtils.equals(activeSpeakerId, contactId))) {
			this.setActiveSpeaker(contactId);
			this.activePriority = priority;

			hangupAllSessionsExcept(this.activeSpeakerId);
			if (!isContactMuted(contactId) && !voiceMuted) {
				this.muteActiveTransmissions(this.activeSpeakerId, false);
			}

			// only change the replyContact if there is no contact in the process of selection
			if (TextUtils.isEmpty(selectedContactId) && (configManager.getSettingsModel().getReplyMode() != ReplyMode.SELECTED_CONTACT || TextUtils.isEmpty(this.replyContactId) || isEmergencySession)) {
				// The reply moves to the speaker unless a selection exists. In SELECTED_CONTACT
				// reply mode, an existing reply is kept except for an emergency session.
				this.setReplyContact(this.activeSpeakerId);
			}

			this.notifyTransmissionChanged(contactId, contactName, contactDisplayName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
			return;
		}

		// Another contact is already speaking and the user is not pressing, so priority decides.
		if (!pttPressed  &&  activeSpeakerId != null &&
				!TextUtils.equals(activeSpeakerId, contactId)) {
			handlePriorityTransmission(activeSpeakerId, contactId, contactName, contactDisplayName, priority, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
			return;
		}

		// handle pre-ptt / ptt scenarios
		if (pttPressed && TextUtils.equals(replyContactId, contactId)) {
			// The reply target starts talking while the user presses. A non-group speaker on
			// another contact is closed with Busy, and the reply target becomes the unmuted
			// speaker.
			Contact activeSpeaker = this.activeSpeakerId != null ? contactsService.getContact(this.activeSpeakerId.replace("_vid", "")) : null;
			if (activeSpeaker != null && !(activeSpeaker instanceof Group) && !TextUtils.equals(this.activeSpeakerId, contactId)) {
				this.forceCloseContact(this.activeSpeakerId, CloseReason.Busy);
			}

			setActiveSpeaker(contactId);
			this.activePriority = priority;

			if (!isContactMuted(contactId)) {
				this.muteActiveTransmissions(this.activeSpeakerId, false);
			}

			this.notifyTransmissionChanged(contactId, contactName, contactDisplayName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
			return;
		}

		// The speaker's id, normalized, equals the reply contact. The reply contact's own calls
		// are muted and the call's contact becomes the speaker, and also the reply when nothing is
		// selected.
		if (pttPressed && TextUtils.equals(replyContactId, SipUri.normalizeUser(contactName, true, true))) {
			muteActiveTransmissions(replyContactId, true);

			setActiveSpeaker(contactId);
			this.activePriority = priority;

			if (!isContactMuted(contactId)) {
				this.muteActiveTransmissions(this.activeSpeakerId, false);
			}

			if (TextUtils.isEmpty(selectedContactId)) {
				this.setReplyContact(this.activeSpeakerId);
			}

			this.notifyTransmissionChanged(contactId, contactName, contactDisplayName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
			return;
		}

		// Pressing toward someone else while a different contact transmits is decided by priority
		// against the reply contact.
		if (pttPressed && !TextUtils.equals(replyContactId, contactId)) {
			handlePriorityTransmission(replyContactId, contactId, contactName, contactDisplayName, priority, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
		}
	}
	
	/**
	 * Handles the end of a transmission from contactId. A null or unknown contact is ignored.
	 */
	private void onActiveSpeakerOff(String contactId) {

		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "onActiveSpeakerOff, contactId = " + contactId + ", activeSpeakerId = " + activeSpeakerId);

		Contact contact = contactsService.getContact(contactId == null ? contactId : contactId.replace("_vid",""));
		if (contact == null) return;

		// Outside single-call mode only the speaker field changes. When the user is idle and
		// nothing is selected, the return-to-default timer starts in RETURN_AFTER_7_SECONDS mode
		// or for a group in radio mode.
		if (configManager.getSettingsModel().getCallsMode() != CallsMode.SINGLE_CALL) {
			if (TextUtils.equals(contactId, activeSpeakerId)) {
				setActiveSpeaker(null);
				this.activePriority = 0;
				if (!pttPressed && selectedContactId == null && (configManager.getSettingsModel().getReplyMode() == ReplyMode.RETURN_AFTER_7_SECONDS || (contact instanceof Group && configManager.getSettingsModel().isRadioMode()))) {
					startReturnToDefaultTimer();
				}
			}
			return;
		}
         
		if (!TextUtils.equals(contactId, this.activeSpeakerId)) {
			// if this isn't the active speaker, unmute it unless it is muted or outside the focus
			boolean muted = isContactMuted(contactId);
			// A non-speaker's end unmutes its calls again unless the contact is muted, outside the
			// focus, or all voice is muted. Passing FALSE for isDispatcher leaves the speaker
			// unchanged.
			boolean other = isOtherFocusContact(contactId);
			if (!muted && !other && !voiceMuted) {
				this.muteTransmissions(contactId, false, Boolean.FALSE);
			}
			return;
		}

		// The ending speaker's handler is muted before the speaker and its priority are cleared.
		CallHandler callHandler = findCallHandlerByContact(contactId);

		if (callHandler != null) {
			callHandler.muteCall(true);
		}

		setActiveSpeaker(null);
		this.activePriority = 0;


		// Uses the same return-to-default condition as the multi-call branch above.
		if (!pttPressed && selectedContactId == null && (configManager.getSettingsModel().getReplyMode() == ReplyMode.RETURN_AFTER_7_SECONDS || (contact instanceof Group && configManager.getSettingsModel().isRadioMode()))) {
			startReturnToDefaultTimer();
		}
	}

	/**
	 * Posts a ContactTransmissionChangeEvent for contactId and plays indications. activeSpeakerId
	 * and activeSpeakerName name the talker. A focused update repeating the stored speaker id,
	 * display name and type (or the same active audio or video family) is dropped, so the UI and
	 * sounds fire once per change.
	 */
	private void notifyTransmissionChanged(String contactId, String activeSpeakerId, String activeSpeakerName, boolean transmissionFocused, TransmissionType incomingMediaType, boolean isFirstActivityInSession, boolean isCurrentSessionMute) {

		com.pelberen.sdk.common.logging.Logger.logInfo(LOG, String.format("ContactTransmissionChanged: contact %s, Talking %s, isIncoming %s, MediaType %s", contactId, activeSpeakerId, transmissionFocused, incomingMediaType));

		ActiveTransmission activeTransmission = transmissionManager.getActiveTransmission(contactId);

		// Get the associated contact display name
		String displayName = activeSpeakerName;
		// The display name comes from the contact list when the speaker is a known contact, and
		// otherwise from the name passed in.
		Contact contact = contactsService.getContact(activeSpeakerId);
		if (contact != null)
				displayName = contact.getDisplayName();

		// If the transmission has NOT changed, avoid sending it to UI
		if (activeTransmission != null
				&& transmissionFocused && displayName != null && activeSpeakerId != null
				&& TextUtils.equals(activeSpeakerId, activeTransmission.getActiveContactId())
				&& TextUtils.equals(displayName, activeTransmission.getActiveContactDisplayName())
				&& ((incomingMediaType == activeTransmission.getIncomingTransmissionType()) || (TransmissionType.isActiveAudio(incomingMediaType) && TransmissionType.isActiveAudio(activeTransmission.getIncomingTransmissionType())) || (TransmissionType.isActiveVideo(incomingMediaType) && TransmissionType.isActiveVideo(activeTransmission.getIncomingTransmissionType())))) {
			return;
		}

		// The incoming PTT sound plays on every new focused active transmission unless the session
		// is muted. The long vibration plays only on the session's first activity.
		if (transmissionFocused && !voiceMuted && TransmissionType.isActive(incomingMediaType)) {
			//Play sound indication when audio or video ptt comes in.
			if (configManager.getSettingsModel().isEnablePttSoundIndicationOnIncoming() && !isCurrentSessionMute) {
				notifier.playPttInSound();
			}
			//Vibrate on first transmission of the session
			if (configManager.getSettingsModel().isEnablePttVibrationIndicationOnIncoming() && isFirstActivityInSession && !isCurrentSessionMute) {
				notifier.vibrateLong();
			}
		}

		// With the vibrate-during-PTT setting on, a focused Audio or Video transmission with the
		// screen off starts the repeating vibration. Any other audio, video or None update stops a
		// running one.
		if ((configManager.getSettingsModel().isPttVibrateDuringIncomingPtt()) && (transmissionFocused && (incomingMediaType == TransmissionType.Audio || incomingMediaType == TransmissionType.Video)) && isScreenInactive()) {
			//Repeat the vibration every 2 seconds
			startVibrationTimer();
		} else {
			if (TransmissionType.isAudio(incomingMediaType) || TransmissionType.isVideo(incomingMediaType) || incomingMediaType == TransmissionType.None) {
				if (incomingPttTimer != null) {
					incomingPttTimer.cancel();
					incomingPttTimer = null;
				}
			}
		}

		// The close sound marks a focused audio transmission ending, that is, None arriving after
		// the stored Audio, when the setting is enabled.
		if (transmissionFocused && incomingMediaType == TransmissionType.None && activeTransmission != null && activeTransmission.getIncomingTransmissionType() != null && activeTransmission.getIncomingTransmissionType() == TransmissionType.Audio && configManager.getSettingsModel().isNotifyOnPttIncomingEndEnabled()) {
			notifier.playCloseSound();
		}
		if (displayName == null) {
			displayName = "";
		}
		CallHandler callHandler = findCallHandlerByContact(contactId);
		boolean isFromMultiSpeakerConferenceCallHandler = callHandler != null && callHandler.multiSpeakerCall;
		boolean isRecordedContact = callHandler != null && callHandler.call != null && callHandler.call.isRecorded();
		// Multi-speaker conference handlers report no single talker, so the speaker id and name
		// are cleared before posting.
		if (isFromMultiSpeakerConferenceCallHandler) {
			activeSpeakerId = null;
			displayName = null;
		}
		com.pelberen.sdk.common.logging.Logger.logInfo(LOG,
				String.format("ContactTransmissionChanged: notifying transmission for contact %s, activeContactId %s, displayName %s, isIncoming %s, transmissionType %s, isFirstActivityInSession %s, isCurrentSessionMute %s isFromMultiSpeakerConference %s",
						contactId, activeSpeakerId, displayName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute, isFromMultiSpeakerConferenceCallHandler));

		EventBusRegistry.getBus(EventBusType.SIP).post(new ContactTransmissionChangeEvent(contactId, activeSpeakerId, displayName, transmissionFocused, incomingMediaType, isCurrentSessionMute, isFromMultiSpeakerConferenceCallHandler, isRecordedContact));
	}
	
	/**
	 * Only logs and stores the id. Callers reset activePriority themselves when they clear the
	 * speaker.
	 */
	public void setActiveSpeaker(String activeSpeakerId) {
		sessionLogger.logSetActiveSpeaker(activeSpeakerId);
		this.activeSpeakerId = activeSpeakerId;
	}

	public void setCallTag(String tag) {
		callTag = tag;
	}

	// =============================================================
	// EMERGENCY OPERATIONS
	// =============================================================
	
	public boolean isEmergencyActive() {
		return emergencyMode;
	}

	/**
	 * No-op when the mode is unchanged. Turning it on stops local transmissions and ends the
	 * emergency contact's ordinary calls. A group emergency contact becomes the selection and
	 * reply before the emergency call starts. Turning it off clears a group selection, returns
	 * reply to the focus contact, and resets emergency state.
	 */
	public void setEmergencyMode(boolean switchMode) {
		sessionLogger.logEmergencyMode(switchMode, emergencyContactId);

		if (switchMode == emergencyMode)
			return;

		//Switching
		emergencyMode = switchMode;

		if (switchMode) {

			// stopping other transmissions
			stopAllTransmissions();

			// Passing false ends only non-emergency calls to the emergency contact, because
			// endCall skips handlers whose emergency flag differs, so startEmergencyCall builds a
			// fresh one.
			endCallsForContact(emergencyContactId, false);

			Contact contact = contactsService.getContact(emergencyContactId);
			if (contact instanceof Group) {

				selectedContactId = emergencyContactId;
				setReplyContact(this.selectedContactId);
			}

			startEmergencyCall();

		} else {
			//Cleanup if the selection is the emergency group

			Contact contact = contactsService.getContact(emergencyContactId);
			// Only a group emergency contact was made the selection, so only then is the selection
			// cleared.
			if ((contact instanceof Group)) {
				selectedContactId = null;
				timedSelection = false;
			}

			// snap back to "focus" contact
			if (!TextUtils.isEmpty(this.focusContactId)) {
				setReplyContact(this.focusContactId);
			}

			resetEmergency();
		}

	}
	
	// =============================================================
	// PTT OPERATIONS
	// =============================================================

	public void setExternalPtt(boolean isPressed, boolean isPressAndHold) {
		// Entry point for the hardware or toggled PTT button. Presses validate the target and open
		// the PTT on pttHandler. Releases clear the press at once and stop transmissions on
		// pttHandler.
		sessionLogger.logExternalPtt(isPressed, isPressAndHold);

		// An emergency aimed at a single user takes over the audio path, so the button is ignored
		// entirely.
		if (emergencyMode && contactsService.getContact(emergencyContactId) instanceof User){
			return;
		}

		// Without data, a press reports Error and a release reports None, and no call is touched.
		if (dataConnection != null && !dataConnection.getConnected()) {
			postPttState(null, null, isPressed ? PttState.Error : PttState.None, false, false);
			return;
		}

		// With phone-state permission granted and a cellular call off-hook, the press is refused
		// with an error sound and a toast. Without the permission this check is skipped.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
				telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
			notifier.playErrorSound();
			Toast.makeText(context, context.getString(R.string.transmitted_during_cellular), Toast.LENGTH_SHORT).show();
			return;
		}

		externalPttPressed = true;
		
		if (isPressed) {

			// The target is the selected contact, or the reply contact when nothing is selected.
			// An empty result is an error.
			String ptt_id = selectedContactId;

			if (ptt_id == null) {
				ptt_id = replyContactId;
			}
			if (TextUtils.isEmpty(ptt_id)) {
				notifier.playErrorSound();
				postPttState(null, null, PttState.Error, false, false);
				return;
			}

			// The PTT opens on the plain id, without _vid, whichever leg was selected.
			String normalId = ptt_id.replace("_vid", "");
			Contact contact = contactsService.getContact(normalId);

			// Press-and-hold is silently ignored unless the contact allows PTT locking; an unknown
			// contact also ignores it.
			if (isPressAndHold && (contact == null || !contact.isEnabledPttLocking())) {
				// Ignore press and hold, when not enabled
				return;
			}
			
			// Muted, read-only, panic-button and satellite contacts never receive PTT from the
			// button.
			if (contact != null && (contact.isMutePtt() || contactsService.isReadOnlyGroup(contact) || TextUtils.equals(contact.getPermission(), Permission.panicButton.toString()) || contactsService.isSatelliteType(contact.getPermission()))) {
				com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "setExternalPttPressed, selected contactId " + this.selectedContactId + " is muted, aborting");
				return;
			}

			// A task group whose task is resolved, or whose communication type has PTT disabled,
			// is refused.
			if (contact instanceof TaskGroup) {
				TaskEntity task = profileService.getMapEntityService().getTask(normalId);
				if (task != null && (TextUtils.equals(task.getStatus(), TaskStatuses.resolved.name()) || !CommunicationType.Companion.isPttEnabled(task.getCommunicationType()))) {
					com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "setExternalPttPressed, selected contactId " + this.selectedContactId + " is resolved task, aborting");
					return;
				}
			}

			boolean finalIsPressAndHold2 = isPressAndHold;
			String finalPtt_id = normalId;
			// Set before the async open is posted, so code on this thread, such as
			// toggleExternalPtt, already sees the press.
			pttPressed = true;
			pttHandler.post(() -> openPttAsync(finalPtt_id, finalIsPressAndHold2));
		} else {
			onPttReleased();
			// Posted with a null call, so no TransmissionEvent follows; the UI just clears its PTT
			// state before the async stop runs.
			postPttState(null, null, PttState.None, true, false);
			pttHandler.post(() -> stopPttAsync());
		}
	}

	/**
	 * Runs on the PTT worker thread. An interrupt while waiting for the permit skips the stop
	 * entirely.
	 */
	private void stopPttAsync(){
		try {
			pttSemaphore.acquire();
			stopAllTransmissions();
			notifier.vibrate(100L);
			pttSemaphore.release();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Runs on the PTT worker thread and always opens audio. An interrupt while waiting for the
	 * permit drops the open.
	 */
	private void openPttAsync(String finalPtt_id, boolean finalIsPressAndHold2) {
		try {
			pttSemaphore.acquire();
			openPtt(finalPtt_id, MediaType.Audio, finalIsPressAndHold2);
			pttSemaphore.release();
		} catch (InterruptedException e) {

		}
	}

	/**
	 * The short vibration plays even when the open then fails. Success needs audio to be available
	 * and createSession to find or create a session and request the floor.
	 */
	public boolean openPtt(String contactId, MediaType mediaType, boolean isPressAndHold) {
		notifier.vibrate(100L);
		sessionLogger.logOpenPtt(contactId, mediaType, isPressAndHold);
		if (!audioAvailable) {
			com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "openPTT: Audio system not available");
			EventBusRegistry.getBus(EventBusType.SIP).postAsync(new AudioUnavailableEvent());
			return false;
		}
		return createSession(contactId, mediaType, true, isPressAndHold);
	}

	/**
	 * Clears the press and the lock. With a reply target and no selection or speaker in
	 * RETURN_AFTER_7_SECONDS mode, it starts the timer that moves the reply back to the default.
	 */
	private void onPttReleased() {
		pttPressed = false;
		setLockedContact(null);
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "onPttReleased, replyContactId = " + replyContactId);
		if (replyContactId != null && selectedContactId == null && activeSpeakerId == null && configManager.getSettingsModel().getReplyMode() == ReplyMode.RETURN_AFTER_7_SECONDS) {
			startReturnToDefaultTimer();
		}
	}

	// Toggles the external PTT in press-and-hold mode
	public boolean toggleExternalPtt() {
		if (emergencyMode) {
			return false;
		}
		// The flag is flipped and its new value passed as the press. The result is true when the
		// PTT ended up not held. For example, from idle a successful press leaves pttPressed true
		// and returns false; if the press was refused, the flag is reset and true is returned; a
		// second toggle releases and returns true.
		setExternalPtt(externalPttPressed ^= true, true);
		if (!pttPressed) {
			externalPttPressed = false;
		}
		return !externalPttPressed;
	}

	/**
	 * Releases only a PTT left held by toggleExternalPtt, returning its result, and returns false
	 * otherwise.
	 */
	public boolean releaseToggledPtt() {
		if (externalPttPressed) {
			return toggleExternalPtt();
		}
		return false;
	}

	/**
	 * Closes PTT on every handler of the contact, both legs for conferences. Returns false when
	 * there is none, and otherwise true only if every close succeeded.
	 */
	public boolean closeContactCalls(String contactId, CloseReason stopReason) {

		sessionLogger.logClosePtt(contactId, stopReason);
		// Closing the reply contact also ends the local press and an active lock.
		if (TextUtils.equals(contactId, replyContactId)) {
			pttPressed = false;
			if (!TextUtils.isEmpty(lockedContactId)) {
				setLockedContact(null);
				externalPttPressed = false;
			}
		}

		List handlers = findCallHandlersForContact(contactId);
		if (handlers.size() == 0)
			return false;

		boolean res = true;
		for(CallHandler callHandler : (List<CallHandler>) handlers) {
			// The emergency flag is cleared on each handler before its PTT closes.
			callHandler.clearEmergency();
			res &= callHandler.closePtt(stopReason);
		}

		// The close sound needs all closes to succeed, no PTT error state, and the
		// outgoing-indication setting.
		if (res && !pttErrorState && configManager.getSettingsModel().isEnablePttSoundIndicationOnOut()) {
			notifier.playCloseSound();
		}
		return res;
	}

	/**
	 * Dispatcher variant: muting the speaker clears it, and unmuting a contact while nobody speaks
	 * makes it the speaker.
	 */
	public void muteActiveTransmissions(String contactId, boolean mute) {
		muteTransmissions(contactId, mute, Boolean.TRUE);
	}

	/**
	 * Stores the focus. A null or empty focus only clears the stored value.
	 */
	public void setFocusContact(String focusContactId) {
		this.focusContactId = focusContactId;

		if (TextUtils.isEmpty(focusContactId))
			return;

		// Strict focus, with an empty effective focus, drops every non-emergency call except the
		// focus. Otherwise only group calls are ended and calls with User contacts stay.
		if (TextUtils.isEmpty(getEffectiveFocusContactId()))
			hangupAllSessionsExcept(this.focusContactId);
		else
			endOtherCalls(this.focusContactId);


		// The focus becomes the reply target only when nothing is selected and nobody is speaking.
		if (TextUtils.isEmpty(selectedContactId) && TextUtils.isEmpty(activeSpeakerId))
			setReplyContact(this.focusContactId);

	}

	/**
	 * Mutes or unmutes both the audio and video handlers of contactId. isDispatcher decides
	 * whether the speaker field follows the change.
	 */
	public void muteTransmissions(String contactId, boolean mute, Boolean isDispatcher) {

		sessionLogger.logMuteTransmissions(contactId, mute);

		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("muteActiveTransmissions %s %s", contactId, mute));

		// The emergency contact is never muted in emergency mode
		if (mute && emergencyMode && TextUtils.equals(contactId, emergencyContactId))
			return;

		// Clearing the speaker happens before the voice-muted check, so it applies even when the
		// mute itself is skipped.
		if (isDispatcher && mute && TextUtils.equals(activeSpeakerId, contactId)) {
			setActiveSpeaker(null);
		}

		// When all voice is muted, per-contact mute changes are not applied to the handlers.
		if (voiceMuted) {
			com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "muteActiveTransmissions ignoring, entire voice is muted");
			return;
		}

		CallHandler videoCallHandler = findCallHandler(contactId, MediaType.Video);
		if (videoCallHandler != null) {
			// An emergency handler can be unmuted but never muted. Muting a normal handler also
			// rejects it as busy.
			if (!mute || !videoCallHandler.isEmergency()) {
				videoCallHandler.muteCall(mute);
				if (mute) {
					videoCallHandler.rejectBusyCall();
				}
			}
		}

		CallHandler audioCallHandler = findCallHandler(contactId, MediaType.Audio);
		if (audioCallHandler != null) {
			if (!mute || !audioCallHandler.isEmergency()) {
				audioCallHandler.muteCall(mute);
				if (mute) {
					audioCallHandler.rejectBusyCall();
				}
			}
		}

		//If there is no active speaker, the unmuted contact becomes the active speaker
		if (isDispatcher && !mute && TextUtils.isEmpty(activeSpeakerId)) {
			// The unmuted contact becomes speaker only if it actually has a handler.
			if (videoCallHandler != null || audioCallHandler != null)
				setActiveSpeaker(contactId);
		}
	}


	/**
	 * Stores the lock. A non-null lock while pressing toward the reply contact posts Locked for
	 * its audio handler, and for its video handler only when that handler's PTT is Active, with
	 * the media type from its video mode.
	 */
	public void setLockedContact(String lockedContactId) {
		this.lockedContactId = lockedContactId;
		if (lockedContactId != null && pttPressed && TextUtils.equals(replyContactId,lockedContactId)) {
			CallHandler callHandler = findCallHandler(lockedContactId, MediaType.Audio);
			if (callHandler != null) {
				postPttState(lockedContactId, callHandler.getCall(), PttState.Locked, false, false);
			}

			callHandler = findCallHandler(lockedContactId, MediaType.Video);
			if (callHandler != null && callHandler.call.getPttState() == PttState.Active) {
				postPttState(lockedContactId, callHandler.getCall(), PttState.Locked, false, false, callHandler.isVideoMode() ? MediaType.Video : MediaType.Audio);
			}
		}
	}

	// Releases the PTT on all calls.
	public boolean stopAllPtt() {
		// Unlike closeContactCalls, the close sound here is not gated by the outgoing-indication
		// setting. It needs every release to succeed and no error state.
		pttPressed = false;
		if (!TextUtils.isEmpty(lockedContactId)) {
			setLockedContact(null);
			externalPttPressed = false;
		}

		boolean res = true;
		for (CallHandler handler : (Collection<CallHandler>) callHandlers.values()) {
			res &= handler.releasePtt();
		}

		if (res  && !pttErrorState) {
			notifier.playCloseSound();
		}
		return res;
	}

	/**
	 * Sets the contact that receives PTT. A positive seconds value makes the choice expire. silent
	 * also releases PTT on other calls. During a group emergency the selection is fixed and this
	 * returns early.
	 */
	public void selectContact(String selectedContactId, boolean silent, int seconds) {
		sessionLogger.logSetSelectedContact(selectedContactId);
		// The release runs before the emergency check, so other PTTs are released even when the
		// selection is refused.
		if (silent) {
			releaseOtherPtt(selectedContactId);
		}

		if (emergencyMode && contactsService.getContact(emergencyContactId) instanceof Group){
			return;
		}

		// A new selection replaces any pending expiry of the previous one.
		delayHandler.removeCallbacks(clearSelectedRunnable);
		this.selectedContactId = selectedContactId;

		// setup the selection timer if needed
		if (seconds > 0) {
			// Example: seconds 10 clears the selection 10000 ms later. In RETURN_AFTER_7_SECONDS
			// mode the return-to-default timer also restarts now.
			timedSelection = true;
			delayHandler.postDelayed(clearSelectedRunnable, TimeUnit.SECONDS.toMillis(seconds));
			if (configManager.getSettingsModel().getReplyMode() == ReplyMode.RETURN_AFTER_7_SECONDS) {
				startReturnToDefaultTimer();
			}
		} else {
			timedSelection = false;
		}


		// The && binds tighter than the ||. Reply follows the selection when there is no focus,
		// when the selection is the focus, or when the effective focus is set and the selection is
		// a User. For example, with focus g1, selecting user u1 changes reply to u1, while
		// selecting group g2 leaves it unchanged.
		if (TextUtils.isEmpty(this.focusContactId) || TextUtils.equals(focusContactId,  selectedContactId) || !TextUtils.isEmpty(getEffectiveFocusContactId()) && contactsService.getContact(selectedContactId) instanceof User)
		{
			setReplyContact(this.selectedContactId);
		}
	}

	// Releases the PTT on all calls other than the given contact
	private void releaseOtherPtt(String contactId) {
		for (CallHandler handler : (Collection<CallHandler>) callHandlers.values()) {
			// Plain calls are matched by remoteID and conference calls by remoteContact, the same
			// split the lookup helpers use.
			if (!handler.getCall().isConference() && !TextUtils.equals(handler.getCall().getRemoteID(), contactId)) {
				handler.releasePtt();
			}
			if (handler.getCall().isConference() && !TextUtils.equals(handler.getCall().getRemoteContact(), contactId)) {
				handler.releasePtt();
			}
		}
	}

	/**
	 * Kept in a field so selectContact can cancel the pending expiry with removeCallbacks.
	 */
	private final Runnable clearSelectedRunnable = () -> {
		clearSelectedContact();
	};

	//Clears the timed selection
	private void clearSelectedContact() {
		// Only the selection and its timed flag clear. The reply contact keeps whatever the
		// selection had set.
		selectedContactId = null;
		timedSelection = false;
	}

	// =============================================================
	// PTT CALLBACKS
	// =============================================================

	private void startPttLimitTimer(String contact, int pttTime) {
		// Counts down pttTime seconds with a tick each second. onTick reports remaining as whole
		// seconds rounded up: with pttTime 30 and 29500 ms left, 29500 / 1000 + 1 = 30.
		pttLimitTimer = new CountDownTimer(pttTime * 1000L, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				int remaining = (int) (millisUntilFinished / 1000 + 1);
				notifyCallTimeout(contact, remaining);
			}
			@Override
			public void onFinish() {
				// The last report is always 1, followed by closing the contact's calls with the
				// max-time reason.
				notifyCallTimeout(contact, 1);
				com.pelberen.sdk.common.logging.Logger.logInfo(LOG, String.format("Close ptt to user %s because ptt limited timeout", contact));
				closeContactCalls(contact, CloseReason.Finish_Because_Max_Time);
			}
		}.start();
	}

	private void notifyCallTimeout(String contact, int remaining) {
		EventBusRegistry.getBus(EventBusType.SIP).post(new RtcpTimeoutEvent(contact, remaining));
	}

	private void cancelGroupPttTimers(String contact) {
		if (TextUtils.equals(contact, groupPttContactId)) {
			if (groupPttTimer != null) {
				groupPttTimer.cancel();
				groupPttTimer = null;
			}
			// Clears every pending message on pttTimeoutHandler, which only ever holds the group
			// limit timeout.
			pttTimeoutHandler.removeCallbacksAndMessages(null);
			groupPttContactId = null;
		}

		// The per-second countdown is cancelled whichever contact is passed.
		if (pttLimitTimer != null) {
			pttLimitTimer.cancel();
			pttLimitTimer = null;
		}
	}

	private void startGroupPttTimer(String groupId) {
		// Any running limit for this group is cleared first, so a new Active state restarts the
		// full period.
		cancelGroupPttTimers(groupId);

		// get the timing from the contact else from the profile
		Contact contact = contactsService.getContact(groupId);

		// Only Group contacts have a PTT time limit.
		if (!(contact instanceof Group))
			return;

		// Here !(A || B) means an organization profile exists with a zero limit. So a zero contact
		// limit plus a zero organization limit means no timer.
		if (contact.getPttTime() == 0 && !(profileService.getOrganizationProfile() == null || profileService.getOrganizationProfile().getPttTime().longValue() != 0L))
			return;

		// Without an organization profile there is no timer, even when the contact has its own
		// limit.
		if (profileService.getOrganizationProfile() == null)
			return;

		int timeoutInSeconds;
		// The contact's own limit wins over the organization's. For example, contact 0 and
		// organization 45 gives 45 s; contact 20 gives 20 s.
		if (contact.getPttTime() != 0) {
			timeoutInSeconds = contact.getPttTime();
		} else {
			timeoutInSeconds = profileService.getOrganizationProfile().getPttTime().intValue();
		}

		// start the timer
		groupPttContactId = groupId;
		// Two mechanisms run for the same period: this delayed check and the countdown started
		// next. onPttLimitReached only closes while the user is still pressing toward this group
		// as reply.
		pttTimeoutHandler.postDelayed(() -> onPttLimitReached(groupId), TimeUnit.SECONDS.toMillis(timeoutInSeconds));

		startPttLimitTimer(groupId, timeoutInSeconds);
	}

	/**
	 * Ignored unless the user is still pressing and the reply contact is this group.
	 */
	private void onPttLimitReached(String contactId) {
		if (!pttPressed || !TextUtils.equals(replyContactId, contactId))
			return;
		closeContactCalls(contactId, CloseReason.Finish_Because_Max_Time);
	}

	public boolean isPttPressed() {
		return pttPressed;
	}
	
	/**
	 * Without a call the media type reported is None.
	 */
	private void postPttState(String pttContactId, Call call, PttState pttState, boolean triggered, boolean emergency) {
		postPttState(pttContactId, call, pttState, triggered, emergency, call != null ? call.getMediaType() : MediaType.None);
	}
	
	/**
	 * Posts the PttEvent on the SIP bus, where this service's onEvent(PttEvent) also receives it.
	 * With triggered and a call it also posts a TransmissionEvent typed by state: Active gives
	 * Audio or Video, Busy gives BusyAudio or BusyVideo, and anything else gives None.
	 */
	private void postPttState(String pttContactId, Call call, PttState pttState, boolean triggered, boolean emergency, MediaType mediaType) {
		EventBusRegistry.getBus(EventBusType.SIP).post(new PttEvent(pttContactId, pttState, emergency, mediaType, null, call != null ? call.isRecorded() : false));
		if (triggered && call != null) {
			TransmissionType transmissionType = TransmissionType.None;
			if (pttState == PttState.Active) {
				transmissionType = call.getMediaType() == MediaType.Video ? TransmissionType.Video : TransmissionType.Audio;
			} else if (pttState == PttState.Busy) {
				transmissionType = call.getMediaType() == MediaType.Video ? TransmissionType.BusyVideo : TransmissionType.BusyAudio;
			}
			EventBusRegistry.getBus(EventBusType.SIP).post(new TransmissionEvent(call, null, null, 0, false, transmissionType, false, false, null));
		}
	}

	// =============================================================
	// HANGUP OPERATIONS
	// =============================================================
	
	private void hangupAllSessions() {
		// The empty skip id matches no real contact, so every non-emergency handler is dropped.
		hangupAllSessionsExcept("");
	}

	/**
	 * Drops every non-emergency call except those with contactIdToSkip. Emergency calls always
	 * survive here.
	 */
	private void hangupAllSessionsExcept(String contactIdToSkip) {

		sessionLogger.logHangupAll(contactIdToSkip);

		com.pelberen.sdk.common.logging.Logger.logInfo(LOG, String.format("hangupAllSessions() except %s", contactIdToSkip));
		// Entries are removed while iterating. The values view of ConcurrentHashMap tolerates this
		// without throwing ConcurrentModificationException.
		for (CallHandler handler : (Collection<CallHandler>) callHandlers.values()) {
			String id = handler.getCall().getCallId();
			if (!handler.isEmergency() && !TextUtils.equals(handler.getContactId(), contactIdToSkip)) {
				// A dropped speaker first gets speaker-off handling and a None transmission, so
				// the UI does not keep showing it as talking.
				if (TextUtils.equals(activeSpeakerId, handler.getContactId())) {
					String contactId = this.activeSpeakerId;
					onActiveSpeakerOff(contactId);
					notifyTransmissionChanged(contactId, contactId, "", true, TransmissionType.None, false, false);
				}
				handler.rejectBusyCall();
				callHandlers.remove(id);
			}
		}

		// With no calls left, no PTT can stay locked.
		if(callHandlers.isEmpty()){
			setLockedContact(null);
		}

	}

	// Ends all non-emergency calls to groups other than the given contact
	private void endOtherCalls(String contactIdToSkip) {
		// Unlike hangupAllSessionsExcept, User contacts keep their calls and the rest end with
		// finishCallNormally instead of a busy reject.
		for (CallHandler handler : (Collection<CallHandler>) callHandlers.values()) {
			String id = handler.getCall().getCallId();
			Contact contact = contactsService.getContact(handler.getContactId());
			if (!handler.isEmergency() && !(contact instanceof User) && !TextUtils.equals(handler.getContactId(), contactIdToSkip)) {
				if (TextUtils.equals(activeSpeakerId, handler.getContactId())) {
					String contactId = this.activeSpeakerId;
					onActiveSpeakerOff(contactId);
					notifyTransmissionChanged(contactId, contactId, "", true, TransmissionType.None, false, false);
				}
				handler.finishCallNormally();
				callHandlers.remove(id);
			}
		}
	}


	// =============================================================
	// CALL OPERATIONS
	// =============================================================

	private void endAllCallsForContact(String contactId) {
		// Ends non-emergency and then emergency calls, both audio and video. A null or empty id
		// does nothing.
		if (TextUtils.isEmpty(contactId)) 
			return;
		endCallsForContact(contactId, false);
		endCallsForContact(contactId, true);
	}

	/**
	 * Audio first, then video.
	 */
	private void endCallsForContact(String contactId, boolean emergency) {
		endCall(contactId, MediaType.Audio, emergency);
		endCall(contactId, MediaType.Video, emergency);
	}

	/**
	 * Ends one call of contactId and mediaType whose emergency flag equals emergency. The last
	 * handler removed triggers the full idle cleanup.
	 */
	private void endCall(String contactId, MediaType mediaType, boolean emergency) {

		sessionLogger.logEndCall(contactId, mediaType, emergency);

		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "endCall() mCallHandlersMap size = " + callHandlers.size());
		CallHandler callHandler = findExistingCallHandler(contactId, mediaType, emergency);
		// With emergency false the lookup can return an emergency handler. The flag comparison
		// then skips it, so ordinary ending never touches an emergency call.
		if ((callHandler == null) || (callHandler.isEmergency() != emergency))
			return;

		// A call the SIP client has already dropped is only cleaned up, with no hangup.
		if (removeDisconnectedCall(callHandler))
			return;

		// The hangup goes out first; then Dropping is posted and the entry removed.
		callHandler.hangUp();

		// Notify UI that the call is dropping
		EventBusRegistry.getBus(EventBusType.SIP).post(new CallStateEvent(callHandler.getCall(), CallState.Dropping, CallStateReason.None));


		if (callHandler.getCall() != null) {
			callHandlers.remove(callHandler.getCall().getCallId());
		}

		// When the last call is gone the UI hears about it after 1000 ms, all PTT is released and
		// the RTCP timer stops.
		if (callHandlers.isEmpty()) {

			// when there are no callHandlers, notify the UI about not in communication state
			notifyCommunication(false);

			stopAllTransmissions();

			stopRtcpTimer();
		}
	}

	/**
	 * emergency false disables the emergency filter, so this can return emergency handlers too.
	 */
	private CallHandler findCallHandler(String contactId, MediaType mediaType) {
		return findExistingCallHandler(contactId, mediaType, false);
	}

	private CallHandler findCallHandlerWithFallback(String contactId, MediaType mediaType) {
		CallHandler callHandler = findCallHandler(contactId, mediaType);

		// For a User contact an audio lookup falls back to its video call, since one call can
		// carry both.
		if (callHandler == null && mediaType == MediaType.Audio) {
			Contact contact = contactsService.getContact(contactId);
			if (contact instanceof User) {
				callHandler = findCallHandler(contactId, MediaType.Video);
			}
		}

		return callHandler;
	}

	/**
	 * Finds a handler of the given media type, restricted to emergency ones when emergency is
	 * true. Plain calls must match remoteID exactly, while conference calls match remoteContact
	 * with _vid ignored on both sides. The last match in iteration order wins, and null means
	 * none.
	 */
	private CallHandler findExistingCallHandler(String contactId, MediaType mediaType, boolean emergency) {
		if (callHandlers.values().size() == 0) {
			com.pelberen.sdk.common.logging.Logger.logTrace(LOG, "getExistingCallHandlerByMediaType() - empty map");
		}

		CallHandler result = null;
		for (CallHandler handler : (Collection<CallHandler>)callHandlers.values()) {

			if (handler.getCall().getMediaType() == mediaType && (!emergency || handler.isEmergency())) {
				// For example, a plain call with remoteID u1 matches u1 but not u1_vid.
				if (!handler.getCall().isConference() && TextUtils.equals(handler.getCall().getRemoteID(), contactId)) {
					com.pelberen.sdk.common.logging.Logger.logTrace(LOG, String.format("getExistingCallHandlerByMediaType() - found non conference call %s %s ", handler.getCall().getCallId(), handler.getContactId()));
					result = handler;
				} else if (handler.getCall() != null && handler.getCall().isConference() && handler.getCall().getRemoteContact() != null && contactId != null &&
						TextUtils.equals(
						handler.getCall().getRemoteContact().replace("_vid", ""), contactId.replace("_vid", ""))) {
					com.pelberen.sdk.common.logging.Logger.logTrace(LOG, String.format("getExistingCallHandlerByMediaType() - found conference call %s %s ", handler.getCall().getCallId(), handler.getContactId()));

					result = handler;
				}
			} else {
				com.pelberen.sdk.common.logging.Logger.logTrace(LOG, String.format("getExistingCallHandlerByMediaType() - skipping %s %s mediaType is different", handler.getCall().getCallId(), handler.getContactId()));

			}
		}
		if (result == null) {
			com.pelberen.sdk.common.logging.Logger.logTrace(LOG, "getExistingCallHandlerByMediaType() - no CallHandler was found");

		}
		return result;
	}

	// =============================================================
	// CONTACT HANDLING
	// =============================================================

	private void forceCloseContact(String contactId,
								   CloseReason reason) {
		// Closes both legs of contactId with reason and then posts a None transmission, so the UI
		// drops its talking state.
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "forceCloseContact, contactId: " + contactId + " reason: " + reason.name());
		CallHandler video = findCallHandler(contactId, MediaType.Video);
		if (video != null) {
			video.closePttOrMedia(reason);
		}
		CallHandler audio = findCallHandler(contactId, MediaType.Audio);
		if (audio != null) {
			audio.closePttOrMedia(reason);
		}
		// The mute flag reported comes from the audio handler only, and is false without one.
		boolean isCurrentSessionMute = audio != null ? audio.isMediaDisabled() : false;
		notifyTransmissionChanged(contactId, null, null, true, TransmissionType.None, false, isCurrentSessionMute);
	}

	/**
	 * Cleans up state for removed contacts. Entries that are not Contact objects are skipped.
	 */
	private void onContactsRemoved(List contacts) {
		for (Object o : contacts) {
			if (!(o instanceof Contact))
				continue;

			Contact contact = (Contact) o;
			if (TextUtils.equals(contact.getId(), this.selectedContactId)) {
				this.selectedContactId = null;
			}

			// Focus is cleared before the reply check below. So when one contact is both focus and
			// reply, reply falls to the default contact and not to the removed focus.
			if (TextUtils.equals(contact.getId(), this.focusContactId)) {
				this.focusContactId = null;
				notifyReplyContactChanged();
			}

			// Reply falls back to the focus, then the default reply contact, then none.
			if (TextUtils.equals(contact.getId(), this.replyContactId)) {
				// Reset reply to focus or default
				if (!TextUtils.isEmpty(this.focusContactId)) {
					setReplyContact(this.focusContactId);
				} else if (!TextUtils.isEmpty(configManager.getSettingsModel().getDefaultReplyContactId())) {
					this.setReplyContact(configManager.getSettingsModel().getDefaultReplyContactId());
				} else {
					this.setReplyContact(null);
				}
			}

			if (TextUtils.equals(contact.getId(), this.activeSpeakerId)) {
				setActiveSpeaker(null);
				this.activePriority = 0;
			}

			// Every remaining call of the removed contact, emergency or not, is ended.
			this.endAllCallsForContact(contact.getId());
		}
	}

	// =============================================================
	// TIMERS, NOTIFICATIONS AND SCHEDULES
	// =============================================================

	private final Handler delayHandler = new Handler();
	/**
	 * Both Handlers use the no-argument constructor, so they bind to the looper of the thread that
	 * creates the service. pttTimeoutHandler is kept separate because cancelGroupPttTimers clears
	 * all of its messages, which must not cancel the delayed work on delayHandler.
	 */
	private final Handler pttTimeoutHandler = new Handler();

	// Returns the reply contact to the focus or default contact
	private final Runnable returnToDefaultRunnable = () -> {
		// Focus wins over the default reply contact. With neither set, reply stays unchanged.
		if (!TextUtils.isEmpty(this.getFocusContactId())) {
			this.setReplyContact(this.getFocusContactId());
		} else if (!TextUtils.isEmpty(configManager.getSettingsModel().getDefaultReplyContactId())) {
			this.setReplyContact(configManager.getSettingsModel().getDefaultReplyContactId());
		}

		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "ReplyModeReturnToDefaultGroup timer, replyContactId = " + replyContactId);
	};

	public void cancelReturnToDefaultTimer() {
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "stopSetRplyContactToDefaultGroupTimer");
		delayHandler.removeCallbacks(this.returnToDefaultRunnable);
	}
	
	//Starts the timer that returns the reply contact to default
	private void startReturnToDefaultTimer() {
		// Starts the return-to-default countdown. Outside RETURN_AFTER_7_SECONDS mode and radio
		// mode this does nothing.
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "startSetRplyContactToDefaultGroupTimer");
		if (configManager.getSettingsModel().getReplyMode() != ReplyMode.RETURN_AFTER_7_SECONDS && !configManager.getSettingsModel().isRadioMode())
			return;

		// With no default and no focus there is nowhere to return to, so no timer is scheduled.
		if (!TextUtils.isEmpty(configManager.getSettingsModel().getDefaultReplyContactId()) || !TextUtils.isEmpty(getFocusContactId())) {
			cancelReturnToDefaultTimer();
			// A restart cancels any earlier pending return, so only the latest countdown runs,
			// using the configured timeout.
			delayHandler.postDelayed(this.returnToDefaultRunnable, configManager.getSettingsModel().getReplyModeReturnToDefaultGroupTimeout());
		}
	}

	/**
	 * Held in a field so notifyCommunicationState can remove a pending off-notification by
	 * identity.
	 */
	private final Runnable notifyCommunicationOffRunnable = () -> notifyCommunicationOff();

	/**
	 * Posts the Contact looked up for the reply id with _vid removed, so the video leg shows as
	 * its base group.
	 */
	private void notifyReplyContactChanged() {
		String replyContactId = this.replyContactId != null ? this.replyContactId.replace("_vid", "") : null;
		EventBusRegistry.getBus(EventBusType.SIP).post(new ReplyContactChangedEvent(contactsService.getContact(replyContactId)));
	}

	/**
	 * Only a Group that is the current reply target produces the ended event.
	 */
	private void notifyReplyGroupEnded(String contactId) {
		if (contactsService.getContact(contactId) instanceof Group && contactId.equals(replyContactId)) {
			EventBusRegistry.getBus(EventBusType.SIP).post(new ReplyGroupEndedEvent());
		}
	}

	//Retries the emergency call
	private final Runnable emergencyInitRunnable = () -> retryEmergencyCall();

	/**
	 * Static because it only uses the static logger and the bus.
	 */
	private static void notifyCommunicationOff() {
		com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Notifying in communication false");
		EventBusRegistry.getBus(EventBusType.SIP).post(new CommunicationStateEvent(false, false));
	}

	// =============================================================
	// RTCP
	// =============================================================

	class RtcpTimeoutTask extends TimerTask {
		/**
		 * Runs every 2000 ms on the Timer thread, holding the service monitor that the
		 * synchronized methods also use. For each Connected call with a start time it takes the
		 * time elapsed since then.
		 */
		@Override
		public void run() {
			synchronized (PttVoipService.this) {
			for (CallHandler handler : (Collection<CallHandler>)callHandlers.values()) {

				// Calls not yet Connected are skipped, so setup time is never counted.
				if (handler.getCall().getCallState() != CallState.Connected)
					continue;

				Date callStartTime = handler.getCallStartTime();
				if (callStartTime == null)
					continue;

				long diffInMs = new Date().getTime() - callStartTime.getTime();

				com.pelberen.sdk.common.logging.Logger.logInfo(LOG, String.format("CallsRtcpTimer - diffInMs %s", diffInMs));

				// For example, with a 15000 ms timeout, 8000 ms elapsed reports a poor connection
				// and 16000 ms ends the call. The 6000 ms poor-connection level is fixed, and each
				// run checks the timeout first.
				if (diffInMs > configManager.getSettingsModel().getRtcpTimeOut()) {
					com.pelberen.sdk.common.logging.Logger.logInfo(LOG, String.format("CallsRtcpTimer - timeout for call %s with contact %s", handler.getCall().getCallId(), handler.getContactId()));
					endCall(handler.getContactId(), handler.getMediaType(), handler.isEmergency());
				} else if (diffInMs > 6000) {
					handler.onPoorConnection();
				}
			}
			}
		}
	}

	/**
	 * One timer at most, and only when RTCP timeout is enabled; the first check runs 2000 ms after
	 * start.
	 */
	private void startRtcpTimer() {
		if (rtcpTimer == null && configManager.getSettingsModel().isEnabledRtcpTimeOut()) {
			rtcpTimer = new Timer();
			rtcpTimer.schedule(new RtcpTimeoutTask(), 2000, 2000);
		}
	}

	/**
	 * Safe to call repeatedly; a second call finds the timer null and returns.
	 */
	private void stopRtcpTimer() {
		if (rtcpTimer == null)
			return;

		rtcpTimer.cancel();
		rtcpTimer = null;
	}

	// =============================================================
	// EMERGENCY HANDLING
	// =============================================================

	private void resetEmergency() {
		// The mode clears before the handlers are touched, so emergency checks elsewhere already
		// see normal mode.
		emergencyMode = false;
		emergencyStartTime = null;

		// Without an emergency contact there are no emergency handlers to look up.
		if (TextUtils.isEmpty(emergencyContactId)) return;

		// Calls setEmergency on the emergency contact's emergency-flagged audio and video
		// handlers, whichever exist.
		CallHandler audioCallHandler = findExistingCallHandler(emergencyContactId, MediaType.Audio, true);
		CallHandler videoCallHandler = findExistingCallHandler(emergencyContactId, MediaType.Video, true);

		if (audioCallHandler != null) {
			audioCallHandler.setEmergency();
		}

		if (videoCallHandler != null) {
			videoCallHandler.setEmergency();
		}

		// Set return to default
		if (!TextUtils.isEmpty(configManager.getSettingsModel().getDefaultReplyContactId()) && !configManager.getSettingsModel().get7SecondsWindow()) {
			// Reply moves to the default contact when one is set and the 7-second window setting
			// is off.
			setReplyContact(configManager.getSettingsModel().getDefaultReplyContactId());
		}
	}

	// =============================================================
	// SCREEN
	// =============================================================

	private boolean isScreenInactive() {
		// Inactive when the device is not interactive or when the last screen event said off.
		return !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive() ||  screenInactive;
	}

	// =============================================================
	// HELPER FUNCTIONS
	// =============================================================

	private int getRecordingFlags() {
		// Builds the recording bitmask. Record comes from the account's PTT recording setting, or
		// else from an emergency or safe-worker presence, and Playback from the account. For
		// example, recording off, an emergency presence and playback on gives None | Record |
		// Playback.
		int mask = RecordingType.None.get();
		if (profileService.getAccount() != null && profileService.getAccount().getAccountSettings().isRecordPtt()) {
			mask |= RecordingType.Record.get();
		} else if (profileService.getLastPresence().isEmergencyOrSafeWorker()) {
			mask |= RecordingType.Record.get();
		}

		if (profileService.getAccount() != null && profileService.getAccount().getAccountSettings().isPlayback()) {
			mask |= RecordingType.Playback.get();
		}
		return mask;
	}

	//Check if a focus contact is set and it is another contact
	private boolean isOtherFocusContact(String contactId) {
		// With no focus set no contact counts as outside it.
		if (TextUtils.isEmpty(focusContactId))
			return false;
		return !TextUtils.equals(focusContactId, contactId);
	}
	
	private void scheduleEmergencyRetry() {

		// Every emergency retry waits 3000 ms.
		scheduleEmergencyInit(3000);
	}

	//Schedules the emergency call initiation after the given delay
	private synchronized void scheduleEmergencyInit(int timeout) {
		// At most one emergency start is pending. A delay of 0, used after SIP registers, runs it
		// on the next turn of delayHandler's looper.
		delayHandler.removeCallbacks(emergencyInitRunnable);
		delayHandler.postDelayed(emergencyInitRunnable, timeout);
	}

	//Setting voice muted
	public void setVoiceMuted(boolean voiceMuted, boolean isSilentMode) {
		// silentMode is updated even when the mute state itself is unchanged.
		this.silentMode = isSilentMode;
		if (voiceMuted == this.voiceMuted)
			return;
		// Muting drops every non-emergency call at once. Unmuting changes nothing on existing
		// calls here.
		this.voiceMuted = voiceMuted;
		if (voiceMuted) {
			this.hangupAllSessions();
		}
	}

	// Applies the voice mute state to a connected call
	private void applyVoiceMuteToCall(String callId) {
		// Mutes the connected call while voice is muted. Otherwise it unmutes it unless the
		// contact, read from remoteContact for conferences and remoteID otherwise, is muted. Any
		// exception is logged and swallowed.
		try {
			CallHandler callHandler = (CallHandler) callHandlers.get(callId);
			if (callHandler == null || callHandler.getCall() == null) {
				return;
			}
			if (voiceMuted) {
				callHandler.muteCall(true);
			} else if (!isContactMuted((callHandler.getCall().isConference() ? callHandler.getCall().getRemoteContact() : callHandler.getCall().getRemoteID()).replace("_vid", ""))) {
				callHandler.muteCall(false);
			}
		} catch (Exception e) {
			com.pelberen.sdk.common.logging.Logger.logError(LOG, "toggleAllCallsMuteCellularCall error: " + e.getMessage());
		}
	}

	public void setContactTransmissionMuted(String contactId, boolean muted) {
		CallHandler audioCallHandler = findCallHandler(contactId, MediaType.Audio);
		// Handlers are rejected as busy only when muting. Unmuting only updates the transmission
		// flag.
		if (audioCallHandler != null && muted) {
			audioCallHandler.rejectBusyCall();
		}

		CallHandler videoCallHandler = findCallHandler(contactId, MediaType.Video);
		if (videoCallHandler != null && muted) {
			videoCallHandler.rejectBusyCall();
		}

		// The active transmission's flag follows both muting and unmuting.
		if (transmissionManager.getActiveTransmission(contactId) != null) {
			transmissionManager.getActiveTransmission(contactId).setIsCurrentTransmissionMuted(muted);
		}
	}

	/**
	 * Keeps a selected pre-arranged group on the leg matching the media. For example, selection g1
	 * with video switches to g1_vid, and g1_vid with audio switches back to g1.
	 */
	public void updateFocusForVideo(boolean isVideoMode) {

		if (selectedContactId == null)
			return;

		String contactId = selectedContactId.replace("_vid", "");

		Contact contact = contactsService.getContact(contactId);

		//Check if contact is a pre-arranged group
		if (contact instanceof PreArrangedGroup) {
			if (isVideoMode) {
				if (!selectedContactId.contains("_vid")) {
					// The selection is silent only for on-screen PTT. An external press keeps PTT
					// on other calls.
					selectContact(selectedContactId + "_vid", !externalPttPressed, 0);
				}
			} else {
				// switch to the non-video part of this preArranged group
				if (selectedContactId.contains("_vid")) {
					selectContact(selectedContactId.replace("_vid", ""), !externalPttPressed, 0);
				}
			}
		}
	}

	// ================================================
	// API
	// ================================================
	
	public void stopAllTransmissions() {
		// Ends local PTT on every call, clears press and lock flags, and plays the close sound
		// only when some call was Active or Pending and there is no error state.
		lastStopTime = System.currentTimeMillis();
        boolean isTrasnmissionInProgress = false;
		externalPttPressed = false;
		pttPressed = false;
		setLockedContact(null);

		// Iterates a snapshot copy, so handlers added or removed during the release loop do not
		// change it.
		ArrayList target = new ArrayList<>(callHandlers.values());
		if (target.size() == 0) return;

		for (CallHandler handler : (ArrayList<CallHandler>) target) {
			PttState callPttState = handler.getCall() == null ? null : handler.getCall().getPttState();
            isTrasnmissionInProgress |= callPttState == PttState.Active || callPttState == PttState.Pending;
			handler.releasePtt();
		}

		if (!pttErrorState && isTrasnmissionInProgress) {
			notifier.playCloseSound();
		}
	}

	/**
	 * Returns selection, reply, speaker, focus and emergency state to defaults. It drops every
	 * delayed task on delayHandler and stops the SIP client. Handlers stay in the map; each only
	 * gets a None transmission posted.
	 */
	public void reset() {

		// General selecting state
		this.timedSelection = false;
		this.selectedContactId = null;

		// Replying
		this.replyContactId = null;
		this.setActiveSpeaker(null);
		this.activePriority = 0;

		// Focus / Emergency state
		this.focusContactId = null;
		this.replyEnabled = true;
		this.emergencyMode = false;

		// General Handlers
		this.delayHandler.removeCallbacksAndMessages(null);

		sipClient.stop();

		// Will notify listeners that all transmissions are stopped
		this.notifyAllCallsTransmissionNone();
	}

	/**
	 * Uses each handler's remoteId for both the contact and speaker of the None update.
	 */
	private void notifyAllCallsTransmissionNone() {
		for (CallHandler handler : (Collection<CallHandler>) callHandlers.values()) {
			String remoteId = handler.remoteId;
			notifyTransmissionChanged(remoteId, remoteId, "", true, TransmissionType.None, false, false);
		}
	}
	
	// ================================================
	// CALLBACK - Event Subscriptions
	// ================================================

	@Subscribe(priority = 1)
	public void onEvent(IncomingCallEvent event) {
		// Priority 1 runs this after higher-priority subscribers. The event is forwarded first, so
		// clients learn of the call before the accept or reject rules below.
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "incomingCall");


		// Forward the event to notify the clients that there is an incoming call
		EventBusRegistry.getBus(EventBusType.SIP).postDirect(event);

		// The rules and the map updates run under the service monitor, shared with
		// onActiveSpeakerOn and the RTCP task.
		synchronized (this) {
			// Finds another call to the same remote (same remoteID, or same conference contact and
			// effective media), used to resolve duplicates and upgrades.
			CallHandler similarEmergencyTransmissionConference = findConferenceCallHandler(event.getCall());
			if (similarEmergencyTransmissionConference != null) {
				Call existingCall = similarEmergencyTransmissionConference.getCall();
				// A match the SIP client no longer knows is finished and forgotten, so the new
				// call is treated as a fresh one.
				if (existingCall != null && !sipClient.isCallActive(existingCall.getCallId())) {
					// The existing call is no longer active in the sip client, clean it up
					similarEmergencyTransmissionConference.finishCallNormally();
					callHandlers.remove(similarEmergencyTransmissionConference.getCall().getCallId());
					similarEmergencyTransmissionConference = null;
				}
			}

			// A remote ID of mod_sofia marks the call as a conference. Its contact comes from
			// remoteContact and it gets a pre-arranged handler.
			final boolean isDispatcherCall = TextUtils.equals(event.getCall().getRemoteID(), "mod_sofia");
			if (isDispatcherCall) {
				event.getCall().setConference(true);
			}
			String remoteContact;
			if (isDispatcherCall) {
				remoteContact = event.getCall().getRemoteContact();
			} else {
				remoteContact = event.getCall().getRemoteID();
			}

			String contactId = remoteContact != null ? remoteContact.replace("_vid", "") : "";
			ContactType assignedCallHandlerTo = ContactType.none;
			Contact contact = contactsService.getContact(contactId);
			boolean isConferenceMeetCall;
			if (contact != null) {
				assignedCallHandlerTo = isDispatcherCall ? ContactType.preArranged : contact.getType();
				isConferenceMeetCall = CommunicationType.Companion.isFlagEnabled(contact.getCommunicationType(), CommunicationType.conference);
			} else {
				isConferenceMeetCall = false;
			}

			// The handler wraps the incoming call. Requested floor and press-and-hold are both
			// false for incoming calls.
			CallHandler callHandler = createCallHandler(assignedCallHandlerTo, false, false, event.getCall(), isConferenceMeetCall);

			if (contact != null) {

				if (voiceMuted) {
					// Rejection rules run in this order and the first hit returns: voice muted,
					// timed selection, emergency, strict focus, effective focus priority, muted
					// contact, single-call arbitration. Calls carrying X-Ptt-Request get a busy
					// transmission in most of them.
					callHandler.rejectCall(silentMode ? CallStateReason.Silent.get() : 600);
					if (event.getCall().getHeaderExtensions().containsKey("X-Ptt-Request")) {
						notifyTransmissionChanged(contactId, contactId, contact.getDisplayName(), true, TransmissionType.BusyAudio, false, true);
					}
					return;
				}
				// During a timed selection only the selected contact gets through, and the others
				// are declined without a busy indication.
				if (timedSelection && !TextUtils.equals(selectedContactId, contactId)) {
					callHandler.declineCall();
					return;
				}
				if (emergencyMode && emergencyContactId != null && !TextUtils.equals(emergencyContactId, contactId)) {
					callHandler.declineCall();
					if (event.getCall().getHeaderExtensions().containsKey("X-Ptt-Request")) {
						notifyTransmissionChanged(contactId, contactId, contact.getDisplayName(), true, TransmissionType.BusyAudio, false, true);
					}
					return;
				}
				if (!TextUtils.isEmpty(focusContactId) && !TextUtils.equals(getFocusContactId(), contactId) && TextUtils.isEmpty(getEffectiveFocusContactId()) && !event.getCall().isEmergency()) {
					callHandler.declineCall();
					if (event.getCall().getHeaderExtensions().containsKey("X-Ptt-Request")) {
						TransmissionType transmissionType = event.getCall() != null && event.getCall().getMediaType() == MediaType.Video ? TransmissionType.BusyVideo : TransmissionType.BusyAudio;
						notifyTransmissionChanged(contactId, contactId, contact.getDisplayName(), true, transmissionType, false, true);
					}
					return;
				}
				// A group call is declined when the effective focus contact's priority is at least
				// the incoming handler's. For example, focus priority 5 declines a group at 5 but
				// lets one at 6 continue.
				if (!TextUtils.isEmpty(getEffectiveFocusContactId()) && !TextUtils.equals(getEffectiveFocusContactId(), contactId) && contactsService.getContact(getEffectiveFocusContactId()).getPriority() >= callHandler.getPriority() && contact instanceof Group) {
					callHandler.declineCall();
					return;
				}
				// A muted contact is declined unless it duplicates an emergency call.
				if (contact.isMutePtt() && (similarEmergencyTransmissionConference == null || !similarEmergencyTransmissionConference.isEmergency())) {
					callHandler.declineCall();

					EventBusRegistry.getBus(EventBusType.GENERAL).postAsync(new LogEvent("incoming call from muted contact " + contactId));
					if (event.getCall().getHeaderExtensions().containsKey("X-Ptt-Request")) {
						TransmissionType transmissionType = event.getCall() != null && event.getCall().getMediaType() == MediaType.Video ? TransmissionType.BusyVideo : TransmissionType.BusyAudio;
						notifyTransmissionChanged(contactId, contactId, contact.getDisplayName(), true, transmissionType, false, true);
					}
					return;
				}

				//================================
				// CALL ACCEPTANCE / REJECTION RULES
				//================================
				if (configManager.getSettingsModel().getCallsMode() == CallsMode.SINGLE_CALL && callstateChangeEventRequestsHandledOrErrorInMachineCallsSystem(callHandler))
					return;

				//Case 1:
				//  Call handler doesn't exist - accept new call
				if (similarEmergencyTransmissionConference == null) {
					// Case 1 stores the handler under the new call id before accepting, and marks
					// communication only when it is the only handler.
					com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "IncomingCallEvent: Regular Call, event.RemoteID = " + event.getCall().getRemoteID());
					com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "IncomingCallEvent: Regular Call, event.MediaType = " + event.getCall().getMediaType());

					callHandlers.put(event.getCall().getCallId(), callHandler);
					acceptSession(callHandler, event, isConferenceMeetCall);

					if (callHandlers.size() == 1)  {
						notifyCommunication(true);
					}
					return;
				}

				// Cases 2 to 4 apply only while the existing call is still live.
				if (similarEmergencyTransmissionConference.getCall().getCallState() != CallState.Dropping
						&& similarEmergencyTransmissionConference.getCall().getCallState() != CallState.Disconnected) {
					//Case 2:
					//  Existing call is in "inviting" state - resolve the conflict
					if (similarEmergencyTransmissionConference.getCall().getCallState() == CallState.Inviting) {
						// Both sides called each other at once; handleDuplicateCall decides which
						// call survives.
						handleDuplicateCall(similarEmergencyTransmissionConference, assignedCallHandlerTo, event, isConferenceMeetCall);
						return;
					}
					//Case 3:
					//  Existing call is in audio mode, and new call is video
					if (similarEmergencyTransmissionConference.getCall().getMediaType() == MediaType.Audio && event.getCall().getMediaType() == MediaType.Video) {
						//Add new video call handler
						callHandlers.put(event.getCall().getCallId(), callHandler);
						// The new video leg is stored and accepted before the audio call is looked
						// at.
						callHandler.acceptCall(getRecordingFlags(), isConferenceMeetCall);

						// The audio call is hung up for a dispatcher or emergency video, or when
						// it was not transmitting. A transmitting audio call is otherwise kept.
						boolean wasTransmitting = similarEmergencyTransmissionConference.getCall().getPttState() == PttState.Active
								|| similarEmergencyTransmissionConference.getCall().getPttState() == PttState.Pending;

						// A local PTT cut off by that hangup is reported as Error. The audio
						// handler stays in the map here.
						if (isDispatcherCall || callHandler.isEmergency() || similarEmergencyTransmissionConference.getCall() == null || !wasTransmitting) {
							if (wasTransmitting) {
								postPttState(similarEmergencyTransmissionConference.getContactId(), similarEmergencyTransmissionConference.getCall(), PttState.Error,
										similarEmergencyTransmissionConference.getCall().getPttState() == PttState.Active, similarEmergencyTransmissionConference.isEmergency());
							}
							similarEmergencyTransmissionConference.hangUp();
						}
					}
					//Case 4:
					//  Replace existing call with new one
					else {
						// Case 4 carries the old call's duration and display name over to the new
						// call.
						event.getCall().setDuration(similarEmergencyTransmissionConference.getCall().getDuration());
						event.getCall().setRemoteDisplayName(similarEmergencyTransmissionConference.getCall().getRemoteDisplayName());
						// The emergency flag moves from the old handler to the new one.
						if (emergencyMode && TextUtils.equals(similarEmergencyTransmissionConference.getContactId(), emergencyContactId)) {
							callHandler.setEmergency();
							similarEmergencyTransmissionConference.clearEmergency();
						}
						callHandlers.put(callHandler.getCall().getCallId(), callHandler);
						callHandler.acceptCall(getRecordingFlags(), isConferenceMeetCall);

						if (similarEmergencyTransmissionConference.getCall() != null) {
							if (similarEmergencyTransmissionConference.getCall().getPttState() == PttState.Active
									|| similarEmergencyTransmissionConference.getCall().getPttState() == PttState.Pending) {
								postPttState(similarEmergencyTransmissionConference.getContactId(), similarEmergencyTransmissionConference.getCall(), PttState.Error,
										similarEmergencyTransmissionConference.getCall().getPttState() == PttState.Active, similarEmergencyTransmissionConference.isEmergency());
							}
						}
						// The old entry is removed before its hangup, so later lookups only see
						// the replacement.
						callHandlers.remove(similarEmergencyTransmissionConference.getCall().getCallId());
						similarEmergencyTransmissionConference.hangUp();
					}
					return;
				}

				//Case 5:
				//  Existing call is in "ending" state - decline
				callHandler.declineCall();
				// An existing call that is Dropping or Disconnected makes the new call lose.
				return;
			}
			// Calls from unknown contacts are always declined and logged.
			callHandler.declineCall();
			EventBusRegistry.getBus(EventBusType.GENERAL).postAsync(new LogEvent("incoming call from unknown contact " + contactId));
		}
	}
	
	/**
	 * Priority 9 runs this before lower-priority subscribers of the same event.
	 */
	@Subscribe(priority = 9 )
	public void onEvent(CallStateEvent event) {

		// A call connecting while voice is muted is muted at once, even before the handler lookup
		// below.
		if (event.getCall() != null && event.getCall().getCallState() == CallState.Connected && this.voiceMuted) {
			applyVoiceMuteToCall(event.getCall().getCallId());
		}

		if (event.getCall() == null || TextUtils.isEmpty(event.getCall().getCallId()))
			return;

		// Only calls this service tracks are handled. A call removed earlier, for example by
		// removeDisconnectedCall, stops here.
		CallHandler callHandler = (CallHandler) callHandlers.get(event.getCall().getCallId());
		if (callHandler == null)
			return;

		// Emergency handlers flag their active transmission as an emergency session on every state
		// change.
		if (callHandler.isEmergency()) {
			markEmergencySession(callHandler.getContactId());
		}

		// The handler's conference flag is copied onto the event's call, so later subscribers see
		// the same flag.
		event.getCall().setConference(callHandler.getCall().isConference());

		String contactId = callHandler.getContactId().replace("_vid","");

		Call oldCall = callHandler.getCall();
		event.getCall().setConference(oldCall.isConference());

		if (event.getState() == CallState.Connected) {

			// a muted contact is muted right away
			if (isContactMuted(contactId)) {
				// A muted contact is muted as soon as its call connects.
				muteActiveTransmissions(contactId, true);
			}

			// The first connected call starts the RTCP timer; later calls reuse it.
			startRtcpTimer();

			// The stored video view is attached when the connecting video call belongs to
			// videoContactId.
			if (event.getCall().getMediaType() == MediaType.Video && remoteVideoView != null && TextUtils.equals(callHandler.getContactId().replace("_vid",""), videoContactId)) {
				com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "CallStateChangedEvent connected - calling setRemoteVideoSurface");
				setRemoteVideoSurface(oldCall.getCallId(), remoteVideoView);
			}
			return;
		}

		// A network error only hangs up. Cleanup waits for the Disconnected or Dropping event that
		// follows.
		if (event.getState() == CallState.NetworkError) {
			com.pelberen.sdk.common.logging.Logger.logWarn(LOG, String.format("CallStateChangedEvent %s call NetworkError - ending the call", contactId));
			callHandler.hangUp();
			return;
		}

		// final state for a call. Remove all references, and take any default action needed.
		if (event.getState() == CallState.Disconnected || event.getState() == CallState.Dropping) {

			// contains on ConcurrentHashMap checks values, so this asks whether the handler is
			// still tracked.
			if (callHandlers.contains(callHandler)) {
				MediaType otherMediaType = callHandler.getMediaType() == MediaType.Audio ? MediaType.Video : MediaType.Audio;
				CallHandler otherCallHandler = findCallHandler(contactId, otherMediaType);

				// The contact's talking state clears only when its other media leg is not carrying
				// a speaker. The audio mode returns to normal only when the user is not pressing.
				if (otherCallHandler == null || TextUtils.isEmpty(otherCallHandler.getActiveSpeakerId())) {
					notifyTransmissionChanged(contactId,contactId,"", true,
							TransmissionType.None, false,
							false);

					onActiveSpeakerOff(contactId);

					if (!this.pttPressed) notifier.setAudioMode(AudioManager.MODE_NORMAL);
				}

				// Removed by the event's call id.
				callHandlers.remove(event.getCall().getCallId());
			}

			// The last call gone triggers the delayed off-notification, releases all PTT and stops
			// RTCP checks.
			if (callHandlers.isEmpty()) {

				// when there are no callHandlers, notify the UI about not in communication state
				notifyCommunication(false);

				stopAllTransmissions();

				stopRtcpTimer();
			}

			com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "CallStateChangedEvent disconnected");

			// A group that was the reply target reports its call ended.
			notifyReplyGroupEnded(contactId);

			//Retry the emergency call
			if (emergencyMode && TextUtils.equals(emergencyCallId, callHandler.getCall().getCallId())) {
				// Losing the emergency call during emergency mode retries it after 3000 ms.
				scheduleEmergencyRetry();
				com.pelberen.sdk.common.logging.Logger.logInfo(LOG, String.format("emergency call to %s will be initialize in 3000 milliseconds", emergencyContactId));
			}
		}
	}

	@Subscribe(priority = 9)
	public void onEvent(MediaStateEvent event) {
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "CallMediaStateChangedEvent: MediaType = " + event.getCall().getMediaType().name());

		CallHandler callHandler = (CallHandler) callHandlers.get(event.getCall().getCallId());
		if (callHandler == null)
			return;

		// Keeps the event's conference flag in line with the tracked call for later subscribers.
		event.getCall().setConference(callHandler.getCall().isConference());
		// The video view attaches once video media starts, for the contact it was meant for.
		if (event.getState() == MediaState.Video && remoteVideoView != null && TextUtils.equals(event.getCall().getRemoteID().replace("_vid", ""), videoContactId)) {
			setRemoteVideoSurface(event.getCall().getCallId(), remoteVideoView);
		}
	}

	@Subscribe
	public void onEvent(ExternalPttEvent event) {
		// The hardware button is ignored while a PTT is locked, in silent mode, or when there is
		// no reply target; presses here are never press-and-hold.
		if (lockedContactId == null && !silentMode && replyContactId != null) {
			setExternalPtt(event.pressed, false);
		}
	}

	/**
	 * Priority 10 runs this before the priority-9 subscribers. Each state updates the press, lock
	 * and error flags and the group limit timers.
	 */
	@Subscribe(priority = 10)
	public void onEvent(PttEvent event) {

		// Error plays the error sound except for an emergency event from the emergency contact. It
		// clears the press and lock, stops the group timers and logs a failure with the reason
		// from toEventReason.
		if (event.state == PttState.Error) {
			// no error sound for the emergency contact in emergency
			if (!event.emergency || !TextUtils.equals(event.contactId, emergencyContactId))
				notifier.playErrorSound();
			pttErrorState = true;
			pttPressed = false;
			setLockedContact(null);
			cancelGroupPttTimers(event.contactId);
			this.postEventCollectorData(EventCollectorType.PttFailure, toEventReason(event.reason), event.contactId);
		} else if (event.state == PttState.Busy) {
			// Busy plays the busy tone, clears the press and lock, stops the group timers, and
			// logs a busy event.
			notifier.playBusySound();
			pttErrorState = false;
			pttPressed = false;
			setLockedContact(null);
			cancelGroupPttTimers(event.contactId);
			this.postEventCollectorData(EventCollectorType.PttBusy, EventCollectorReason.DestinationBusy, event.contactId);
		} else if (event.state == PttState.Interrupted) {
			// Interrupted plays its tone and clears the press, lock and group timers without
			// logging.
			notifier.playInterruptedSound();
			pttErrorState = false;
			pttPressed = false;

			setLockedContact(null);
			cancelGroupPttTimers(event.contactId);
		} else if(event.state == PttState.Active) {

			// In single-call mode the local talker takes the floor. A non-group speaker on another
			// contact is closed as Interrupted, a group speaker is muted, and the speaker field is
			// cleared.
			if (configManager.getSettingsModel().getCallsMode() == CallsMode.SINGLE_CALL) {
				if (this.activeSpeakerId != null && !TextUtils.equals(this.activeSpeakerId, event.contactId)) {
					if (!isContactMuted(this.activeSpeakerId)) {
						this.muteActiveTransmissions(event.contactId, false);
					}

					if (!TextUtils.isEmpty(activeSpeakerId)) {
						Contact activeSpeaker = contactsService.getContact(activeSpeakerId.replace("_vid", ""));
						if (activeSpeaker != null) {
							if (!(activeSpeaker instanceof Group)) {
								this.forceCloseContact(activeSpeakerId, CloseReason.Interrupted);
							} else {
								this.muteActiveTransmissions(this.activeSpeakerId, true);
							}
						}
					}

					setActiveSpeaker(null);
					this.activePriority = 0;
				}
			 }
			if (event.state == PttState.Locked) {
				lockedContactId = event.contactId;
			}

			// Active plays the open sound when outgoing indication is on, clears the error state,
			// and starts the group PTT limit.
			if (configManager.getSettingsModel().isEnablePttSoundIndicationOnOut()) {
				notifier.playOpenSound();
			}

			pttErrorState = false;
			this.startGroupPttTimer(event.contactId);
		} else if (event.state != PttState.Locked) {
			// States other than Locked stop the limit timers, while Locked keeps them running.
			cancelGroupPttTimers(event.contactId);
		}

		// After Busy, Error or None, reply returns to default under the same conditions as
		// onPttReleased.
		boolean endGroupCall = event.state == PttState.Busy || event.state == PttState.Error || event.state == PttState.None;
		// if the ptt ended, return the reply contact to default
		if (endGroupCall) {
			if (this.replyContactId != null && this.selectedContactId == null && this.activeSpeakerId == null && configManager.getSettingsModel().getReplyMode() == ReplyMode.RETURN_AFTER_7_SECONDS) {
				startReturnToDefaultTimer();
			}
		}
	}

	/**
	 * As a sticky subscriber it also receives the last settings event right after registration.
	 */
	@Subscribe(sticky = true)
	public void onEvent(SettingsChangedEvent event) {
		// The return timer starts only when the 7-second window setting turns on.
		boolean newReturnMode = !event.getPreviousSettings().get7SecondsWindow() && event.getSettings().get7SecondsWindow();
		if (newReturnMode) {
			startReturnToDefaultTimer();
		}

		// The RTCP timer follows its setting only when the setting changes, and only starts while
		// calls exist.
		if (event.getPreviousSettings().isEnabledRtcpTimeOut() != event.getSettings().isEnabledRtcpTimeOut()) {
			if (event.getSettings().isEnabledRtcpTimeOut() && !callHandlers.isEmpty()) {
				startRtcpTimer();
			} else {
				stopRtcpTimer();
			}
		}

		// A changed default reply contact or a cleared focus resets reply 700 ms later through
		// applyDefaultReplyContact.
		boolean newDefaultDispatcher = !TextUtils.equals(event.getPreviousSettings().getDefaultReplyContactId(), event.getSettings().getDefaultReplyContactId());
		boolean focusCleared = !TextUtils.isEmpty(event.getPreviousSettings().getFocusModeContactId()) && TextUtils.isEmpty(event.getSettings().getFocusModeContactId());

		if (newDefaultDispatcher || focusCleared) {
			// note the delayed call:
			scheduleReplyReset();
		}
	}


	@Subscribe(priority = 9)
	public void onEvent(AirplaneModeChangedEvent event) {
		// Only enabling airplane mode acts. callHandlers is null until startServices runs.
		if (event.enabled == false)
			return;

		if (callHandlers == null) {
			return;
		}

		hangupAllSessions();
	}

	@Subscribe
	public void onEvent(RestartingSipEvent event) {
		com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "RestartingSipEvent received");
		// All non-emergency calls drop before SIP restarts. The off-notification follows 1000 ms
		// later unless a new call cancels it.
		hangupAllSessions();
		notifyCommunication(false);
	}

	@Subscribe
	public void onEvent(TransmissionEvent event) {
		// Transmissions where the current user is the speaker are ignored, so the user's own
		// speech does not become an incoming speaker.
		String activeSpeakerId = SipUri.normalizeUser(event.getActiveSpeakerId(), true, true);
		Contact currentContact = contactsService.getCurrentUser();
		if (currentContact != null && TextUtils.equals(currentContact.getId(), activeSpeakerId))
			return;

		// The contact is the conference contact for conference calls and the remote id otherwise,
		// with _vid removed.
		String contactId = (event.getCall().isConference() ? event.getCall().getRemoteContact() : event.getCall().getRemoteID()).replace("_vid","");

		if (event.isIncoming()) {

			// With voice muted the transmission is muted before any other handling.
			if (this.voiceMuted) this.muteActiveTransmissions(contactId, true);

			if (event.getTransmissionType() != TransmissionType.None) {
				notifier.setCommunicationMode(true, pttPressed);
				// The third and fourth arguments carry the speaker's id and display name.
				onActiveSpeakerOn(contactId, event.getCall(), event.getActiveSpeakerId(),
						event.getActiveSpeakerName(), event.getPriority(), true, event.getTransmissionType(), event.isFirstActivityInSession(), event.isCurrentSessionMute());

				// Sets the audio source to SPEAKER again when the speakerphone is off but SPEAKER
				// is the stored source.
				if (!notifier.isSpeakerphoneOn() && notifier.getAudioSource() == AudioSource.SPEAKER) {
					notifier.setAudioSource(AudioSource.SPEAKER);
				}
			} else {
				// A None transmission ends the speaker and reports the change.
				onActiveSpeakerOff(contactId);

				notifyTransmissionChanged(contactId, event.getActiveSpeakerId(), event.getActiveSpeakerName(), true,
						event.getTransmissionType(),false,
						event.isCurrentSessionMute());

			}

		} else {
			// Outgoing transmissions only update the UI, reported as not focused.
			notifyTransmissionChanged(contactId, event.getActiveSpeakerId(), event.getActiveSpeakerName(), false,
					event.getTransmissionType(), false,
					event.isCurrentSessionMute());

		}
	}

	/**
	 * Sticky, so the last registration state also arrives right after registration.
	 */
	@Subscribe(sticky = true)
	public void onEvent(RegisterEvent event) {

		// Terminated registration ends the current speaker and the emergency contact's emergency
		// calls.
		if (event.state == RegisterState.Terminated) {
			if (!TextUtils.isEmpty(activeSpeakerId)) {
				onActiveSpeakerOff(activeSpeakerId);
			}

			if (emergencyMode && !TextUtils.isEmpty(emergencyContactId)) {
				endCallsForContact(emergencyContactId, true);
			}
		}

		// The reply contact is re-posted on every registration change.
		notifyReplyContactChanged();

		// Initialize emergency if needed
		if (sipClient.getRegisterState() == RegisterState.Registered && emergencyMode)
			scheduleEmergencyInit(0);
	}

	@Subscribe
	public void onEvent(ContactsChangedEvent event) {

		if (TextUtils.isEmpty(this.replyContactId))
			return;

		// Re-posts the reply contact once if it is among the changed contacts; nothing happens
		// when there is no reply contact.
		for (String contactID : event.contactIds) {
			if (!TextUtils.isEmpty(contactID)) {
				boolean contactModified = TextUtils.equals(replyContactId, contactID);
				if (contactModified) {
					notifyReplyContactChanged();
					break;
				}
			}
		}
	}

	@Subscribe
	public void onEvent(ContactsRemovedEvent event) {
		// Nothing to clean up when neither a selection nor a reply target exists.
		if (TextUtils.isEmpty(selectedContactId) && TextUtils.isEmpty(replyContactId)) return;

		onContactsRemoved(event.groups);
		onContactsRemoved(event.contacts);
	}


	@Subscribe
	public void onEvent(ContactGroupsEvent event) {
		// Only the first group list applies the focus from settings, or else schedules the default
		// reply. Every event re-posts the reply contact.
		if (!initialFocusHandled) {
			initialFocusHandled = true;
			if (!TextUtils.isEmpty(configManager.getSettingsModel().getFocusModeContactId())) {
				setFocusContact(configManager.getSettingsModel().getFocusModeContactId());
			} else if (!TextUtils.isEmpty(configManager.getSettingsModel().getDefaultReplyContactId())) {
				this.scheduleReplyReset();
			}
		}
		notifyReplyContactChanged();

	}

	@Subscribe
	public void onEvent(AccountEvent event) {
		// Kept to detect whether the emergency contact changed.
		String oldEmergencyId = emergencyContactId;
		if (event.getAccount() != null && event.getAccount().getEmergencyContact() != null && !TextUtils.isEmpty(event.getAccount().getEmergencyContact().getId())) {
			emergencyContactId = (event.getAccount().getEmergencyContact().getId());
			emergencyContactName = (event.getAccount().getEmergencyContact().getDisplayName());
		} else {
			emergencyContactId = null;
			emergencyContactName = null;
		}

		// Move the emergency call to the new emergency contact
		if (emergencyMode && !TextUtils.equals(oldEmergencyId, emergencyContactId)) {
			// During emergency mode a changed contact ends the old contact's emergency calls and
			// starts a call to the new one.
			if (!TextUtils.isEmpty(oldEmergencyId)) {
				endCallsForContact(oldEmergencyId, true);
			}
			if (!TextUtils.isEmpty(emergencyContactId)) {
				startEmergencyCall();
			}
		}
	}

	@Subscribe
	public void onEvent(ScreenStateEvent event) {
		if (event == null) return;
		screenInactive = !event.isScreenOn();
	}

	public void onPresenceChanged(PresenceChangedEvent event) {
		// Leaving emergency presence ends emergency mode and entering it starts the mode. DND or
		// away then drops all non-emergency calls.
		if (event.previousPresence.isEmergency() && !event.presence.isEmergency() && emergencyMode)
			setEmergencyMode(false);
		else if (event.presence.isEmergency() && !emergencyMode)
			setEmergencyMode(true);

		// If DND or away, hangup all calls
		if (event.presence.isDND() || event.presence.isAway())
			this.hangupAllSessions();
	}

	public boolean handleSyncPresence(SynchPresenceModel syncPresence) {
		// Returns true only when it turned emergency mode off.
		if (syncPresence.isPrevEmergency() && !syncPresence.isEmergency() && emergencyMode) {
			setEmergencyMode(false);
			return true;
		}
		
		if (syncPresence.isEmergency() && !emergencyMode) {
			setEmergencyMode(true);
		}

		return false;
	}

	// delayed by 700ms
	private void scheduleReplyReset() {
		// A new lambda is posted each time, so it cannot be removed alone. reset clears all
		// pending ones with removeCallbacksAndMessages.
		delayHandler.postDelayed(() -> applyDefaultReplyContact(), 700);
	}

	private void applyDefaultReplyContact() {
		// The default applies only with no focus, no press and no speaker. An empty default clears
		// the reply contact.
		if (TextUtils.isEmpty(focusContactId) && !pttPressed && TextUtils.isEmpty(activeSpeakerId)) {
			setReplyContact(configManager.getSettingsModel().getDefaultReplyContactId());
		}
	}

	/**
	 * Resolves two calls placed to each other at once. With different media, our call is kept
	 * unless it is video. With the same media, our call is kept when compareNames of our user name
	 * and their remote ID gives zero or less. Otherwise ours is hung up and theirs answered.
	 */
	private void handleDuplicateCall(CallHandler existing,
												  ContactType assignedCallHandlerTo, IncomingCallEvent event, boolean isConferenceMeetCall) {

		MediaType myMediaType = existing.getCall().getMediaType();
		MediaType theirMediaType = event.getCall().getMediaType();
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "handleDuplicateCall");

		if (myMediaType != theirMediaType) {
			// Different media types - keep waiting unless our call is a video call
			if (myMediaType != MediaType.Video) {
				com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "handleDuplicateCall - we're counting that the remote side will end the call");
				return;
			}
		}
		//Same media type - determine who stays
		else {
			if (ListUtils.compareNames(configManager.getAccountSettings().getUserName(), event.getCall().getRemoteID()) <= 0) {
				com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "handleDuplicateCall - we're counting that the remote side will end the call");
				return;
			}
			com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "handleDuplicateCall - replaceCalls");
		}

		//End myCall
		Call myCall = existing.getCall();
		// The new call inherits our call's duration, display name and conference flag.
		event.getCall().setDuration(myCall.getDuration());
		// The replaced handler stays in the map here, under its own call id.
		endOutgoingCall(existing);
		//Answer their call
		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "handleDuplicateCall - Answer incoming call");
		event.getCall().setRemoteDisplayName(myCall.getRemoteDisplayName());
		event.getCall().setConference(myCall.isConference());

		CallHandler callHandler = createCallHandler(assignedCallHandlerTo, false, false, event.getCall(), isConferenceMeetCall);

		callHandlers.put(callHandler.getCall().getCallId(), callHandler);
		boolean isEmergencyCall = emergencyMode && TextUtils.equals(callHandler.getContactId(), emergencyContactId);

		// Answered with the effective media type, and as emergency when it comes from the
		// emergency contact in emergency mode.
		callHandler.acceptCallWith(getEffectiveMediaType(event.getCall()), getRecordingFlags(), isEmergencyCall, isConferenceMeetCall);
	}

	public void endOutgoingCall(CallHandler callHandler) {

		com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "handleDuplicateCall - End myCall (outgoing call)");
		callHandler.hangUp();
	}

	/**
	 * Shows a transmission as busy by mapping Audio to BusyAudio and Video to BusyVideo. Other
	 * types pass unchanged.
	 */
	private void notifyBusyTransmission(String contactId, String activeSpeakerId, String activeSpeakerName, boolean transmissionFocused, TransmissionType incomingMediaType, boolean isFirstActivityInSession, boolean isCurrentSessionMute) {

		if (!TextUtils.equals(selectedContactId, contactId)) {
			com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "showMutedSpeakerNotification, contactId = " + contactId);
		}

		if (incomingMediaType == TransmissionType.Audio) {
			incomingMediaType = TransmissionType.BusyAudio;
		} else if (incomingMediaType == TransmissionType.Video) {
			incomingMediaType = TransmissionType.BusyVideo;
		}

		notifyTransmissionChanged(contactId, activeSpeakerId, activeSpeakerName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
	}

	/**
	 * Maps Audio to InterruptedAudio and Video to InterruptedVideo. Other types pass unchanged.
	 */
	private void notifyInterruptedTransmission(String contactId, String activeSpeakerId, String activeSpeakerName, boolean transmissionFocused, TransmissionType incomingMediaType, boolean isFirstActivityInSession, boolean isCurrentSessionMute) {

		if (!TextUtils.equals(selectedContactId, contactId)) {
			com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "showMutedSpeakerNotification, contactId = " + contactId);
		}

		if (incomingMediaType == TransmissionType.Audio) {
			incomingMediaType = TransmissionType.InterruptedAudio;
		} else if (incomingMediaType == TransmissionType.Video) {
			incomingMediaType = TransmissionType.InterruptedVideo;
		}

		notifyTransmissionChanged(contactId, activeSpeakerId, activeSpeakerName, transmissionFocused, incomingMediaType, isFirstActivityInSession, isCurrentSessionMute);
	}

	private void startVibrationTimer() {
		// At most one vibration timer runs at a time.
		if (incomingPttTimer == null) {

			// Built on the calling thread's looper, so each vibration runs there rather than on
			// the Timer thread.
			final Handler handler = new Handler();

			incomingPttTimer = new Timer();
			TimerTask doAsynchronousTask = new TimerTask() {


				private void vibrateAndCheckScreen() {

					notifier.vibrateLong();
					//Stop vibration if screen on
					if (!isScreenInactive()) {
						// The field is read into a local first, so a concurrent clear cannot leave
						// it null between the check and the cancel.
						Timer timer = incomingPttTimer;
						if (timer != null) {
							timer.cancel();
							incomingPttTimer = null;
						}
					}
				}


				@Override
				public void run() {
					handler.post(() -> vibrateAndCheckScreen());
				}
			};
			// First vibration at once, then every 2000 ms until the screen turns on or
			// notifyTransmissionChanged cancels it.
			incomingPttTimer.schedule(doAsynchronousTask, 0, 2000);
		}
	}

	/**
	 * Exact id match with no _vid stripping; the last match wins.
	 */
	private CallHandler findCallHandlerByContact(String contactId) {
		CallHandler handler = null;
		for (CallHandler h : (Collection<CallHandler>)callHandlers.values()) {
			if (!h.getCall().isConference() && TextUtils.equals(h.getCall().getRemoteID(), contactId)) {
				handler = h;
			}

			if (h.getCall().isConference() && TextUtils.equals(h.getCall().getRemoteContact(), contactId)) {
				handler = h;
			}
		}
		return handler;
	}

	private CallHandler findConferenceCallHandler(Call newCall) {
		CallHandler handler = null;
		for (CallHandler h : (Collection<CallHandler>)callHandlers.values()) {
			// The new call itself is skipped, so only another call can count as a duplicate.
			if (h.getCall().getCallId().equals(newCall.getCallId()))
				continue;

			if (!h.getCall().isConference() && TextUtils.equals(h.getCall().getRemoteID(), newCall.getRemoteID())) {

				handler = h;
			}

			// Conference calls must also share the effective media type, so a pre-arranged audio
			// leg and video leg do not replace each other.
			if (h.getCall().isConference()) {
				MediaType mediaType = getEffectiveMediaType(newCall);

				if (TextUtils.equals(h.getCall().getRemoteContact(), newCall.getRemoteContact())
						&& h.getCall().getMediaType() == mediaType) {
					handler = h;
				}
			}
		}
		return handler;
	}

	/**
	 * Returns every handler of the contact. For conference calls _vid is ignored, so g1 returns
	 * both the g1 and g1_vid legs.
	 */
	private List findCallHandlersForContact(String contact_id){
		List list = new ArrayList<>();
		for (CallHandler h : (Collection<CallHandler>)callHandlers.values()) {
			if (!h.getCall().isConference() && TextUtils.equals(h.getCall().getRemoteID(), contact_id)) {
				list.add(h);
			}
			else if (h.getCall()!= null && h.getCall().isConference() && h.getCall().getRemoteContact() != null && contact_id != null &&
					TextUtils.equals(h.getCall().getRemoteContact().replace("_vid",
							""), contact_id.replace("_vid", ""))) {
				list.add(h);
			}
		}
		return list;
	}

	/**
	 * Cancelled and cleared in cancelGroupPttTimers when its group matches.
	 */
	private CountDownTimer groupPttTimer;

	// ================================================
	// SIP INTERFACE / NOTIFICATOR
	// ================================================

	// Decides whether an incoming PTT is accepted
	CallHandler.PttAcceptor callListener = new  CallHandler.PttAcceptor() {
		// Passed to every handler by createCallHandler and decides whether an incoming PTT is
		// taken. Outside single-call mode the answer is always true. Otherwise checks run in order
		// and the first one that applies returns.
		@Override
		public boolean shouldAcceptPtt(CallHandler callHandler,
									   PttMessage mediaType,  int priority,
									   boolean focused, boolean isActiveSpeaker) {

			//Always true when not in single call mode
			if (configManager.getSettingsModel().getCallsMode() != CallsMode.SINGLE_CALL)
				return true;

			String contactId = callHandler.getContactId().replace("_vid", "");

			if (voiceMuted) {
				return false;
			}

			// With reply disabled, contacts outside the focus are refused unless the handler is an
			// emergency one.
			if (!replyEnabled && isOtherFocusContact(contactId) && !callHandler.isEmergency()) {
				return false;
			}

			// Only User contacts are allowed outside the focus contact
			if (!TextUtils.isEmpty(getEffectiveFocusContactId()) && isOtherFocusContact(contactId) &&
					!(contactsService.getContact(contactId) instanceof User)) {
				return false;
			}

			// While the emergency user call is connected, other non-emergency contacts are
			// refused.
			if (!callHandler.isEmergency() && emergencyMode && !TextUtils.equals(contactId, emergencyContactId) &&
					isEmergencyConnected()) {
				return false;
			}

			if (pttPressed && !TextUtils.equals(replyContactId, contactId)) {
				// there is an active speaker, and it is not the current contactId
				String curActiveSpeakerId = activeSpeakerId;
				if (curActiveSpeakerId != null && !TextUtils.equals(curActiveSpeakerId, contactId)) {
					// Pressing toward another contact while a third one speaks requires beating
					// both the account priority and the active priority. For example, with account
					// 3 and active 4, priority 4 is refused and 5 accepted. This path returns
					// without updating the speaker.
					return priority > configManager.getAccountSettings().getPriority() && priority > activePriority;

				}
			}

			if (pttPressed && !TextUtils.equals(replyContactId, contactId)) {
				// Pressing with no other speaker requires beating only the account priority.
				return priority > configManager.getAccountSettings().getPriority();
			}

			String curActiveSpeakerId = activeSpeakerId;
			if (curActiveSpeakerId != null && !TextUtils.equals(curActiveSpeakerId, contactId)) {
				// Not pressing but someone else speaking: the incoming priority must be strictly
				// higher than activePriority.
				return priority > activePriority;

			}

			// mute_ptt is looked up with the plain contact id, so both legs share it.
			Contact contact = contactsService.getContact(contactId);
			if (contact != null && contact.isMutePtt()) {
				return false;
			}
			
			// A known unmuted contact becomes the speaker through onActiveSpeakerOn before the PTT
			// is accepted. An unknown contact is accepted without it.
			if (contact != null && !contact.isMutePtt()) {
				// PTV_Request means video; any other message is treated as audio.
				TransmissionType transmissionType = mediaType == PttMessage.PTV_Request ? TransmissionType.Video : TransmissionType.Audio;
				String activeSpeakerId = !TextUtils.isEmpty(callHandler.getActiveSpeakerId()) ? callHandler.getActiveSpeakerId() : contactId;
				String displayName = !TextUtils.isEmpty(callHandler.getActiveSpeakerName()) ? callHandler.getActiveSpeakerName() : "";
				// focused and isActiveSpeaker fill the isFirstActivityInSession and
				// isCurrentSessionMute positions of onActiveSpeakerOn.
				onActiveSpeakerOn(contactId, callHandler.getCall(), activeSpeakerId, displayName, priority, true, transmissionType, focused, isActiveSpeaker);
			}
			return true;
		}
	};

}
