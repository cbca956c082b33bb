/*
 * Runs the SDK session. It starts and stops the SIP, XMPP, location, chat, sensor and other
 * services, subscribes itself to the shared event buses and to Android broadcast receivers, and
 * passes most bus events to one Listener once it has checked that the Listener is non-null.
 * initialize must run first, because it creates the main-thread Handler and sets the context that
 * later calls rely on. logout clears the context so initialize can run again, while stop tears
 * down buses and receivers but leaves the context set. Audio routing for headsets, Bluetooth and
 * cellular calls goes through refreshAudioSource and setAudioSource, and connectivity is derived
 * from network, SIP and XMPP state, then reported after a debounce.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelberen.sdk.R;
import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.common.logging.SendLogsHelper;
import com.pelberen.sdk.http.RetrofitManager;
import com.pelberen.sdk.models.AudioSource;
import com.pelberen.sdk.models.Connectivity;
import com.pelberen.sdk.models.EnvironmentType;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.LoginState;
import com.pelberen.sdk.models.OrganizationProfile;
import com.pelberen.sdk.models.SafeWorkerStatus;
import com.pelberen.sdk.models.SafeWorkerStatusesResponse;
import com.pelberen.sdk.models.SettingsModel;
import com.pelberen.sdk.models.TransmissionType;
import com.pelberen.sdk.models.eventCollecting.EventCollectorData;
import com.pelberen.sdk.models.eventCollecting.EventCollectorReason;
import com.pelberen.sdk.models.eventCollecting.EventCollectorType;
import com.pelberen.sdk.models.presence.Presence;
import com.pelberen.sdk.models.presence.PresenceStatus;
import com.pelberen.sdk.models.presence.PresenceType;
import com.pelberen.sdk.models.presence.UserSynchPresenceUpdate;
import com.pelberen.sdk.models.sip.PttType;
import com.pelberen.sdk.models.sip.RegisterState;
import com.pelberen.sdk.models.sip.TransportType;
import com.pelberen.sdk.models.userProfile.Account;
import com.pelberen.sdk.models.userProfile.OrganizationsTaskSettings;
import com.pelberen.sdk.receivers.ExternalButtonsReceiver;
import com.pelberen.sdk.receivers.events.ExternalChannelChangedEvent;
import com.pelberen.sdk.receivers.events.ExternalPttFailEvent;
import com.pelberen.sdk.receivers.events.ExternalSoundControlEvent;
import com.pelberen.sdk.services.chatService.ChatManager2;
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper;
import com.pelberen.sdk.services.contactsService.ContactServiceBase;
import com.pelberen.sdk.services.eventCollecting.EventCollectingService;
import com.pelberen.sdk.services.sensorService.SensorService;
import com.pelberen.sdk.services.teamService.TeamService;
import com.pelberen.sdk.services.timeFrameService.TimeFrameService;
import com.pelberen.sdk.services.xmpp.XmppMutedEvent;
import com.pelberen.sdk.services.xmpp.XmppService;
import com.pelberen.sdk.services.xmpp.XmppStateEvent;

import app.autologout.AirplaneModeReceiver;
import app.autologout.AutoLogoutAlarm;
import app.autologout.BatteryLevelReceiver;
import app.autologout.HeadsetPlugAwareReceiver;
import app.autologout.NetworkCallbackReceiver;
import app.autologout.PhoneStateReceiver;
import app.autologout.PowerDisconnectedReceiver;
import app.bluetooth.BluetoothManager2;
import app.calllog.CallLogService;
import app.calllog.events.CallLogEvent;
import app.calllog.events.CallLogsChangedEvent;
import app.calls.PttVoipService;
import app.chat.ChatMessageBatch;
import app.chat.ChatMessageMarkers;
import app.chat.ChatMessageSnapshot;
import app.chat.ChatMessageStateHolder;
import app.chat.ChatStateNotificationHolder;
import app.chat.MessageIdHolder;
import app.chat.MessageReactionHolder;
import app.core2.BasePermissions;
import app.core2.PlacesManager;
import app.core2.RegisterStateHolder;
import app.core2.SettingsStore;
import app.core2.SoundManager;
import app.device.ApplicationVersionsService;
import app.device.ConnectivityMonitor;
import app.device.DeviceInfo;
import app.device.LoginService;
import app.device.NetKeeperController;
import app.device.PresenceService;
import app.device.SessionDataStore;
import app.device.UserSettingSyncManager;
import app.helpers.EventBusRegistry;
import app.intent2.AirplaneModeChangedEvent;
import app.intent2.BatteryLevelChangedEvent;
import app.intent2.CallStateChangedEvent;
import app.intent2.DeviceAlertEvent;
import app.intent2.HeadsetPluggedEvent;
import app.intent2.IntentHolder;
import app.intent2.PowerDisconnectedEvent;
import app.intent2.PttEvent;
import app.interaction.ContactMuteStateChangedEvent;
import app.interaction.DialogState;
import app.interaction.FormState;
import app.interaction.StringWrapper;
import app.interaction.TaskAssigneeStatusUpdatedEvent;
import app.interaction.TaskAssignmentRetraction2;
import app.interaction.TaskUpdateHolder;
import app.location2.IndoorMapsManager;
import app.location2.LocationProviderReceiver;
import app.location2.LocationService;
import app.location2.ScreenStateReceiver;
import mapentity.MapEntityService;
import network.ApiResponse;
import network.ResponseCallback;
import app.sensors.SensorReadingEvent;
import app.sensors.SensorStatusEvent;
import app.sensors.events.SensorsRemovedEvent;
import app.sensors.events.SensorsUpdatedEvent;
import app.sip.SipEventLogger;
import app.sip.SipService;
import app.sip.events.AmplitudeEvent;
import app.sip.events.CallMembersEvent;
import app.sip.events.ConnectionEvent;
import app.sip.events.EmptyEvent;
import app.sip.events.RegisterEvent;
import app.sip.events.RtcpStatsEvent;
import app.contacts.events.ContactStateEvent;
import app.contacts.events.ContactsChangedEvent;
import app.contacts.events.ContactsRemovedEvent;
import app.contacts.events.ContactGroupsEvent;
import app.contacts.events.PresenceUpdateEvent;
import emergency.SosEvent;
import app.audio.events.AudioSourceChangedEvent;
import app.audio.events.DeviceConnectionEvent;
import settings.SettingsChangedEvent;
import app.account.events.AccountChangedEvent;
import app.account.events.AccountEvent;
import app.account.events.AccountStatusEvent;
import app.events.ConnectivityChangedEvent;
import app.account.events.LocationChangedEvent;
import app.account.events.LocationStatusEvent;
import app.account.events.SettingsRefreshEvent;
import app.account.events.SettingsSyncEvent;
import app.sync.events.OrganizationProfileEvent;
import app.sync.events.SynchCallTagEvent;
import events.SynchLocationUpdates;
import app.sync.events.SynchLogoutEvent;
import app.sync.events.SynchNotifyEvent;
import events.SynchPresenceUpdates;
import app.sync.events.SynchTriggerEvent;
import app.sync.events.SynchUpdateEvent;
import app.transmission.events.ContactTransmissionChangeEvent;
import app.transmission.events.SessionEndedEvent;
import app.transmission.events.TransmissionEndedEvent;
import app.transmission.events.TransmissionInterruptedEvent;
import app.transmission.events.TransmissionStateEvent;
import app.tasks.TaskRemovedEvent;
import app.tasks.TaskUpdatedEvent;

import event.EventCollectorEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PelbeRenManager {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger("PelbeRenSdk");

    /**
     * Main-looper handler created in initialize. Every delayed task in this class is posted here:
     * the connectivity report, the SIP restart, the login recheck and the audio switch after a
     * cellular call. Those paths therefore need initialize to have run.
     */
    private Handler handler;
    /**
     * Last connectivity value stored by processConnectivityChange. Because it starts at
     * Connecting_Voice, a first computed value of Connecting_Voice counts as no change and nothing
     * is posted.
     */
    private Connectivity connectivity = Connectivity.Connecting_Voice;
    private Listener listener;
    private Context context;
    private boolean sosEnabled;
    private boolean airplaneMode;
    private long lastVolumeKeyTime;
    /**
     * Last SIP registration state stored by postRegisterStateEvent. Because it starts at
     * Registered, a first Registered event posts no collector event, while any other first state
     * does.
     */
    private RegisterState registerState = RegisterState.Registered;
    /**
     * Network callback helper. registerBroadcastReceivers creates it only when it is null, and
     * unregisterReceivers unregisters it and sets it back to null, so at most one is registered at
     * a time.
     */
    private NetworkCallbackReceiver receiverHelper;


    /**
     * Raw list of the BroadcastReceiver instances registered by registerBroadcastReceivers.
     * unregisterReceivers casts it back to walk and unregister them.
     */
    private List receivers;
    /**
     * Counts failed registrations whose state is neither Registered nor Unauthorized. Reaching 6
     * calls restartSip and resets the count to 0, and a Registered event also resets it.
     */
    private int registrationFailures;
    /**
     * Counts Unauthorized registrations since the last Registered one. While it is below 120, each
     * one schedules a SIP start 30 seconds later.
     */
    private int unauthorizedCounter;
    /**
     * A single shared instance, so processConnectivityChange can cancel a pending report with
     * removeCallbacks before posting a new one.
     */
    private Runnable connectivityUpdater = this::updateConnectivityState;
    /**
     * Set when a second SOS press arrives within 700 ms. The delayed single-press check reads it
     * to suppress the single-press callback.
     */
    private boolean doublePressDetected = false;
    /**
     * True from setOfflineMode until the next setPresenceType call, which resumes SIP and XMPP and
     * clears it.
     */
    private boolean offlineMode = false;
    /**
     * Keeps login rechecks from stacking. It is set when a recheck is posted and cleared when
     * runLoginRecheck runs.
     */
    private boolean autoLogoutScheduled;
    /**
     * Account from the latest AccountEvent. It stays null until one arrives, and
     * applyAccountCapabilities and toggleHeadphonesButton dereference it.
     */
    private Account account = null;
    /**
     * Created on the first SynchTriggerEvent and reused for every later schedule.
     */
    private Runnable autoLogoutRunnable = null;
    /**
     * Pending delayed SIP start after an Unauthorized registration. It is kept so that a newer
     * Unauthorized event or a Registered event can remove it from the handler.
     */
    private Runnable restartRunnable = null;



    /**
     * Asks Firebase Messaging to delete the device token asynchronously. The outcome is only
     * logged, by onFcmTokenDeleted.
     */
    private void deleteFcmToken() {
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(PelbeRenManager::onFcmTokenDeleted);
    }

    /**
     * Removes the stored roster versions and push token from the encrypted preferences; when the
     * helper returns null, nothing is removed. Each key is removed in its own editor with apply,
     * so the writes complete asynchronously.
     */
    private void clearCachedRosterVersions(Context context) {
        SharedPreferences sharedPreferences = EncryptedDatabaseHelper.getEncryptedPrefs(context);
        if (sharedPreferences != null) {
            sharedPreferences.edit().remove("DB_ROSTER_VERSION").apply();
            sharedPreferences.edit().remove("DB_EXTENDED_ROSTER_VERSION").apply();
            sharedPreferences.edit().remove("DB_PUSH_TOKEN").apply();
        }
    }

    /**
     * Success is logged at info level; failure is logged together with the task's exception.
     */
    private static void onFcmTokenDeleted(Task<Void> task) {
        boolean success = task.isSuccessful();
        if (success) {
            Logger.logInfo(log, "FCM Token deleted successfully");
        } else {
            Logger.logErrorWithThrowable(log, "FCM Token deletion failed", task.getException());
        }
    }

    /**
     * Stores the list in the session data store unchanged. getOrganizationSafeWorkerStatuses calls
     * it with the statuses from a successful response.
     */
    public void setOrganizationSafeWorkerStatuses(final List<SafeWorkerStatus> list) {
        SessionDataStore.INSTANCE.setSafeWorkerStatuses(list);
    }

    /**
     * Stores the task settings in the session store. When they contain a done status, its id is
     * also passed to the map entity service through setUserId. The settings object must be
     * non-null.
     */
    public void setOrganizationsAvailableTaskStatuses(final OrganizationsTaskSettings organizationsTaskSettings) {
        SessionDataStore.INSTANCE.setTaskSettings(organizationsTaskSettings);
        if (organizationsTaskSettings.getDoneStatus() != null)
            mapEntityService.setUserId(organizationsTaskSettings.getDoneStatus().getId());
    }

    /**
     * Goes through refreshAudioSource with isActive true, so the named source is applied directly.
     * Bluetooth is used only when a headset is connected; otherwise the route becomes the speaker.
     */
    private void activateAudioSource(AudioSource audioSource) {
        refreshAudioSource(audioSource, true);
    }

    /**
     * Picks the route in priority order: Bluetooth when a headset is active and auto-play on
     * Bluetooth is enabled, then wired headphones, otherwise the speaker. It calls the router
     * directly, so the Bluetooth SCO start in setAudioSource is not triggered here.
     */
    private void applyDefaultAudioSource(final SettingsModel settingsModel) {
        if (bluetoothManager.isHeadsetActive() && settingsModel.isAutoPlayOnBluetooth()) {
            audioRouter.setAudioSource(AudioSource.BLUETOOTH);
        } else if (audioRouter.isWiredHeadsetOn()) {
            audioRouter.setAudioSource(AudioSource.HEADPHONES);
        } else {
            audioRouter.setAudioSource(AudioSource.SPEAKER);
        }
    }

    /**
     * Records the new state and posts an event-collector entry on the general bus. Registered
     * becomes a SipReconnection with reason Unknown. Any other state becomes a SipDisconnection
     * whose reason is NotRegistered, Terminated or Forbidden, or Unknown for any other state such
     * as Unauthorized.
     */
    private void postRegisterStateEvent(final RegisterEvent registerEvent) {
        registerState = registerEvent.state;
        EventCollectorReason eventCollectorReason = EventCollectorReason.Unknown;
        if (registerEvent.state == RegisterState.Registered) {
            EventCollectorData eventCollectorData = EventCollectorData.Companion.eventDataFactory(EventCollectorType.SipReconnection, eventCollectorReason, null);
            EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(eventCollectorData));
            return;
        }
        if (registerEvent.state == RegisterState.NotRegistered) {
            eventCollectorReason = EventCollectorReason.NotRegistered;
        } else if (registerEvent.state == RegisterState.Terminated) {
            eventCollectorReason = EventCollectorReason.Terminated;
        } else if (registerEvent.state == RegisterState.Forbidden) {
            eventCollectorReason = EventCollectorReason.Forbidden;
        }
        EventCollectorData eventCollectorData = EventCollectorData.Companion.eventDataFactory(EventCollectorType.SipDisconnection, eventCollectorReason, null);
        EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(eventCollectorData));
    }

    /**
     * When a contact transmission becomes active, the auto-logout alarm is cancelled and, if
     * permissions are ready, scheduled again, so the countdown restarts from that moment.
     */
    private void handleTransmissionEvent(final ContactTransmissionChangeEvent contactTransmissionChangeEvent) {
        if (TransmissionType.isActive(contactTransmissionChangeEvent.getTransmissionType())) {
            AutoLogoutAlarm.Scheduler.cancelAutoLogout(context);
            if (permissionsManager.isReady()) {
                initAutomaticallyLogout(true);
            }
        }
    }

    /**
     * Takes audio focus while PTT is active and releases it otherwise. While a cellular call is
     * active, focus is left untouched in both cases.
     */
    private void applyPttAudioRoute(boolean isPttActive) {
        if (audioRouter.isCellularCallActive()) {
            return;
        }
        if (isPttActive) {
            audioRouter.acquireAudioFocus();
        } else {
            audioRouter.releaseAudioFocus();
        }
    }

    /**
     * Empty hook, run as the last step of the three-argument initialize.
     */
    private void onInitialized(Context context) {
    }

    /**
     * Turns each capability string on the account into an account-settings flag using a
     * case-insensitive match. Empty or unknown strings are ignored, and flags are only ever set to
     * true, never cleared. The account field must already be set.
     */
    private void applyAccountCapabilities() {
        for (String capability : account.getCapabilities()) {
            if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("chat")) {
                account.getAccountSettings().setChat(true);
            } else {
                if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("map")) {
                    account.getAccountSettings().setMap(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("sos")) {
                    account.getAccountSettings().setSOS(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("ptv")) {
                    account.getAccountSettings().setPTV(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("ptt_lock")) {
                    account.getAccountSettings().setPTTLock(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("private_maps")) {
                    account.getAccountSettings().setPrivateMaps(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("indoor_location")) {
                    account.getAccountSettings().setIndoorLocation(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("global_search")) {
                    account.getAccountSettings().setSearchUnlinkedUsers(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("safe_worker")) {
                    account.getAccountSettings().setSafeWorker(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("splash_msg")) {
                    account.getAccountSettings().setSendSplashMessages(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("group_creation")) {
                    account.getAccountSettings().setManageGroups(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("worker_down")) {
                    account.getAccountSettings().setManDown(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("record_ptt")) {
                    account.getAccountSettings().setRecordPtt(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("geofencing")) {
                    account.getAccountSettings().setGeofencing(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("playback")) {
                    account.getAccountSettings().setPlayback(true);
                } else if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("critical_alert")) {
                    account.getAccountSettings().setCriticalAlert(true);
                }
                // This check sits outside the else-if chain but inside the branch for strings
                // other than chat. A string equal to task_mgmt cannot match any other entry, so it
                // sets its flag just as the chain entries do.
                if (!TextUtils.isEmpty(capability) && capability.equalsIgnoreCase("task_mgmt")) {
                    account.getAccountSettings().setTaskManagement(true);
                }
            }
        }
    }

    /**
     * Restores the saved route, adjusted to what is plugged in now; with nothing saved it falls
     * back to applyDefaultAudioSource. Example: a saved EARPIECE with wired headphones plugged
     * becomes HEADPHONES. A saved BLUETOOTH with no active headset becomes EARPIECE if the
     * disconnect fallback setting is EARPIECE, and SPEAKER otherwise.
     */
    private void restoreLastAudioSource(final SettingsModel settingsModel) {
        if (settingsModel.getLastAudioSource() == null) {
            applyDefaultAudioSource(settingsModel);
            return;
        }
        AudioSource lastAudioSource = settingsModel.getLastAudioSource();
        AudioSource audioSource = AudioSource.EARPIECE;
        if (lastAudioSource == audioSource && audioRouter.isWiredHeadsetOn()) {
            lastAudioSource = AudioSource.HEADPHONES;
        } else if ((lastAudioSource == AudioSource.HEADPHONES && !audioRouter.isWiredHeadsetOn()) || (lastAudioSource == AudioSource.BLUETOOTH && !bluetoothManager.isHeadsetActive())) {
            // The fallback setting is read from the stored settings model, not from the
            // settingsModel parameter.
            lastAudioSource = settingsProvider.getSettingsModel().getAudioSoursWhenBluetoothDisconnects() == audioSource ? audioSource : AudioSource.SPEAKER;
        }
        audioRouter.setAudioSource(lastAudioSource);
    }

    /**
     * Tears down the live session in this order: presence set to Connected, location stopped, VoIP
     * reset, XMPP disconnected, access token cleared, login state reset, then this object
     * unsubscribed from every bus. With true, all bus registrations are cleared first, as on the
     * stop path. With false, other subscribers stay registered, as on the logout path, and XMPP's
     * first disconnect argument becomes true.
     */
    private void resetSessionState(boolean unregisterBusListener) {
        if (unregisterBusListener) {
            EventBusRegistry.clearAll();
        }
        setPresenceType(PresenceType.Connected);
        locationService.stop();
        voipService.reset();
        xmppService.disconnect(!unregisterBusListener, true);
        retrofitManager.setAccessToken(null);
        loginService.resetLoginState();
        EventBusRegistry.unregisterAll(this);
    }

    /**
     * Runs from restartRunnable 30 seconds after an Unauthorized registration, unless a Registered
     * event or a newer Unauthorized event removed it first.
     */
    private void restartSipAfterUnauthorized() {
        Logger.logInfo(log, "Executing delayed restart after 401 Unauthorized");
        sipService.start();
    }

    /**
     * Posted by the SynchTriggerEvent handler. It reports the token as invalid to the login
     * service, then clears the flag so the next trigger can schedule another recheck.
     */
    private void runLoginRecheck() {
        loginService.onTokenInvalid();
        autoLogoutScheduled = false;
    }

    /**
     * Delayed half of processConnectivityChange. It recomputes connectivity when it runs instead
     * of using the value that scheduled it. It marks XMPP presence Disconnected for any state
     * other than Connected or Connecting_Voice, stores the value and notifies the listener if one
     * is set.
     */
    private void updateConnectivityState() {
        Connectivity currentConnectivity = getConnectivity();
        if (currentConnectivity != Connectivity.Connected && currentConnectivity != Connectivity.Connecting_Voice) {
            xmppService.setPresenceType(PresenceType.Disconnected, false);
        }
        connectivity = currentConnectivity;
        Listener currentListener = listener;
        if (currentListener == null) {
            return;
        }
        currentListener.onConnectivityChanged(currentConnectivity);
    }

    /**
     * Returns when the freshly computed value equals the stored one. Otherwise it informs the
     * presence and event-collection services at once and schedules the listener report. The stored
     * value is updated immediately, so repeat calls during the delay return early, and
     * removeCallbacks keeps only the newest report. Example: a drop to Connecting_Voice schedules
     * a report 2500 ms later; if SIP registers within that time, Connected is posted with no delay
     * and replaces it.
     */
    private void processConnectivityChange() {
        Connectivity newConnectivity = getConnectivity();
        Logger.logInfo(LoggerFactory.getLogger("Connectivity"), String.format("last: %s new: %s", connectivity.name(), newConnectivity.name()));
        if (connectivity == newConnectivity) {
            return;
        }
        presenceManager.setConnectivity(newConnectivity);
        eventCollectingService.setConnectivity(newConnectivity);
        // connecting states are reported with a delay so short drops don't flicker
        int delayMs = (newConnectivity == Connectivity.Connecting_Voice || newConnectivity == Connectivity.Connecting_Chat) ? 2500 : 0;
        connectivity = newConnectivity;

        handler.removeCallbacks(connectivityUpdater);
        handler.postDelayed(connectivityUpdater, delayMs);
    }

    /**
     * Registers receivers for headset plug, external buttons, airplane mode, power disconnect,
     * battery, phone state, location providers and screen on or off. It also registers the network
     * callback helper when none exists. Each call starts a new receivers list, and
     * unregisterReceivers only unregisters what that list holds.
     */
    private void registerBroadcastReceivers() {
        if (receiverHelper == null) {
            receiverHelper = new NetworkCallbackReceiver(context);
            receiverHelper.register();
        }
        receivers = new ArrayList();
        HeadsetPlugAwareReceiver headsetPlugAwareReceiver = new HeadsetPlugAwareReceiver();
        registerReceiver(headsetPlugAwareReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        receivers.add(headsetPlugAwareReceiver);
        ExternalButtonsReceiver externalButtonsReceiver = new ExternalButtonsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        for (String action : ExternalButtonsReceiver.allActions) {
            intentFilter.addAction(action);
        }
        registerReceiver(externalButtonsReceiver, intentFilter);
        receivers.add(externalButtonsReceiver);
        AirplaneModeReceiver airplaneModeReceiver = new AirplaneModeReceiver();
        registerReceiver(airplaneModeReceiver, new IntentFilter("android.intent.action.AIRPLANE_MODE"));
        receivers.add(airplaneModeReceiver);
        PowerDisconnectedReceiver powerDisconnectedReceiver = new PowerDisconnectedReceiver();
        registerReceiver(powerDisconnectedReceiver, new IntentFilter("android.intent.action.ACTION_POWER_DISCONNECTED"));
        receivers.add(powerDisconnectedReceiver);
        BatteryLevelReceiver batteryLevelReceiver = new BatteryLevelReceiver();
        registerReceiver(batteryLevelReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        receivers.add(batteryLevelReceiver);
        PhoneStateReceiver phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
        receivers.add(phoneStateReceiver);
        LocationProviderReceiver locationProviderReceiver = new LocationProviderReceiver();
        registerReceiver(locationProviderReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        receivers.add(locationProviderReceiver);
        ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver();
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction("android.intent.action.SCREEN_OFF");
        screenStateFilter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(screenStateReceiver, screenStateFilter);
        receivers.add(screenStateReceiver);
    }

    /**
     * Default route for the MINUS and TOGGLE sound controls: a connected Bluetooth headset first,
     * then wired headphones, otherwise the earpiece. A 100 ms vibration marks the change. Unlike
     * applyDefaultAudioSource, it ignores the auto-play setting and falls back to the earpiece
     * rather than the speaker.
     */
    private void resetAudioToDefault() {
        AudioSource audioSource = AudioSource.EARPIECE;
        if (bluetoothManager.isHeadsetConnected()) {
            audioSource = AudioSource.BLUETOOTH;
        } else if (audioRouter.isWiredHeadsetOn()) {
            audioSource = AudioSource.HEADPHONES;
        }
        audioRouter.setAudioSource(audioSource);
        audioRouter.vibrate(100L);
    }

    public IndoorMapsManager getMapsService() {
        return mapsService;
    }

    /**
     * Stops SIP and logs XMPP out with false, leaving every other service running.
     */
    public void unregisterXmppAndSipServices() {
        sipService.stop();
        xmppService.logout(false);
    }

    public boolean isInEmergencyCallMode() {
        return voipService.isEmergencyActive();
    }

    public void setPelbeRenPresenceApplicationData(String applicationId, boolean enabled) throws Exception {
        presenceManager.setApplicationData(applicationId, enabled);
    }

    public OrganizationProfile getOrganizationProfile() {
        return this.xmppService.getOrganizationProfile();
    }

    public void setEnableUsersLocations(Boolean value) {
        this.xmppService.setEnableUsersLocations(value);
    }

    public void setEnableUsersPresence(Boolean value) {
        this.xmppService.setEnableUsersPresence(value);
    }

    /**
     * A second call returns early. SIP registration and XMPP presence are paused before both
     * services stop, and location stops as well; setPresenceType reverses all of this.
     */
    public void setOfflineMode() {
        if (offlineMode) {
            return;
        }
        this.offlineMode = true;
        this.xmppService.setPresenceStopped(true);
        this.sipService.setRegistrationPaused(true);
        this.sipService.stop();
        this.xmppService.logout(true);
        this.locationService.stop();
    }

    public BasePermissions getPermissionsManager() {
        return this.permissionsManager;
    }

    /**
     * Returns false when hasReadPhoneState reports no permission, without querying telephony.
     * Otherwise it is true only when the telephony call state equals 2.
     */
    public boolean isDuringCellular() {
        if (!this.permissionsManager.hasReadPhoneState()) {
            return false;
        }
        return this.telephonyManager.getCallState() == 2;
    }

    public ConnectivityMonitor getAndroidConnectivityManager() {
        return this.androidConnectivityManager.getNetworkMonitor();
    }

    public PttVoipService getVoipService() {
        return this.voipService;
    }

    /**
     * Subscribes or unsubscribes the sensor service; this class keeps no flag of its own.
     */
    public void setEnableSensorNotifications(boolean enable) {
        if (enable) {
            sensorService.subscribe();
        } else {
            sensorService.unsubscribe();
        }
    }

    /**
     * Sticky with priority 1, so an AccountEvent already on the bus is delivered as soon as
     * registerAll runs. The account is stored before capabilities are applied because
     * applyAccountCapabilities reads the field. sosEnabled is read afterwards, so an sos
     * capability counts. Account state is kept even when no listener is set.
     */
    @Subscribe(priority = 1, sticky = true)
    public void onEvent(AccountEvent e) {
        this.account = e.getAccount();
        this.settingsProvider.updateDisplayNameAndPriority(e.getAccount().getDisplayName(), e.getAccount().getPriority());
        applyAccountCapabilities();
        this.xmppService.onAccountChanged(this.account);
        this.sosEnabled = e.getAccount().getAccountSettings().isSOS();
        this.presenceManager.setUserTypeId(this.account.getUserTypeId());
        if (listener == null) return;
        listener.onAccountLoaded(e);
    }

    /**
     * Like most handlers below, it forwards the event to the listener and drops it when none is
     * set.
     */
    @Subscribe
    public void onEvent(SettingsSyncEvent e) {
        if (listener == null) return;
        listener.onSettingsSync(e);
    }

    @Subscribe
    public void onEvent(ChatMessageMarkers e) {
        if (listener == null) return;
        listener.onChatMessageMarkers(e);
    }

    @Subscribe
    public void onEvent(ChatStateNotificationHolder e) {
        if (listener == null) return;
        listener.onChatStateNotification(e);
    }

    @Subscribe
    public void onEvent(DialogState e) {
        if (listener == null) return;
        listener.onDialogState(e);
    }

    @Subscribe
    public void onEvent(ChatMessageSnapshot e) {
        if (listener == null) return;
        listener.onChatMessageSnapshot(e);
    }

    @Subscribe
    public void onEvent(ChatMessageStateHolder e) {
        if (listener == null) return;
        listener.onChatMessageState(e);
    }

    @Subscribe
    public void onEvent(MessageIdHolder e) {
        if (listener == null) return;
        listener.onMessageId(e);
    }

    @Subscribe
    public void onEvent(MessageReactionHolder e) {
        if (listener == null) return;
        listener.onMessageReaction(e);
    }

    @Subscribe
    public void onEvent(PresenceUpdateEvent e) {
        if (listener == null) return;
        listener.onContactPresenceUpdate(e);
    }

    @Subscribe
    public void onEvent(ContactStateEvent e) {
        if (listener == null) return;
        listener.onContactState(e);
    }

    @Subscribe
    public void onEvent(SensorReadingEvent e) {
        if (listener == null) return;
        listener.onSensorReading(e);
    }

    @Subscribe
    public void onEvent(LocationChangedEvent e) {
        if (listener == null) return;
        listener.onLocationChanged(e);
    }

    @Subscribe
    public void onEvent(ContactsChangedEvent e) {
        if (listener == null) return;
        listener.onContactsChanged(e);
    }

    @Subscribe
    public void onEvent(ContactsRemovedEvent e) {
        if (listener == null) return;
        listener.onContactsRemoved(e);
    }

    @Subscribe
    public void onEvent(ContactGroupsEvent e) {
        if (listener == null) return;
        listener.onContactGroups(e);
    }

    @Subscribe
    public void onEvent(AccountStatusEvent e) {
        if (listener == null) return;
        listener.onAccountStatus(e);
    }

    /**
     * Communication mode and audio focus follow the PTT state before the listener check, so
     * routing changes even with no listener set.
     */
    @Subscribe
    public void onEvent(TransmissionStateEvent e) {
        audioRouter.applyCommunicationMode(e.isPttActive(), voipService.isPttPressed(), e.isMuted());
        applyPttAudioRoute(e.isPttActive());
        if (listener == null) return;
        listener.onTransmissionState(e);
    }

    @Subscribe
    public void onEvent(CallMembersEvent e) {
        if (listener == null) return;
        listener.onCallMembers(e);
    }

    @Subscribe
    public void onEvent(app.sip.events.PttEvent e) {
        if (listener == null) return;
        listener.onSipPttEvent(e);
    }

    @Subscribe
    public void onEvent(AmplitudeEvent e) {
        if (listener == null) return;
        listener.onAmplitude(e);
    }

    @Subscribe
    public void onEvent(RtcpStatsEvent e) {
        if (listener == null) return;
        listener.onRtcpStats(e);
    }

    @Subscribe
    public void onEvent(ConnectionEvent e) {
        if (listener == null) return;
        listener.onConnectionEvent(e);
    }

    @Subscribe
    public void onEvent(EmptyEvent e) {
        if (listener == null) return;
        listener.onEmptyEvent();
    }

    @Subscribe
    public void onEvent(CallLogsChangedEvent e) {
        if (listener == null) return;
        listener.onCallLogsChanged(e);
    }

    @Subscribe
    public void onEvent(CallLogEvent e) {
        if (listener == null) return;
        listener.onCallLog(e);
    }

    /**
     * Connectivity is re-evaluated only while a listener is set; without one, changes are not
     * tracked.
     */
    @Subscribe
    public void onEvent(ConnectivityChangedEvent e) {
        if (listener == null) return;
        processConnectivityChange();
    }

    @Subscribe
    public void onEvent(AccountChangedEvent e) {
        if (listener == null) return;
        listener.onAccountChanged(e);
    }

    /**
     * After the listener sees the new XMPP state, VoIP gets the user's own presence change and the
     * voice mute is recomputed from that presence.
     */
    @Subscribe
    public void onEvent(XmppStateEvent e) {
        if (listener == null) return;
        listener.onXmppStateChanged(e);
        updateVoipServiceMyUserPresenceChanged(e);
        updateVoipServiceEntireVoiceMuted();
    }

    /**
     * Runs on the main thread. Every state is recorded and connectivity re-evaluated, and a
     * collector event is posted only when the state differs from the last one. Registered then
     * resets both counters and cancels any pending restart. Unauthorized schedules a delayed SIP
     * start, and any other state counts toward the six-failure restart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RegisterEvent e) {
        if (listener == null) return;
        RegisterStateHolder.record(e.state);

        processConnectivityChange();
        if (e.state != registerState) {
            postRegisterStateEvent(e);
        }

        if (e.state == RegisterState.Registered) {
            registrationFailures = 0;
            unauthorizedCounter = 0;
            if (restartRunnable != null) {
                handler.removeCallbacks(restartRunnable);
                restartRunnable = null;
            }
            Logger.logInfo(log, "Registration succeeded, counters reset");
            return;
        }

        // Each Unauthorized event removes any pending restart before scheduling a new one, so at
        // most one start is queued. Example: the fifth consecutive Unauthorized schedules attempt
        // 5 after 30 s. The 120th logs a warning and schedules nothing, and the counter only
        // returns to 0 when Registered arrives.
        if (e.state == RegisterState.Unauthorized) {
            unauthorizedCounter++;
            Logger.logInfo(log, "Registration unauthorized (401), unauthorizedCounter = " + unauthorizedCounter);
            if (restartRunnable != null) {
                handler.removeCallbacks(restartRunnable);
            }
            // retry the SIP start every 30 seconds, up to 120 attempts
            if (unauthorizedCounter < 120) {
                Logger.logInfo(log, "Scheduling SIP restart after 30 seconds (attempt " + unauthorizedCounter + "/120)");
                restartRunnable = () -> restartSipAfterUnauthorized();
                handler.postDelayed(restartRunnable, 30000L);
            } else {
                Logger.logWarn(log, "Unauthorized counter reached 120, stopping retry attempts");
            }
            return;
        }

        // Example: NotRegistered, Terminated, NotRegistered, Forbidden, NotRegistered and
        // Terminated in a row reach 6 on the sixth event. That resets the counter and calls
        // restartSip, and a Registered event in between resets it to 0.
        registrationFailures++;
        Logger.logInfo(log, "Registration failed, counter = " + registrationFailures);

        if (registrationFailures >= 6) {
            Logger.logWarn(log, "Registration failed (registrationCounter=" + registrationFailures + ", registerState=" + e.state + "), restarting sip");
            registrationFailures = 0;
            restartSip();
        }
    }

    /**
     * The listener sees the change before the auto-logout timer is restarted.
     */
    @Subscribe
    public void onEvent(ContactTransmissionChangeEvent e) {
        if (listener == null) return;
        listener.onContactTransmissionChange(e);
        handleTransmissionEvent(e);
    }

    @Subscribe
    public void onEvent(TransmissionEndedEvent e) {
        if (listener == null) return;
        listener.onTransmissionEnded(e);
    }

    /**
     * Sticky, so the most recent location status is delivered as soon as this object registers.
     */
    @Subscribe(sticky = true)
    public void onEvent(LocationStatusEvent e) {
        if (listener == null) return;
        listener.onLocationStatus(e);
    }

    @Subscribe(priority = 9)
    public void onEvent(PowerDisconnectedEvent e) {
        if (listener == null) return;
        listener.onPttStateChanged();
    }

    @Subscribe
    public void onEvent(SynchNotifyEvent e) {
        if (listener == null) return;
        listener.onSynchNotify(e);
    }

    /**
     * Reacts only when both snapshots exist and the PTT-during-cellular flag changed, since that
     * flag feeds the voice mute decision.
     */
    @Subscribe
    public void onEvent(SettingsChangedEvent settingsChangedEvent) {
        if (settingsChangedEvent.getOldSettings() == null || settingsChangedEvent.getNewSettings() == null) {
            return;
        }

        if (settingsChangedEvent.getOldSettings().isPttDuringCellularCall() != settingsChangedEvent.getNewSettings().isPttDuringCellularCall()) {
            updateVoipServiceEntireVoiceMuted();
        }
    }

    /**
     * When the settings map the SOS button to audio output, a press acts as a TOGGLE sound control
     * even without a listener. Otherwise presses are dropped without a listener or when the
     * account lacks SOS support.
     */
    @Subscribe
    public void onEvent(SosEvent e) {
        if (settingsProvider.getSettingsModel().isSwitchSosButtonToToggleAudioOutput()) {
            onEvent(new ExternalSoundControlEvent(ExternalSoundControlEvent.Direction.TOGGLE));
            return;
        }
        if (listener == null) return;
        if (!sosEnabled) return;

        // Builds a hardware id from model, brand, device and manufacturer. On the one device
        // matching the literal, every press is reported at once as a double press, with no timing.
        final String hwId = Build.MODEL + "_" + Build.BRAND + "_" + Build.DEVICE + "_" + Build.MANUFACTURER;
        if(TextUtils.equals(hwId, "RG720_Ruggear_RG720_RG720")){
            listener.onVolumeKey(true);
            return;
        }

        // a second press within 700 ms counts as a double press
        long pressTime = System.currentTimeMillis();
        // Example: with no earlier press the gap is large, so the first press at t=10000 takes the
        // single path and queues a check for t=10700. A second press at t=10400 gives a gap of
        // 400, which is at most 700, so it sets the flag and reports a double press, and the
        // queued check stays silent. A lone press is reported as single after 700 ms.
        if (pressTime - lastVolumeKeyTime <= 700L) {
            doublePressDetected = true;
            listener.onVolumeKey(true);
        } else {
            doublePressDetected = false;
           // The Handler is created without an explicit looper, so it uses the looper of the
           // thread delivering the event. The message carries no data and only serves as a 700 ms
           // timer.
           Handler h = new Handler(){
               @Override
               public void handleMessage(Message msg) {
                   if(!doublePressDetected){
                       listener.onVolumeKey(false);
                   }
               }
           };
           h.sendMessageDelayed(new Message(), 700L);
        }
        // Every press updates the time, so the 700 ms window is measured from the latest press.
        lastVolumeKeyTime = pressTime;
    }

    @Subscribe
    public void onEvent(BatteryLevelChangedEvent e) {
        if (listener == null) return;
        listener.onBatteryLevelChanged(e);
    }

    /**
     * A Bluetooth change reroutes audio only when Bluetooth is the current route or auto-play on
     * Bluetooth is enabled. The route is updated before the listener check.
     */
    @Subscribe
    public void onEvent(DeviceConnectionEvent e) {
        if (getCurrentlyUsedAudioSource() == AudioSource.BLUETOOTH
                || (settingsProvider.getSettingsModel() != null && settingsProvider.getSettingsModel().isAutoPlayOnBluetooth()))
            refreshAudioSource(AudioSource.BLUETOOTH, e.isConnected());

        if (listener == null) return;
        listener.onDeviceConnection(e);
    }

    /**
     * The headphones route is updated on both plug and unplug. On unplug, a toggled PTT is
     * released, and if it was held, DND is exited, which goes through setPresenceType.
     */
    @Subscribe
    public void onEvent(HeadsetPluggedEvent headsetPluggedEvent) {
        refreshAudioSource(AudioSource.HEADPHONES, headsetPluggedEvent.isPlugged());
        if (!headsetPluggedEvent.isPlugged()) {
            boolean isPressed = voipService.releaseToggledPtt();
            if (isPressed) exitDndMode();
        }

        if (listener == null) return;
        listener.onHeadsetPlugged(headsetPluggedEvent);
    }

    @Subscribe
    public void onEvent(CallStateChangedEvent e) {
        if (listener == null) return;
        listener.onCallStateChanged(e);
    }

    @Subscribe
    public void onEvent(ChatMessageBatch e) {
        if (listener == null) return;
        listener.onChatMessageBatch(e);
    }

    /**
     * The listener gets the router's current source rather than data from the event.
     */
    @Subscribe
    public void onEvent(AudioSourceChangedEvent e) {
        if (listener == null) return;
        listener.onAudioSourceChanged(audioRouter.getAudioSource());
    }

    @Subscribe
    public void onEvent(SensorStatusEvent e) {
        if (listener == null) return;
        listener.onSensorStatus(e);
    }

    @Subscribe
    public void onEvent(SynchLocationUpdates e) {
        if (listener == null) return;
        listener.onSynchLocationUpdates(e);
    }

    /**
     * Only the own contact's entry is acted on. If the own contact is unknown, every entry is
     * skipped. A true result from the VoIP service clears the emergency status.
     */
    @Subscribe
    public void onEvent(SynchPresenceUpdates e) {
        if (listener == null) return;
        listener.onPresenceUpdate(e);
        for (UserSynchPresenceUpdate user : e.getPresenceUpdates()) {
            if (contactsService.getCurrentUser() == null || !user.getUser().getId().equals(contactsService.getCurrentUser().getId())) {
                continue;
            }
            if (user.getSynchPresence() != null) {
                if (voipService.handleSyncPresence(user.getSynchPresence())) {
                    removePresenceStatus(PresenceStatus.emergency);
                }

                if (listener == null) return;
                listener.onPresenceSynced(contactsService.getCurrentUser().getPresence());
            }
        }
    }

    /**
     * Connectivity is re-evaluated before the call tag is handed to VoIP, and both are skipped
     * when no listener is set.
     */
    @Subscribe
    public void onEvent(SynchCallTagEvent event) {
        if (listener == null) return;
        processConnectivityChange();
        voipService.setCallTag(event.callTag);
    }

    @Subscribe
    public void onEvent(SynchUpdateEvent e) {
        if (listener == null) return;
        listener.onSynchUpdate(e);
    }

    @Subscribe
    public void onEvent(IntentHolder e) {
        if (listener == null) return;
        listener.onIntentEvent(e);
    }

    @Subscribe
    public void onEvent(TransmissionInterruptedEvent e) {
        if (listener == null) return;
        listener.onTransmissionInterrupted(e);
    }

    @Subscribe
    public void onEvent(StringWrapper e) {
        if (listener == null) return;
        listener.onStringWrapper(e);
    }

    /**
     * Plays the pending sound only when the playBeepWhenSessionEnd resource is true; no listener
     * is needed.
     */
    @Subscribe(priority = 9)
    public void onEvent(SessionEndedEvent e) {

        if (context.getResources().getBoolean(R.bool.playBeepWhenSessionEnd))
            audioRouter.playPendingSound();

    }

    @Subscribe
    public void onEvent(FormState e) {
        if (listener == null) return;
        listener.onFormState(e);
    }

    /**
     * Ignored unless login succeeded, so a sync logout while logged out does nothing.
     * logout(false) skips the XMPP logout call and clears the context, and the listener is told
     * afterwards.
     */
    @Subscribe
    public void onEvent(SynchLogoutEvent e) {
        if (loginService.getLoginState() != LoginState.LoginSuccess) return;

        logout(false);
        if (listener == null) return;
        listener.onSynchLogout(e);
    }

    @Subscribe
    public void onEvent(TaskAssigneeStatusUpdatedEvent e) {
        if (listener == null) return;
        listener.onTaskAssigneeStatusUpdated(e);
    }

    @Subscribe
    public void onEvent(TaskUpdateHolder e) {
        if (listener == null) return;
        listener.onTaskUpdate(e);
    }

    @Subscribe
    public void onEvent(TaskAssignmentRetraction2 e) {
        if (listener == null) return;
        listener.onTaskAssignmentRetraction(e);
    }

    /**
     * Stores the flag that isInAirplaneMode returns.
     */
    @Subscribe(priority = 9)
    public void onEvent(AirplaneModeChangedEvent e) {
        airplaneMode = e.enabled;
    }

    @Subscribe
    public void onEvent(SensorsRemovedEvent e) {
        if (listener == null) return;
        listener.onSensorsRemoved(e);
    }

    @Subscribe
    public void onEvent(SensorsUpdatedEvent e) {
        if (listener == null) return;
        listener.onSensorsUpdated(e);
    }

    @Subscribe
    public void onEvent(TaskUpdatedEvent e) {
        if (listener == null) return;
        listener.onTaskUpdated(e);
    }

    @Subscribe
    public void onEvent(TaskRemovedEvent e) {
        if (listener == null) return;
        listener.onTaskRemoved(e);
    }

    /**
     * A SettingsRefreshEvent reaches the listener as onAudioRecovered.
     */
    @Subscribe
    public void onEvent(SettingsRefreshEvent e) {
        if (listener == null) return;
        listener.onAudioRecovered();
    }

    /**
     * Schedules one login recheck at a random delay. min is 10000 ms and max is 60000 ms, and
     * nextInt(50000) gives 0 to 49999, so the delay falls between 10000 and 59999 ms. Triggers
     * that arrive while one is pending are dropped until runLoginRecheck clears the flag. This
     * runs even without a listener.
     */
    @Subscribe
    public void onEvent(SynchTriggerEvent e) {
        if (autoLogoutRunnable == null) {
            autoLogoutRunnable = this::runLoginRecheck;
        }
        if (autoLogoutScheduled) {
            return;
        }
        autoLogoutScheduled = true;
        // spread the recheck randomly between 10 and 60 seconds
        TimeUnit unit = TimeUnit.SECONDS;
        int min = (int) unit.toMillis(10L);
        int max = (int) unit.toMillis(60L);
        int delay = min + new Random().nextInt(max - min);
        handler.postDelayed(autoLogoutRunnable, delay);
    }

    /**
     * PLUS forces the speaker with a short beep, and MINUS restores the default route. TOGGLE
     * switches between the speaker and the default route, and any other direction does nothing.
     */
    @Subscribe
    public void onEvent(ExternalSoundControlEvent e) {
        if (e.getDirection() == ExternalSoundControlEvent.Direction.PLUS) {
            audioRouter.setAudioSource(AudioSource.SPEAKER);
            audioRouter.playShortBeep();
        } else if (e.getDirection() == ExternalSoundControlEvent.Direction.MINUS) {
            resetAudioToDefault();
        } else if (e.getDirection() == ExternalSoundControlEvent.Direction.TOGGLE) {
            if (audioRouter.getAudioSource() == AudioSource.SPEAKER) {
                resetAudioToDefault();
                return;
            }

            audioRouter.setAudioSource(AudioSource.SPEAKER);
            audioRouter.playShortBeep();
        }
    }

    public RetrofitManager getRetrofitManager() {
        return retrofitManager;
    }

    /**
     * Recomputes the voice mute whenever XMPP reports a mute change; no listener is needed.
     */
    @Subscribe
    public void onEvent(XmppMutedEvent e) {
        updateVoipServiceEntireVoiceMuted();
    }

    @Subscribe
    public void onEvent(ExternalChannelChangedEvent e) {
        if (listener == null) return;
        listener.onExternalChannelChanged(e);
    }

    /**
     * External presses fail with Silent while the user's own presence is DND, and with
     * NotSelectedContact when VoIP has no reply contact. Internal presses go straight to the
     * listener. External presses need a current XMPP presence.
     */
    @Subscribe
    public void onEvent(PttEvent e) {
        if (listener == null) return;

        if (e.external) {
            if (xmppService.getCurrentPresence().isDND()) {
                listener.onPttFailed(ExternalPttFailEvent.Silent);
                return;
            }

            if (voipService.getReplyContactId() == null) {
                listener.onPttFailed(ExternalPttFailEvent.NotSelectedContact);
                return;
            }
        }

        listener.onPttEvent(e);
    }

    @Subscribe
    public void onEvent(OrganizationProfileEvent e) {
        if (listener == null) return;
        listener.onOrganizationProfile(e.organizationProfile);
    }

    @Subscribe
    public void onEvent(DeviceAlertEvent e) {
        if (listener == null) return;
        listener.onDeviceAlert();
    }

    @Subscribe
    public void onEvent(ContactMuteStateChangedEvent e) {
        if (listener == null) return;
        listener.onContactMuteStateChanged(e);
    }

    /**
     * These collaborators are package-private and never assigned in this class, so other code must
     * populate them before initialize, which dereferences many of them.
     */
    ContactServiceBase contactsService;
    XmppService xmppService;

    ChatManager2 chatService;
    CallLogService activityService;

    BluetoothManager2 bluetoothManager;
    SoundManager audioRouter;
    BasePermissions permissionsManager;
    ApplicationVersionsService applicationVersionsService;
    PresenceService presenceManager;
    UserSettingSyncManager sessionService;
    MapEntityService mapEntityService;
    SensorService sensorService;
    RetrofitManager retrofitManager;
    TimeFrameService timeFrameService;
    SipEventLogger sipLogger;
    TeamService teamService;
    EventCollectingService eventCollectingService;
    SendLogsHelper sendLogsHelper;
    TelephonyManager telephonyManager;
    SettingsStore settingsProvider;
    LoginService loginService;
    DeviceInfo loginServiceUtils;
    SipService sipService;
    PttVoipService voipService;
    NetKeeperController androidConnectivityManager;
    LocationService locationService;
    IndoorMapsManager mapsService;
    PlacesManager placesManager;



    /**
     * Single callback sink for the host application; each bus handler above maps its event to one
     * method here. initialize(Context, String) uses the context itself as this listener.
     */
    public interface Listener {
        void onAccountStatus(final AccountStatusEvent e);

        void onDeviceConnection(final DeviceConnectionEvent e);

        void onCallLogsChanged(final CallLogsChangedEvent e);

        void onCallLog(final CallLogEvent e);

        void onConnectionEvent(final ConnectionEvent e);

        void onAmplitude(final AmplitudeEvent e);

        void onSipPttEvent(final app.sip.events.PttEvent e);

        void onCallMembers(final CallMembersEvent members);

        void onRtcpStats(final RtcpStatsEvent e);

        void onPttStateChanged();

        void onTransmissionEnded(TransmissionEndedEvent e);

        void onTransmissionInterrupted(TransmissionInterruptedEvent e);

        void onTransmissionState(TransmissionStateEvent e);

        void onIntentEvent(IntentHolder e);

        public void onContactTransmissionChange(ContactTransmissionChangeEvent intent);

        void onVolumeKey(boolean isDouble);

        void onPttFailed(ExternalPttFailEvent e);

        void onConnectivityChanged(Connectivity connectivity);

        void onEmptyEvent();

        void onAccountLoaded(AccountEvent e);

        void onPresenceTypeChanged(PresenceType presenceType);

        void onPresenceUpdate(SynchPresenceUpdates e);

        void onPresenceSynced(Presence presence);

        void onLocationChanged(LocationChangedEvent e);

        void onSettingsSync(SettingsSyncEvent e);

        void onChatMessageMarkers(ChatMessageMarkers e);

        void onChatMessageBatch(ChatMessageBatch chatMessageBatch);

        void onChatStateNotification(ChatStateNotificationHolder chatStateNotificationHolder);

        void onChatMessageSnapshot(ChatMessageSnapshot e);

        void onMessageId(MessageIdHolder e);

        void onMessageReaction(MessageReactionHolder e);

        void onChatMessageState(ChatMessageStateHolder e);

        void onLocationStatus(LocationStatusEvent e);

        void onExternalChannelChanged(ExternalChannelChangedEvent e);

        void onContactGroups(ContactGroupsEvent e);

        void onContactPresenceUpdate(PresenceUpdateEvent e);

        void onSynchLocationUpdates(SynchLocationUpdates e);

        void onContactsChanged(ContactsChangedEvent e);

        void onContactsRemoved(ContactsRemovedEvent e);

        void onSynchNotify(SynchNotifyEvent event);

        void onAudioSourceChanged(AudioSource audioSource);

        void onSensorReading(SensorReadingEvent event);

        void onSensorStatus(SensorStatusEvent event);

        void onContactState(ContactStateEvent event);

        void onAccountChanged(AccountChangedEvent event);

        void onFormState(FormState event);

        void onTaskUpdate(TaskUpdateHolder e);

        void onTaskAssigneeStatusUpdated(TaskAssigneeStatusUpdatedEvent e);

        void onTaskAssignmentRetraction(TaskAssignmentRetraction2 e);

        void onAudioRecovered();

        void onSynchLogout(SynchLogoutEvent e);

        void onCallStateChanged(CallStateChangedEvent e);

        void onHeadsetPlugged(HeadsetPluggedEvent e);

        void onBatteryLevelChanged(BatteryLevelChangedEvent e);

        void onSensorsRemoved(SensorsRemovedEvent e);

        void onSensorsUpdated(SensorsUpdatedEvent e);

        void onSynchUpdate(SynchUpdateEvent event);

        void onStringWrapper(StringWrapper e);

        void onContactMuteStateChanged(ContactMuteStateChangedEvent e);

        void onPttEvent(PttEvent e);

        void onTaskUpdated(TaskUpdatedEvent e);

        void onTaskRemoved(TaskRemovedEvent e);

        void onOrganizationProfile(OrganizationProfile organizationProfile);

        void onDialogState(DialogState e);

        void onDeviceAlert();

        void onXmppStateChanged(XmppStateEvent e);

    }

    /**
     * Chooses a route after a source appears (isActive true) or goes away (false); with a null
     * source it applies the default order. Active: the named source wins, except Bluetooth without
     * a connected headset, which becomes the speaker. Inactive: an active Bluetooth headset with
     * auto-play keeps Bluetooth. When the earpiece is neither the lost nor the current source, the
     * route falls back to the speaker, or, under the earpiece fallback setting, to headphones or
     * the earpiece. Otherwise it becomes the earpiece.
     */
    public void refreshAudioSource(final AudioSource audioSource, final boolean isActive) {
        Logger.logDebug(log, String.format("refreshAudioSource, audioSource %s isActive %s ", audioSource, Boolean.valueOf(isActive)));
        if (audioSource == null) {
            if (bluetoothManager.isHeadsetActive() && settingsProvider.getSettingsModel().isAutoPlayOnBluetooth()) {
                setAudioSource(AudioSource.BLUETOOTH);
            } else if (audioRouter.isWiredHeadsetOn()) {
                setAudioSource(AudioSource.HEADPHONES);
            } else {
                setAudioSource(AudioSource.SPEAKER);
            }
        } else if (isActive) {
            if (audioSource == AudioSource.BLUETOOTH && bluetoothManager.isHeadsetConnected()) {
                setAudioSource(AudioSource.BLUETOOTH);
            } else if (audioSource == AudioSource.HEADPHONES) {
                setAudioSource(AudioSource.HEADPHONES);
            } else if (audioSource == AudioSource.EARPIECE) {
                setAudioSource(AudioSource.EARPIECE);
            } else {
                setAudioSource(AudioSource.SPEAKER);
            }
        } else if (audioSource == AudioSource.BLUETOOTH && bluetoothManager.isHeadsetActive() && settingsProvider.getSettingsModel().isAutoPlayOnBluetooth()) {
            setAudioSource(AudioSource.BLUETOOTH);
        } else if (audioSource != AudioSource.EARPIECE && audioRouter.getAudioSource() != AudioSource.EARPIECE) {
            // Example: headphones are unplugged while routed to headphones, the fallback is
            // EARPIECE and no wired headset remains, which gives EARPIECE. With fallback SPEAKER,
            // the check below gives SPEAKER instead.
            if (audioRouter.getAudioSource() == AudioSource.BLUETOOTH || (audioSource == AudioSource.HEADPHONES && audioRouter.getAudioSource() == AudioSource.HEADPHONES)) {
                if (settingsProvider.getSettingsModel().getAudioSoursWhenBluetoothDisconnects() == AudioSource.EARPIECE) {
                    if (audioRouter.isWiredHeadsetOn()) {
                        setAudioSource(AudioSource.HEADPHONES);
                        Logger.logDebug(log, "refreshAudioSource, active audio source is = " + getCurrentlyUsedAudioSource().name());
                        return;
                    }
                    setAudioSource(AudioSource.EARPIECE);
                    Logger.logDebug(log, "refreshAudioSource, active audio source is = " + getCurrentlyUsedAudioSource().name());
                    return;
                }
            }
            // When headphones are unplugged while the route is something else, such as the
            // speaker, the route is left as it is.
            if (audioSource != AudioSource.HEADPHONES || audioRouter.getAudioSource() == AudioSource.HEADPHONES) {
                setAudioSource(AudioSource.SPEAKER);
            }
        } else {
            setAudioSource(AudioSource.EARPIECE);
        }
        Logger.logDebug(log, "refreshAudioSource, active audio source is = " + getCurrentlyUsedAudioSource().name());
    }

    public void changeAudioSourceOnCellularStart() {
        Logger.logDebug(log, "changeAudioSourceOnCellularStart");
        audioRouter.onCellularStart();
    }

    /**
     * Only calls stopRegistration on the SIP service. onEvent(RegisterEvent) calls it after six
     * counted failures.
     */
    public void restartSip() {
        sipService.stopRegistration();
    }

    /**
     * Waits 400 ms on the main handler, then applies the given source as active through
     * refreshAudioSource.
     */
    public void changeAudioSourceOnCellularEnd(final AudioSource audioSource) {

        handler.postDelayed(() -> activateAudioSource(audioSource), 400L);
    }

    /**
     * Sends the request through deleteFocusContact. It returns true only when the response, its
     * body and its succeeded flag are all non-null and succeeded is true.
     */
    public boolean assignContact(final String id) {
        ApiResponse<Boolean> updateFocusContact = retrofitManager.deleteFocusContact(id);
        return updateFocusContact != null
                && updateFocusContact.getBody() != null
                && updateFocusContact.getSucceeded() != null
                && updateFocusContact.getSucceeded();
    }

    public String getCurrentFocusContactId() {
        return voipService.getFocusContactId();
    }

    public void adjustVolume(boolean up) {
        audioRouter.adjustVolume(up);
    }

    /**
     * Replaces the listener; with null, most bus handlers drop their events.
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public boolean xmppIsConnected() {
        return this.xmppService.isConnectedAndAuthenticated();
    }

    /**
     * Unregisters the network helper and every listed receiver, ignoring any exception from a
     * single unregister. It then empties the list, so a repeat call does nothing more, and it
     * returns quietly when nothing was registered.
     */
    public void unregisterReceivers() {
        Logger.logInfo(log, "unregisterReceivers()" + ((this.receivers == null) ? null : Integer.valueOf(this.receivers.size())));
        NetworkCallbackReceiver networkCallbackReceiver = this.receiverHelper;
        if (networkCallbackReceiver != null) {
            networkCallbackReceiver.unregister();
            this.receiverHelper = null;
        }
        if (this.receivers == null) {
            return;
        }
        for (final BroadcastReceiver broadcastReceiver : (List<BroadcastReceiver>) this.receivers) {
            try {
                this.context.unregisterReceiver(broadcastReceiver);
            } catch (Exception ex) {
            }
        }
        this.receivers.clear();
    }

    /**
     * Mutes voice when presence is DND or away, or during a cellular call while PTT during
     * cellular calls is disabled. The second argument says whether DND caused the mute. Example:
     * away presence with no call gives setVoiceMuted(true, false); no presence and no call gives
     * (false, false).
     */
    public void updateVoipServiceEntireVoiceMuted() {
        final boolean dnd = this.xmppService.getCurrentPresence() != null && this.xmppService.getCurrentPresence().isDND();
        final boolean dndOrAway = this.xmppService.getCurrentPresence() != null && (dnd || this.xmppService.getCurrentPresence().isAway());
        if ((dndOrAway || (this.isDuringCellular() && !this.settingsProvider.getSettingsModel().isPttDuringCellularCall()))) {
            this.voipService.setVoiceMuted(true, dnd);
        } else {
            this.voipService.setVoiceMuted(false, false);
        }
    }

    public void updateVoipServiceMyUserPresenceChanged(final XmppStateEvent xmppStateEvent) {
        this.voipService.onPresenceChanged(xmppStateEvent);
    }

    public void setStartPresence(final Presence presence) {
        xmppService.setLocalPresence(presence);
    }

    public Presence getLastPresence() {
        return xmppService.getCurrentPresence();
    }

    public CallLogService getActivityService() {
        return activityService;
    }

    public ChatManager2 getChatService() {
        return chatService;
    }

    public Account getAccount() {
        return this.account;
    }

    public ContactServiceBase getContactsService() {
        return contactsService;
    }

    /**
     * Checked in priority order. With no network the result is No_Internet whatever the services
     * report. SIP Registered gives Connected even if XMPP is down, XMPP authenticated alone gives
     * Connecting_Voice, and neither gives Connecting.
     */
    public Connectivity getConnectivity() {
        if (!getAndroidConnectivityManager().getConnected()) {
            return Connectivity.No_Internet;
        }

        boolean xmppConnected = xmppService.isConnectedAndAuthenticated();
        RegisterState sipState = sipService.getRegisterState();

        if (sipState == RegisterState.Registered) {
            return Connectivity.Connected;
        }

        if (xmppConnected) {
            return Connectivity.Connecting_Voice;
        }

        return Connectivity.Connecting;
    }

    public LoginService getLoginService() {
        return loginService;
    }

    public DeviceInfo getLoginServiceUtils() {
        return loginServiceUtils;
    }

    public SettingsStore getSettingsProvider() {
        return settingsProvider;
    }

    public SipService getSipService() {
        return sipService;
    }

    public XmppService getXmppService() {
        return xmppService;
    }

    public ApplicationVersionsService getApplicationVersionsService() {
        return applicationVersionsService;
    }

    public LocationService getLocationService() {
        return locationService;
    }

    public BluetoothManager2 getBluetoothManager() {
        return bluetoothManager;
    }

    public PresenceService getPelbeRenPresenceManager() {
        return this.presenceManager;
    }

    public SendLogsHelper getSendLogsHelper() {
        return sendLogsHelper;
    }

    public TeamService getTeamService() {
        return teamService;
    }

    public TimeFrameService getTimeFrameService() {
        return timeFrameService;
    }

    /**
     * Fetches the task settings asynchronously. A null response, a null body and failures are all
     * ignored, leaving the stored settings unchanged.
     */
    public void getOrganizationsTaskSettings() {
        retrofitManager.getOrganizationTaskSettings(new ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse apiResponse) {
                if (apiResponse != null && apiResponse.getBody() != null) {
                    setOrganizationsAvailableTaskStatuses((OrganizationsTaskSettings) apiResponse.getBody());
                }
            }

            @Override
            public void onFailure(final Throwable t) {
            }
        });
    }

    /**
     * Fetches safe worker statuses asynchronously. A null response, a null body and failures are
     * ignored, so the stored list stays as it was.
     */
    public void getOrganizationSafeWorkerStatuses() {
        retrofitManager.getSafeWorkerStatuses(new ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse apiResponse) {
                if (apiResponse != null && apiResponse.getBody() != null) {
                    setOrganizationSafeWorkerStatuses(( (SafeWorkerStatusesResponse) apiResponse.getBody()).getStatuses());
                }
            }

            @Override
            public void onFailure(final Throwable t) {
            }
        });
    }

    /**
     * Full shutdown: clears every bus registration, stops Bluetooth and unregisters receivers. The
     * context stays set, so a later initialize call returns at its guard.
     */
    public void stop() {
        Logger.logInfo(log, "stop");
        this.resetSessionState(true);
        this.bluetoothManager.stop();
        this.unregisterReceivers();
    }

    public Date getLastActivityTime(final String contactId) {
        return this.xmppService.getLastActivityDate(contactId);
    }

    public SensorService getSensorService() {
        return this.sensorService;
    }

    public SipEventLogger getSipLogger() {
        return this.sipLogger;
    }

    /**
     * Cancels the alarm when not allowed or when no user token is stored. Otherwise it schedules
     * the alarm after the account's logoutAfter minutes; for example, 15 becomes 900000 ms. With
     * no account, or a missing or non-positive value, any existing alarm is left as it is.
     */
    public void initAutomaticallyLogout(boolean allowed) {
        if (!allowed || TextUtils.isEmpty(this.settingsProvider.getSettingsModel().getUserToken())) {
            AutoLogoutAlarm.Scheduler.cancelAutoLogout(this.context);
            return;
        }
        if (this.getAccount() != null
                && this.getAccount().getLogoutAfter() != null
                && this.getAccount().getLogoutAfter() > 0) {

            AutoLogoutAlarm.Scheduler.scheduleAutoLogout(this.context, TimeUnit.MINUTES.toMillis(this.getAccount().getLogoutAfter()));
        }
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isInAirplaneMode() {
        return airplaneMode;
    }

    public PlacesManager getPlacesManager() {
        return placesManager;
    }


    public MapEntityService getMapEntityService() {
        return this.mapEntityService;
    }


    /**
     * On API 33 and above, receivers are registered as not exported, so broadcasts from other apps
     * are not delivered to them. Older versions use the two-argument overload.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    /**
     * In offline mode it unpauses and starts SIP and XMPP, then connects with the given type;
     * otherwise only the XMPP presence type changes. resetSessionState calls this with Connected,
     * so teardown also ends offline mode.
     */
    public void setPresenceType(final PresenceType offline) {
        if (offlineMode) {
            offlineMode = false;
            this.sipService.setRegistrationPaused(false);
            this.xmppService.setPresenceStopped(false);
            this.sipService.start();
            this.xmppService.setPresenceTypeAndConnect(offline);
        } else {
            this.xmppService.setPresenceType(offline, true);
        }
    }

    /**
     * Edits a copy of the current presence, so the stored presence changes only through
     * applyPresence. The start time is written to the status object in seconds. A current presence
     * must exist.
     */
    public void setPresenceStatus(final PresenceStatus status) {
        final Presence copy = this.getLastPresence().copy();
        status.setStartTime(System.currentTimeMillis() / 1000L);
        copy.addPresenceStatus(status);
        this.xmppService.applyPresence(copy, true);
    }

    /**
     * Removes the status from a copy of the current presence and applies it. A current presence
     * must exist.
     */
    public void removePresenceStatus(final PresenceStatus status) {
        final Presence copy = this.getLastPresence().copy();
        copy.removePresenceStatus(status);
        this.xmppService.applyPresence(copy, true);
    }

    /**
     * Adds the emergency status unless an SOS emergency is already set. If presence is DND
     * afterwards, the listener is told Dnd, which requires a listener to be set.
     */
    public void setEmergencyPresenceMode() {
        if (this.getLastPresence() != null && this.getLastPresence().isEmergencySos()) {
            return;
        }
        this.setPresenceStatus(PresenceStatus.emergency);
        if (this.xmppService.getCurrentPresence().isDND()) {
            this.listener.onPresenceTypeChanged(PresenceType.Dnd);
        }
    }

    /**
     * Adds the man-down status; it is skipped only when a presence exists and already flags
     * man-down.
     */
    public void setEmergencyManDownPresenceMode() {
        if (this.xmppService.getCurrentPresence() != null && this.getLastPresence().isEmergencyManDown()) {
            return;
        }
        this.setPresenceStatus(PresenceStatus.emergencyManDown);
    }

    /**
     * Needs a current presence. When that presence is DND, it switches to Connected, which also
     * ends offline mode.
     */
    public void exitDndMode() {
        if (!this.xmppService.getCurrentPresence().isDND()) {
            return;
        }
        this.setPresenceType(PresenceType.Connected);
    }

    /**
     * True only when a response arrives and its body is true.
     */
    public boolean updateServerWhenFocusMode(final String focusModeContactId, final boolean enableRadioMode) {
        final ApiResponse<Boolean> updateFocusMode = this.retrofitManager.setFocusMode(focusModeContactId, enableRadioMode);
        return updateFocusMode != null && updateFocusMode.getBody() != null && updateFocusMode.getBody();
    }

    public void closeXmpp() {
        this.xmppService.logout(false);
    }

    public boolean getHeadphoneState() {
        return this.audioRouter.isWiredHeadsetOn();
    }

    /**
     * Compares the auto-play flag of the stored and new settings before storing the new ones.
     * Turning it on while a headset is active moves audio to Bluetooth, and turning it off
     * reapplies the current route through setAudioSource. The log level is applied before the
     * settings are stored.
     */
    public void refreshSettings(final SettingsModel settingsModel) {
        if (this.settingsProvider.getSettingsModel().isAutoPlayOnBluetooth() != settingsModel.isAutoPlayOnBluetooth()) {
            if (settingsModel.isAutoPlayOnBluetooth()) {
                if (this.bluetoothManager.isHeadsetActive()) {
                    this.setAudioSource(AudioSource.BLUETOOTH);
                }
            } else {
                this.setAudioSource(this.audioRouter.getAudioSource());
            }
        }

        Logger.setLogLevel(settingsModel.getLogLevel());
        this.settingsProvider.updateSettings(settingsModel);
    }

    /**
     * Returns at once when the manager was never initialized or has already logged out. Otherwise
     * it clears each service's local data, empties the log files, deletes the push token, cached
     * roster versions and OAuth details, and logs XMPP out when allow is true.
     * resetSessionState(false) then unsubscribes this object while other subscribers stay.
     * Receivers are unregistered and the context is cleared last, so initialize can run again.
     */
    public void logout(boolean allow) {
        if (this.context == null) {
            return;
        }

        this.contactsService.clearAll();
        this.activityService.stop();
        this.chatService.clearAll();
        this.retrofitManager.stop();
        this.presenceManager.stop();
        this.locationService.stop();
        this.mapsService.stop();
        this.applicationVersionsService.stop();
        this.sessionService.clearLastUpdateDate();
        this.mapEntityService.clear();
        this.sensorService.reset();
        this.timeFrameService.clearFrames();
        this.teamService.clearLocalData();
        this.deleteLogFiles();
        deleteFcmToken();
        clearCachedRosterVersions(context);
        this.loginService.deleteOAuthDetails();


        if (allow) {
            this.xmppService.logout(true);
        }

        this.resetSessionState(false);
        this.unregisterReceivers();
        this.context = null;
    }

    /**
     * Empties each file in the logs folder by overwriting it with nothing; the files themselves
     * remain. Any exception ends the loop and is ignored.
     */
    public void deleteLogFiles() {
        try {
            final File[] listFiles = new File(this.context.getFilesDir(), "logs").listFiles();
            if (listFiles != null) {
                for (final File file : listFiles) {
                    final FileWriter fileWriter = new FileWriter(file);
                    fileWriter.write("");
                    fileWriter.flush();
                    fileWriter.close();
                }
            }
        } catch (Exception ex) {
        }
    }

    public AudioSource getCurrentlyUsedAudioSource() {
        return this.audioRouter.getAudioSource();
    }

    /**
     * Starts Bluetooth SCO only when Bluetooth is chosen while PTT is pressed or a speaker is
     * active; any other source only sets the route.
     */
    public void setAudioSource(final AudioSource audioSource) {
        Logger.logDebug(log, String.format("setAudioSource, audioSource %s", audioSource));
        this.audioRouter.setAudioSource(audioSource);
        if (audioSource == AudioSource.BLUETOOTH && (this.voipService.isPttPressed() || this.voipService.hasActiveSpeaker())) {
            this.audioRouter.startBluetoothSco();
        }
    }

    /**
     * Needs the account to be set. External PTT is toggled only when the PTT lock setting is
     * enabled.
     */
    public void toggleHeadphonesButton() {
        if (this.account.getAccountSettings().isPTTLock()) {
            this.voipService.toggleExternalPtt();
        }
    }

    /**
     * True when no access token is held, as after resetSessionState cleared it.
     */
    public boolean isAccessTokenUnauthorized() {
        return this.retrofitManager.getAccessToken() == null;
    }

    /**
     * Uses the AWS environment name.
     */
    public void initialize(final Context context) {
        this.initialize(context, EnvironmentType.AWS.name());
    }

    /**
     * Runs only when the context implements Listener. It must also implement
     * LoginService.LoginCallback, because it is cast to that at the end. An unknown or null name
     * falls back to AWS through the caught exception.
     */
    public void initialize(final Context context, final String environmentName) {
        if (!(context instanceof Listener)) {
            return;
        }
        TransportType sipTransportType = TransportType.TLS;
        EnvironmentType environmentType;
        try {
            environmentType = EnvironmentType.valueOf(environmentName.toUpperCase());
        } catch (Exception e) {
            environmentType = EnvironmentType.AWS;
        }

        // Defaults are the stage subdomain, the default host and the default proxy port, and each
        // case overrides some of them. PCL_STAGE keeps all three, and three developer cases also
        // change the proxy port. Any environment without its own case, including AWS, uses the aws
        // subdomain.
        String host = "ptt.carrier-one.example";
        String subdomain = "stage";
        String portFrom = "50061";
        switch (environmentType) {
            case INTEL -> {
                subdomain = "tenant-a";
                host = "cloud-one.example";
            }
            case STAGE -> host = "cloud-one.example";
            case PCL_PROD -> subdomain = "";
            case DEV -> {
                subdomain = "dev";
                host = "cloud-one.example";
            }
            case SYNCH_IL -> {
                subdomain = "";
                host = "cloud-two-il.example";
            }
            case AIRSYS -> {
                subdomain = "tenant-b";
                host = "cloud-one.example";
            }
            case BLUE_WHITE -> {
                subdomain = "tenant-c";
                host = "cloud-one.example";
            }
            case VODAFONE_NEW_BERRY -> {
                subdomain = "";
                host = "lab-a.carrier-two.example";
            }
            case HCT -> {
                subdomain = "";
                host = "ptt.carrier-three.example";
            }
            case TEST_INTERNAL -> {
                subdomain = "";
                host = "ptt.internal.example";
            }
            case DEMO_LAPTOP -> {
                subdomain = "";
                host = "laptop.demo.cloud-one.example";
            }
            case MPN_MOBILE -> {
                subdomain = "";
                host = "mobile.cloud-one.example";
            }
            case MPN_DEMO, VODAFONE_MPN_DEMO -> {
                subdomain = "";
                host = "mobile.demo.cloud-two.example";
            }
            case VF_DUSSELDORF_LAB -> {
                subdomain = "";
                host = "ptt-test.lab-host.example";
            }
            case VODAFONE_CENTRICA -> {
                subdomain = "";
                host = "ptt.customer-one.example";
            }
            case VODAFON_EAVON_LAB -> {
                subdomain = "";
                host = "lab-b.carrier-two.example";
            }
            case VODAFONE_STAGE -> {
                subdomain = "";
                host = "cloud-one.example";
            }
            case TEST -> {
                subdomain = "test";
                host = "cloud-one.example";
            }
            case PCL_STAGE -> {
                // stage prefix on the default host
            }
            case JOEY -> {
                subdomain = "dev-one";
                portFrom = "50610";
                host = "cloud-one.example";
            }
            case BARASH -> {
                subdomain = "dev-two";
                portFrom = "50611";
                host = "cloud-one.example";
            }
            case MICHAEL -> {
                subdomain = "dev-three";
                portFrom = "50612";
                host = "cloud-one.example";
            }
            default -> {
                subdomain = "aws";
                host = "cloud-one.example";
            }
        }
        // A non-empty subdomain gains a hyphen and goes in front of the api label, while an empty
        // one adds nothing. Example: dev gives the prefix dev- before api.
        String customEnv = subdomain.isEmpty() ? subdomain : subdomain + "-";
        final  String ApiGateway = String.format("https://%sapi.%s", customEnv, host);
        // A fresh settings model: verbose logging, DTMF PTT and TLS, with ports and the registrar
        // and proxy flags read from resources.
        SettingsModel settingsModel = new SettingsModel();
        settingsModel.getOrganizationUrls().setApiGatewayUrl(ApiGateway);
        settingsModel.setLogLevel(Logger.LogLevel.VERBOSE);
        settingsModel.setProxyPort(portFrom);
        settingsModel.setRegisterPort(context.getString(R.string.registrarPort));
        settingsModel.setPttType(PttType.DTMF);
        settingsModel.setSipTransportType(sipTransportType);
        // Short.parseShort throws if the transportPort resource is not a valid short.
        settingsModel.setTransportPort(Short.parseShort(context.getString(R.string.transportPort)));
        settingsModel.setUseRegistrar(context.getResources().getBoolean(R.bool.isUseRegistrar));
        settingsModel.setUseProxy(context.getResources().getBoolean(R.bool.useProxy));
        // Firebase is initialized before the three-argument initialize starts the services.
        FirebaseApp.initializeApp(context);
        this.initialize(context, settingsModel, (Listener)context);
        loginService.initialize((LoginService.LoginCallback)context);
    }

    /**
     * Runs only while the context field is null, so it runs once per logout cycle. The handler and
     * listener are assigned first. Settings are stored before registerAll, so sticky handlers that
     * run during registration, such as the AccountEvent one, use them. The context is assigned
     * only after bus registration.
     */
    public void initialize(final Context context, final SettingsModel settingsModel, final Listener listener) {
        if (this.context != null) {
            return;
        }
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.sipService.start();
        this.settingsProvider.updateSettings(settingsModel);
        EventBusRegistry.registerAll(this);
        this.context = context;

        Logger.enableCrashReporting(context);
        Logger.setLogLevel(settingsModel.getLogLevel());
        this.sipLogger.register();
        this.teamService.initDatabase();
        this.contactsService.initialize();
        this.xmppService.start();
        this.voipService.markShutdown();
        this.androidConnectivityManager.unregister();
        this.locationService.initialize();
        this.mapsService.register();
        this.activityService.start();
        this.bluetoothManager.initialize();
        this.chatService.loadConversations();
        this.presenceManager.start();
        this.mapEntityService.loadCaches();
        this.sensorService.start();
        this.eventCollectingService.scheduleSendEvents();
        this.bluetoothManager.start();
        // Receivers are registered after the context is set, since registerReceiver uses it.
        this.registerBroadcastReceivers();
        // The route is restored after the Bluetooth manager has started, using the settings passed
        // in.
        this.restoreLastAudioSource(settingsModel);
        this.timeFrameService.reloadFramesIfNeeded();
        this.onInitialized(context);
    }
}
