/*
 * Collects device state (battery, network, signal, Bluetooth, GPS, location, assigned tasks and
 * status tags) from event-bus events and publishes it over XMPP as separate payloads: synch
 * presence, device data, location, app data and a fuller PelbeRen presence. Triggers are
 * debounced: each schedule or request method cancels and reposts a 500 ms runnable on a
 * main-looper Handler, so bursts collapse into one publish. start() also arms five-minute timeouts
 * that republish presence and location, and each presence or location run pushes its timeout back.
 * Every publish entry method returns early until start() sets started, and also when no user id is
 * present. initState() must run after the collaborator fields are assigned, because it reads them
 * and registers for events.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.pelberen.sdk.R;
import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.models.BluetoothStatus;
import com.pelberen.sdk.models.ConnectionType;
import com.pelberen.sdk.models.Connectivity;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.GpsStatus;
import com.pelberen.sdk.models.NetworkType;
import com.pelberen.sdk.models.WifiStatus;
import com.pelberen.sdk.models.entities.AssigneeItem;
import com.pelberen.sdk.models.entities.TaskEntity;
import com.pelberen.sdk.models.location.ExtendLocation;
import com.pelberen.sdk.models.location.UserLocationMethod;
import com.pelberen.sdk.models.presence.Presence;
import com.pelberen.sdk.models.presence.PresenceStatus;
import com.pelberen.sdk.models.presence.SynchAppDataModel;
import com.pelberen.sdk.models.presence.SynchDeviceDataModel;
import com.pelberen.sdk.models.presence.SynchLocationModel;
import com.pelberen.sdk.models.presence.SynchPresenceModel;
import com.pelberen.sdk.models.presence.TagItem;
import com.pelberen.sdk.models.presence.TaskItem;
import com.pelberen.sdk.models.presence.PelbeRenPresence;
import com.pelberen.sdk.models.userProfile.CellularStatus;
import com.pelberen.sdk.services.xmpp.PresenceChangedEvent;
import com.pelberen.sdk.services.xmpp.Show;
import com.pelberen.sdk.services.xmpp.XmppService;

import app.bluetooth.BluetoothManager2;
import app.core2.BasePermissions;
import app.core2.SettingsStore;
import app.helpers.EventBusRegistry;
import app.helpers.NetworkUtils;
import app.intent2.BatteryLevelChangedEvent;
import app.intent2.NetworkChangedEvent;
import app.location2.LocationService;
import app.events.AdapterPowerEvent;
import settings.SettingsChangedEvent;
import app.account.events.LocationStatusEvent;
import app.account.events.LocationUpdateEvent;
import mapentity.MapEntityService;
import syncevents.GetMessagesUseCase;
import syncevents.TaskListUpdatedEvent;
import app.tasks.TaskRemovedEvent;
import tasks.TaskStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;
import org.greenrobot.eventbus.Subscribe;

public class PresenceService {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("PelbeRenPresenceService");

    /**
     * Period of the timeout republish: 5 minutes = 300000 ms. Each real presence or location run
     * reposts the timeout, so it only fires after this long without a publish.
     */
    private final long publishIntervalMillis = TimeUnit.MINUTES.toMillis(5);

    /**
     * Runs on the main looper, so every posted runnable and the state it reads stay on the main
     * thread. Presence uses one handler for both its timeout and its debounced run.
     */
    Handler presenceHandler = new Handler(Looper.getMainLooper());

    /**
     * The timeout goes through requestPresencePublish, so it is debounced and gated like any other
     * trigger.
     */
    private final Runnable presenceTimeoutTask = this::requestPresencePublish;

    Handler locationHandler = new Handler(Looper.getMainLooper());

    /**
     * Uses the gated scheduler, so after stop() or without a user id the timeout does nothing.
     */
    private final Runnable locationTimeoutTask = this::scheduleSynchLocationPublish;

    /**
     * Device data has no periodic timeout; this handler only carries the debounced device run.
     */
    Handler deviceHandler = new Handler(Looper.getMainLooper());

    Context context;

    XmppService xmppService;

    LocationService locationTracker;

    BluetoothManager2 bluetoothMonitor;

    TelephonyManager telephonyManager;

    WifiManager wifiManager;

    BasePermissions permissions;

    ConnectivityManager connectivityManager;

    SettingsStore userSession;

    /**
     * Location-free copy of the last presence taken from a PresenceChangedEvent. Its only use is
     * to detect emergency or safe-worker transitions. initState seeds it with the service's own
     * instance.
     */
    private Presence presence;

    /**
     * The instance last delivered by PresenceChangedEvent, compared by reference so a repeated
     * delivery of the same object is dropped.
     */
    private Presence lastEventPresence;

    /**
     * Availability sent as the current one in the last synch presence. The next synch presence
     * sends it as the previous one. It is null until the first publish.
     */
    private Show currentShow;

    MapEntityService taskRepository;

    private ConnectionType connectionType;

    /**
     * Last full PelbeRen presence sent. The offline snapshot reuses its GPS status.
     */
    private PelbeRenPresence lastPresence;

    private boolean wifiEnabled;

    private boolean mobileEnabled;

    private boolean bluetoothEnabled;

    /**
     * Starts at 0 until the first battery event. A value of -1 is treated as unknown and never
     * counts as low. Values of 20 or below count as low, so the initial 0 does too.
     */
    private int batteryLevel = 0;

    /**
     * setConnectivity uses Unknown to tell whether a previous value was ever set.
     */
    private Connectivity connectivity = Connectivity.Unknown;

    private NetworkType networkType;

    /**
     * A value of -1 is treated as unknown. Values of 0 or 1 count as low.
     */
    private int signalLevel = 0;

    /**
     * Either "operator (country)" or empty.
     */
    private String networkName = "";

    /**
     * Attached to PelbeRen presence payloads. It is only set through setApplicationData with
     * storeOnly true, or cleared to "" by a null argument.
     */
    private String applicationData = null;

    /**
     * Battery percentages that schedule a device-data publish when the level lands exactly on one
     * of them. For example, 75 triggers a publish and 74 does not.
     */
    private final List signalLevels = new ArrayList<>(Arrays.asList(1, 5, 10, 25, 50, 75, 100));

    private boolean started;

    /**
     * One TaskItem per assignment of the current user. TaskRemovedEvent and TaskStatus edit this
     * list in place, and the other handlers replace it.
     */
    private List tasks = new ArrayList<>();

    /**
     * Tags sent in the last synch presence, or null before one. They are sent back as the previous
     * tags and reused by offline snapshots.
     */
    private List tags;

    /**
     * Holds the last LocationStatusEvent.isEnabled value. It is only used to drop repeated events.
     */
    private boolean xmppConnected;

    /**
     * Result of shouldShareLocation at start() or at the last detected change. It is sent in every
     * synch presence model.
     */
    private boolean locationSharing;

    private String userTypeId;

    /**
     * Debounced work runnables. They are posted 500 ms after the last trigger, and cancelTimers
     * removes them.
     */
    private final Runnable presencePublishTask = this::runSynchPresencePublish;

    private final Runnable locationPublishTask = this::runSynchLocationPublish;

    private final Runnable devicePublishTask = this::runSynchDevicePublish;

    /**
     * Off when mobile data is disabled. On when Wi-Fi is enabled and the active type is Wi-Fi.
     * null for Wi-Fi or no network in any other case. Otherwise Connected. Example: mobile on,
     * Wi-Fi off, cellular network type gives Connected.
     */
    private CellularStatus cellularStatus() {
        if (!mobileEnabled) {
            return CellularStatus.Off;
        } else if (wifiEnabled && networkType == NetworkType.NETWORK_TYPE_WIFI) {
            return CellularStatus.On;
        } else if (networkType == NetworkType.NETWORK_TYPE_WIFI || networkType == NetworkType.NETWORK_TYPE_NONE) {
            return null;
        } else {
            return CellularStatus.Connected;
        }
    }

    /**
     * Connected needs Wi-Fi enabled and the active connection to be Wi-Fi. Wi-Fi enabled while the
     * phone is on mobile data gives On.
     */
    private WifiStatus wifiStatus() {
        if (!wifiEnabled) {
            return WifiStatus.Off;
        } else if (connectionType == ConnectionType.Wifi) {
            return WifiStatus.Connected;
        } else {
            return WifiStatus.On;
        }
    }

    public NetworkType networkType() {
        // A connected Wi-Fi wins. Otherwise the active network is classified by NetworkUtils.
        return wifiStatus() == WifiStatus.Connected ? NetworkType.NETWORK_TYPE_WIFI : NetworkUtils.getNetworkType(connectivityManager.getActiveNetworkInfo());
    }

    /**
     * Gives None when there is no active network. Gives Unknown for active types other than mobile
     * or Wi-Fi.
     */
    private ConnectionType connectionType() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConnectionType connectionType = ConnectionType.Unknown;
        if (network == null) {
            connectionType = ConnectionType.None;
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            connectionType = ConnectionType.Mobile;
        } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            connectionType = ConnectionType.Wifi;
        }
        return connectionType;
    }

    /**
     * Calls getMobileDataEnabled by reflection on the manager's runtime class. Any failure is
     * logged and yields false, so mobile data then counts as off. It fetches its own manager
     * through context, so context must already be set.
     */
    private boolean isMobileDataEnabled() {
        ConnectivityManager conectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conectivityManager != null) {
            try {

                Class conectivityManagerClass =
                        Class.forName(conectivityManager.getClass().getName());

                Method method = conectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");

                // Allows the call through reflection even when the method isn't accessible to this
                // class.
                method.setAccessible(true);

                return (Boolean) method.invoke(conectivityManager);

            } catch (Exception e) {
                Logger.logError(LOG, e.getMessage());
            }
        }

        return false;
    }

    private boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * On API 30 and later, the device's own level scale is used. Earlier versions bucket the RSSI
     * into 0 to 4. So levels from different OS versions are not on the same scale.
     */
    private int wifiSignalLevel() {
        int level = 0;

        if (wifiManager.getConnectionInfo() != null) {
            int rssi = wifiManager.getConnectionInfo().getRssi();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                level = wifiManager.calculateSignalLevel(rssi);
            } else {
                level = WifiManager.calculateSignalLevel(rssi, 5);
            }
        }
        return level;
    }

    /**
     * Reads Wi-Fi strength when Wi-Fi is connected, otherwise cellular strength. It stays 0 when
     * neither source is available.
     */
    private int signalLevel() {
        int level = 0;
        if (wifiStatus() == WifiStatus.Connected) {
            level = wifiSignalLevel();
        } else if (telephonyManager.getSignalStrength() != null) {
            level = telephonyManager.getSignalStrength().getLevel();
        }
        return level;
    }

    /**
     * Connected needs both Bluetooth enabled and a connected headset.
     */
    private BluetoothStatus buildBluetoothStatus() {
        if (!bluetoothEnabled) {
            return BluetoothStatus.Off;
        } else if (bluetoothMonitor.isHeadsetConnected()) {
            return BluetoothStatus.Connected;
        }
        return BluetoothStatus.On;
    }

    /**
     * Formats a name whenever either part is present. The missing part is left empty, so an empty
     * operator name with country "de" gives " (de)".
     */
    private String networkName() {
        String networkName = "";

        if (!TextUtils.isEmpty(telephonyManager.getNetworkOperatorName()) || !TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
            networkName = String.format("%s (%s)", telephonyManager.getNetworkOperatorName(), telephonyManager.getNetworkCountryIso());
        }

        return networkName;
    }

    /**
     * Returns null unless the tracker says to track. An emergency or safe worker with no notified
     * location falls back to the tracker's current location.
     */
    private ExtendLocation currentLocation() {
        ExtendLocation currentLocation = null;
        if (locationTracker.shouldTrack()) {
            currentLocation = locationTracker.getLastNotifiedLocation();
        }

        // emergency or safe workers fall back to the current location
        if (currentPresence() != null && currentPresence().isEmergencyOrSafeWorker()
                && locationTracker.getLastNotifiedLocation() == null && locationTracker.getCurrentLocation() != null) {
            currentLocation = locationTracker.getCurrentLocation();
        }
        return currentLocation;
    }

    /**
     * Adds one item for each assignee entry whose id matches the current user. A user listed twice
     * on a task gets two items. The status id comes from the last element of that entry's
     * statuses, or null if there are none.
     */
    private List buildTaskItems() {
        List taskItems = new ArrayList<>();

        for (TaskEntity task : taskRepository.getUserTasks()) {
            if (task.getAssignees() == null) {
                continue;
            }

            for (AssigneeItem s : task.getAssignees()) {
                if (s.getId() == null || !s.getId().equals(userSession.getAccountSettings().getUserId())) {
                    continue;
                }
                String statusId = s.getStatuses() != null && !s.getStatuses().isEmpty() ? s.getStatuses().get(s.getStatuses().size() - 1).getStatusId() : null;
                taskItems.add(new TaskItem(task.getId(), task.getDisplayName(), statusId));
            }
        }
        return taskItems;
    }

    /**
     * Copies the current presence statuses into tags. The low-battery, low-signal and no-GPS
     * statuses are held back and re-added only if their condition still holds, which keeps their
     * original start time. New tags are stamped in epoch seconds. Example: battery 15 with no
     * existing lowBattery status adds a new tag stamped now.
     */
    private List buildTagItems(Task task) {
        List tagItems = new ArrayList<>();
        TagItem low_batt = null;
        TagItem low_network = null;
        TagItem no_gps = null;

        // add existing presence statuses
        if (currentPresence() != null) {
            for (PresenceStatus status : currentPresence().getPresenceStatuses()) {
                if (status.getId().equals(PresenceStatus.lowBattery.getId())) {
                    low_batt = new TagItem(status.getId(), 1, status.getStartTime());
                } else if (status.getId().equals(PresenceStatus.lowSignal.getId())) {
                    low_network = new TagItem(status.getId(), 1, status.getStartTime());
                } else if (status.getId().equals(PresenceStatus.noSignal.getId())) {
                    no_gps = new TagItem(status.getId(), 1, status.getStartTime());
                } else {
                    tagItems.add(new TagItem(status.getId(), status.getStartTime(), 1, status.getDuration(), status.getRefID(), status.getDescription()));
                }
            }
        }

        // add low battery tag
        if (batteryLevel != -1 && batteryLevel <= 20) {
            if (low_batt != null) {
                tagItems.add(low_batt);
            } else {
                tagItems.add(new TagItem(PresenceStatus.lowBattery.getId(), 1, System.currentTimeMillis() / 1000));
            }
        }

        // add low signal tag
        if (signalLevel != -1 && signalLevel <= 1) {
            if (low_network != null) {
                tagItems.add(low_network);
            } else {
                tagItems.add(new TagItem(PresenceStatus.lowSignal.getId(), 1, System.currentTimeMillis() / 1000));
            }
        }

        // add no gps tag
        if (task.getResult() == GpsStatus.noSignal) {
            if (no_gps != null) {
                tagItems.add(no_gps);
            } else {
                tagItems.add(new TagItem(PresenceStatus.noSignal.getId(), 1, System.currentTimeMillis() / 1000));
            }
        }
        return tagItems;
    }

    /**
     * Reads the XMPP service on each call, so consecutive calls may see different presences.
     */
    private Presence currentPresence() {
        return xmppService.getCurrentPresence();
    }

    /**
     * Cancels any pending debounced presence run. It then sends a synch presence with unavailable
     * as current, plus the offline PelbeRen snapshot. currentShow becomes unavailable, so the next
     * synch publish reports it as the previous value. The five-minute timeouts keep running.
     */
    private void publishOfflinePresence() {
        if (!started) {
            return;
        }
        // Ignore without user session
        if (userSession == null || userSession.getAccountSettings() == null
                || TextUtils.isEmpty(userSession.getAccountSettings().getUserId())) {
            Logger.logWarn(LOG, "publishOfflinePresence() - aborting, no user id");
            return;
        }

        try {
            presenceHandler.removeCallbacks(presencePublishTask);
            xmppService.publishSynchPep(buildSynchPresenceModel(), true);
            xmppService.publishPelbeRenPresence(buildPresence(), true);

            currentShow = Show.unavailable;
        } catch (Exception e) {
            Logger.logErrorWithThrowable(LOG, "publishOfflinePresence() Error:", e);
        }
    }

    /**
     * Sharing needs location permission, GPS enabled, and either the Always method or the Limited
     * method while limited location is active.
     */
    private boolean shouldShareLocation() {
        return permissions.canUseLocation() && locationTracker.isGpsEnabled()
                && (userSession.getSettingsModel().getUserLocationMethod() == UserLocationMethod.Always
                    || (userSession.getSettingsModel().getUserLocationMethod() == UserLocationMethod.Limited
                            && locationTracker.limitedLocationActive));
    }

    /**
     * Repeated calls within 500 ms collapse into one run. Example: battery and network events 100
     * ms apart give one device publish 500 ms after the second event.
     */
    private void scheduleSynchDevicePublish() {
        if (!started) {
            return;
        }

        if (userSession == null || userSession.getAccountSettings() == null
                || TextUtils.isEmpty(userSession.getAccountSettings().getUserId())) {
            Logger.logWarn(LOG, "publishSynchDeviceData() - aborting, no user id");
            return;
        }

        deviceHandler.removeCallbacks(devicePublishTask);
        deviceHandler.postDelayed(devicePublishTask, 500);
    }

    /**
     * Also the target of the location timeout, so the periodic republish goes through the same
     * gates and debounce.
     */
    private void scheduleSynchLocationPublish() {
        if (!started) {
            return;
        }

        if (userSession == null || userSession.getAccountSettings() == null
                || TextUtils.isEmpty(userSession.getAccountSettings().getUserId())) {
            Logger.logWarn(LOG, "publishSynchLocation() - aborting, no user id");
            return;
        }

        locationHandler.removeCallbacks(locationPublishTask);
        locationHandler.postDelayed(locationPublishTask, 500);
    }

    private void requestPresencePublish() {
        publishSynchPresence(false);
    }

    /**
     * This is an offline snapshot: availability is forced to unavailable, location is null, and
     * tags are the last published ones. GPS status is reused from the last PelbeRen publish, or
     * Unknown if there was none.
     */
    private PelbeRenPresence buildPresence() {
        PelbeRenPresence p = new PelbeRenPresence();
        p.setTimestamp(System.currentTimeMillis() / 1000);
        p.setOrgId(userSession.getAccountSettings().getOrgId());
        p.setUserId(userSession.getAccountSettings().getUserId());
        p.setDisplayName(userSession.getAccountSettings().getDisplayName());

        p.setBatteryLevel(batteryLevel);
        p.setBluetoothStatus(buildBluetoothStatus());
        p.setGpsStatus(lastPresence != null ? lastPresence.getGpsStatus() : GpsStatus.Unknown);
        p.setNetworkType(networkType);
        p.setWifiStatus(wifiStatus());
        p.setCellularStatus(cellularStatus());
        p.setSignalLevel(signalLevel);
        p.setNetworkName(networkName);
        p.setApplicationData(applicationData);
        p.setAvailability(Show.unavailable);
        p.setTags(tags);
        p.setLocation(null);
        p.setTasks(tasks);
        p.setUserTypeId(userTypeId);
        return p;
    }

    /**
     * The chain runs asynchronously: whenLocationReady, then sendPresence, then the GPS-status
     * request, then publishPelbeRenPresenceData. The started and user-id checks happen only here,
     * not when the chain finishes.
     */
    private void publishPelbeRenPresence() {
        if (!started) {
            return;
        }

        if (userSession == null || userSession.getAccountSettings() == null
                || TextUtils.isEmpty(userSession.getAccountSettings().getUserId())) {
            Logger.logWarn(LOG, "publishPelbeRenPresence() - aborting presence publish, no user id");
            return;
        }

        whenLocationReady(this::sendPresence);
    }

    /**
     * Removing before posting keeps a second start() from leaving two timeouts queued.
     */
    private void startTimers() {
        presenceHandler.removeCallbacks(presenceTimeoutTask);
        locationHandler.removeCallbacks(locationTimeoutTask);

        presenceHandler.postDelayed(presenceTimeoutTask, publishIntervalMillis);
        locationHandler.postDelayed(locationTimeoutTask, publishIntervalMillis);
    }

    /**
     * Removes only the periodic timeouts; cancelTimers handles the pending debounced runs.
     */
    private void stopTimers() {
        presenceHandler.removeCallbacks(presenceTimeoutTask);
        locationHandler.removeCallbacks(locationTimeoutTask);
    }

    private void cancelTimers() {
        presenceHandler.removeCallbacks(presencePublishTask);
        locationHandler.removeCallbacks(locationPublishTask);
        deviceHandler.removeCallbacks(devicePublishTask);
    }

    /**
     * An emergency or safe worker without a notified location first requests a fresh fix, and the
     * listener runs once that request reports back. Otherwise the source completes at once.
     */
    private void whenLocationReady(OnCompleteListener listener) {
        TaskCompletionSource tcs = new TaskCompletionSource<>();
        tcs.getTask().addOnCompleteListener(listener);

        if (currentPresence() != null && currentPresence().isEmergencyOrSafeWorker() && locationTracker.getLastNotifiedLocation() == null) {
            locationTracker.requestLocation(task -> markLocationReady(tcs, task));
        } else {
            tcs.setResult(true);
        }
    }

    /**
     * If the task passed back is not complete, the source stays pending and this trigger's
     * presence is never sent.
     */
    private static void markLocationReady(TaskCompletionSource tcs, Task task) {
        if (task.isComplete()) {
            tcs.setResult(true);
        }
    }

    /**
     * The location task's result is ignored; it only gates the GPS-status request.
     */
    private void sendPresence(Task task) {
        locationTracker.requestGpsStatus(this::publishPelbeRenPresenceData);
    }

    /**
     * Builds the live presence from cached fields plus the GPS status in task. The lists are
     * passed as held. Unlike the synch path, it does not update tags or currentShow; it records
     * only lastPresence.
     */
    private void publishPelbeRenPresenceData(Task task) {
        PelbeRenPresence p = new PelbeRenPresence();
        p.setTimestamp(System.currentTimeMillis() / 1000);
        p.setOrgId(userSession.getAccountSettings().getOrgId());
        p.setUserId(userSession.getAccountSettings().getUserId());
        p.setDisplayName(userSession.getAccountSettings().getDisplayName());

        p.setBatteryLevel(batteryLevel);
        p.setBluetoothStatus(buildBluetoothStatus());
        p.setGpsStatus((GpsStatus) task.getResult());
        p.setNetworkType(networkType);
        p.setWifiStatus(wifiStatus());
        p.setCellularStatus(cellularStatus());
        p.setSignalLevel(signalLevel);
        p.setNetworkName(networkName);
        p.setTasks(tasks);
        p.setUserTypeId(userTypeId);
        p.setApplicationData(applicationData);

        // The presence type counts only while the XMPP presence is connected. Otherwise the user
        // shows as unavailable.
        p.setAvailability(currentPresence() != null && currentPresence().isConnected() ? Show.fromPresenceType(currentPresence().getPresenceType()) : Show.unavailable);
        p.setLocation(currentLocation());
        p.setTags(buildTagItems(task));

        xmppService.publishPelbeRenPresence(p, false);

        lastPresence = p;
    }

    /**
     * show and tagStatuses were captured when the run started, so they are the previous values
     * even if fields changed while waiting for GPS. After sending, currentShow and tags take the
     * values just sent, to serve as the next run's previous values.
     */
    private void publishSynchPresenceData(Show show, List tagStatuses, Task task) {
        Show newAvailability = Show.unavailable;
        if (currentPresence() != null && currentPresence().isConnected()) {
            newAvailability = Show.fromPresenceType(currentPresence().getPresenceType());
        }

        List tagItems = buildTagItems(task);
        // we always publish the "current" show -- "online" vs "unavailable" -- along with the previous one
        SynchPresenceModel synchPresence = SynchPresenceModel.create(userSession,
                show,
                newAvailability,
                tagStatuses,
                tagItems,
                tasks,
                currentLocation(),
                userTypeId,
                locationSharing);

        xmppService.publishSynchPep(synchPresence, true);
        currentShow = newAvailability;
        // A copy keeps the stored tags apart from the list handed to the model.
        tags = new ArrayList(tagItems);
        Logger.logInfo(LOG, "Published synchPresence");
    }

    private void publishSynchDeviceData(Task task) {
        SynchDeviceDataModel sdd = SynchDeviceDataModel.create(userSession,
                networkType, networkName, signalLevel, batteryLevel, (GpsStatus) task.getResult(), wifiStatus(), cellularStatus(), buildBluetoothStatus());

        xmppService.publishSynchPep(sdd, true);
        Logger.logInfo(LOG, "Published synchDeviceData");
    }

    /**
     * Sends at once, with no debounce, and does not store the value.
     */
    private void publishSynchAppData(String appData) {
        if (!started) {
            return;
        }

        if (userSession == null || userSession.getAccountSettings() == null
                || TextUtils.isEmpty(userSession.getAccountSettings().getUserId())) {
            Logger.logWarn(LOG, "publishSynchAppData() - aborting, no user id");
            return;
        }

        // published immediately, without a timer
        try {
            SynchAppDataModel synchAppDataModel = SynchAppDataModel.create(userSession, appData);

            xmppService.publishSynchPep(synchAppDataModel);
            Logger.logInfo(LOG, "Published synchAppData");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(LOG, "publishSynchAppData() Error:", e);
        }
    }

    /**
     * true runs the publish immediately, which the presence handler uses on an emergency-state
     * change. false debounces by 500 ms. Any pending run is cancelled first in both cases.
     */
    private void publishSynchPresence(boolean forceAvailable) {
        if (!started) {
            return;
        }

        if (userSession == null || userSession.getAccountSettings() == null
                || TextUtils.isEmpty(userSession.getAccountSettings().getUserId())) {
            Logger.logWarn(LOG, "publishSynchPresence() - aborting, no user id");
            return;
        }

        presenceHandler.removeCallbacks(presencePublishTask);
        if (forceAvailable) {
            runSynchPresencePublish();
        } else {
            presenceHandler.postDelayed(presencePublishTask, 500);
        }
    }

    /**
     * The timeout is re-armed before building the payload, so a failure below still gets a retry
     * after the interval. No started check here; stop() removes this runnable instead.
     */
    private void runSynchLocationPublish() {
        try {
            // Extend the timeout
            locationHandler.removeCallbacks(locationTimeoutTask);
            locationHandler.postDelayed(locationTimeoutTask, publishIntervalMillis);

            SynchLocationModel sl = SynchLocationModel.create(userSession, currentLocation());
            xmppService.publishSynchPep(sl, true);
            Logger.logInfo(LOG, "Published synchLocation");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(LOG, "doPublishSynchLocation() Error:", e);
        }
    }

    /**
     * Re-arms the five-minute timeout and snapshots the previous show and tags before the
     * asynchronous GPS request.
     */
    private void runSynchPresencePublish() {
        try {
            presenceHandler.removeCallbacks(presenceTimeoutTask);
            presenceHandler.postDelayed(presenceTimeoutTask, publishIntervalMillis);

            final Show show = currentShow;
            // Copied because publishSynchPresenceData replaces tags when it finishes.
            final List copyOfTags = tags != null ? new ArrayList(tags) : null;

            locationTracker.requestGpsStatus((task) -> publishSynchPresenceData(show, copyOfTags, task));
        } catch (Exception e) {
            Logger.logErrorWithThrowable(LOG, "doPublishSynchPresence() Error:", e);
        }
    }

    private void runSynchDevicePublish() {
        try {
            locationTracker.requestGpsStatus(this::publishSynchDeviceData);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(LOG, "doPublishSynchDeviceData() Error:", e);
        }
    }


    /**
     * Offline model: tags are sent as both previous and current, location is null, and unavailable
     * is the current show.
     */
    public SynchPresenceModel buildSynchPresenceModel() {
        // the previous show is published together with "unavailable" as the current one
        return SynchPresenceModel.create(userSession,
                currentShow,
                Show.unavailable,
                tags,
                tags,
                tasks,
                null, userTypeId, locationSharing);
    }

    /**
     * A different rule from shouldShareLocation: it needs fine-location permission and the
     * use-location setting, not GPS enabled. Example: the Limited method while limited location is
     * inactive returns null.
     */
    public ExtendLocation locationForSharing() {
        if (!permissions.hasFineLocation()
                || !userSession.getSettingsModel().isUseLocation()
                || userSession.getSettingsModel().getUserLocationMethod() == UserLocationMethod.OFF
                || (userSession.getSettingsModel().getUserLocationMethod() == UserLocationMethod.Limited
                        && !locationTracker.limitedLocationActive)) {
            return null;
        }
        return locationTracker.getLastLocation();
    }

    /**
     * Publishes and logs only when the computed value differs from the stored one.
     */
    private void updateLocationSharing() {
        boolean shouldShareLocation = shouldShareLocation();
        if (locationSharing != shouldShareLocation) {
            locationSharing = shouldShareLocation;
            requestPresencePublish();
            Logger.logInfo(LOG, "Location sharing status changed to: " + locationSharing);
        }
    }

    /**
     * Computes locationSharing without publishing. The first presence publish waits for an event
     * or the timeout.
     */
    public void start() {
        started = true;
        startTimers();
        locationSharing = shouldShareLocation();
    }

    /**
     * null clears the stored value to "" without publishing. storeOnly false publishes immediately
     * but does not store. storeOnly true stores the value for the next PelbeRen presence without
     * publishing.
     */
    public void setApplicationData(String applicationData, boolean storeOnly) throws Exception {
        if (applicationData == null) {
            this.applicationData = "";
            return;
        }
        // The limit is in encoded bytes, not characters. For example, 700 characters of 3 bytes
        // each in UTF-8 is 2100 bytes and is rejected.
        if (applicationData.getBytes().length > 2048) {
            throw new Exception(context.getString(R.string.application_data_size_excaption));
        }
        if (!storeOnly) {
            publishSynchAppData(applicationData);
            return;
        }
        this.applicationData = applicationData;
    }

    /**
     * The first change away from Unknown only stores the value. Later changes schedule a device
     * publish.
     */
    public void setConnectivity(Connectivity connectivity) {
        Connectivity previousConnectivity = this.connectivity;
        this.connectivity = connectivity;
        if (previousConnectivity != Connectivity.Unknown) {
            scheduleSynchDevicePublish();
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, so setting null twice publishes once.
     */
    public void setUserTypeId(String userTypeId) {
        if (!TextUtils.equals(userTypeId, this.userTypeId)) {
            this.userTypeId = userTypeId;
            requestPresencePublish();
        }
    }

    /**
     * Event subscriptions stay registered, so handlers keep updating cached state, but every
     * publish entry returns early until start() again.
     */
    public void stop() {
        started = false;
        stopTimers();
        cancelTimers();
    }

    /**
     * Registering first lets sticky network and battery events apply during registration. Their
     * publish calls return early because started is still false. The direct reads below then
     * overwrite the network fields. Battery level comes only from events.
     */
    protected void initState() {
        EventBusRegistry.registerFor(this, EventBusType.GENERAL, EventBusType.XMPP);

        connectionType = connectionType();
        wifiEnabled = isWifiEnabled();
        mobileEnabled = isMobileDataEnabled();
        bluetoothEnabled = bluetoothMonitor.isBluetoothEnabled();
        networkType = networkType();
        signalLevel = signalLevel();
        networkName = networkName();
        // Stores the service's own instance. A first PresenceChangedEvent carrying that same
        // object is dropped by the reference check.
        presence = currentPresence();
    }

    // handlers

    @Subscribe
    public void onEvent(TaskListUpdatedEvent event) {
        tasks = buildTaskItems();
        requestPresencePublish();
    }

    @Subscribe
    public void onEvent(TaskRemovedEvent event) {
        // The loop breaks right after the removal, so it never advances over the changed list.
        for (TaskItem t : (List<TaskItem>) tasks) {
            if (t.getTaskId().equals(event.getTaskId())) {
                tasks.remove(t);
                requestPresencePublish();
                break;
            }
        }
    }

    @Subscribe
    public void onEvent(TaskStatus event) {

        if (!event.isInProgress()) {
            for (TaskItem t : (List<TaskItem>) tasks) {
                if (t.getTaskId().equals(event.getTaskId())) {
                    tasks.remove(t);
                    requestPresencePublish();
                    return;
                }
            }
        } else {
            for (TaskItem t : (List<TaskItem>) tasks) {
                if (t.getTaskId().equals(event.getTaskId())) {
                    if (!TextUtils.equals(t.getTaskStatusId(), event.getMyStatusId())) {
                        t.setTaskStatusId(event.getMyStatusId());

                        requestPresencePublish();
                    }

                    return;
                }
            }
            tasks = buildTaskItems();
            requestPresencePublish();
        }
    }

    @Subscribe
    public void onEvent(PresenceChangedEvent event) {

        Presence previousPresence = presence;
        // Reference checks drop both the stored instance and the last delivered one.
        if (presence == event.presence || lastEventPresence == event.presence) {
            return;
        }
        lastEventPresence = event.presence;

        // Copy without location
        presence = new Presence();
        presence.setPresenceType(event.presence.getPresenceType());
        presence.setPresenceStatuses(event.presence.getPresenceStatuses());

        // A missing previous presence counts as not emergency. So the first emergency presence
        // after none publishes immediately rather than after the debounce.
        boolean emergencyStateChanged = (previousPresence != null && previousPresence.isEmergencyOrSafeWorker()) != presence.isEmergencyOrSafeWorker();
        publishSynchPresence(emergencyStateChanged);

        // A PelbeRen presence is published on every presence change that is not the same
        // instance.
        publishPelbeRenPresence();
    }

    @Subscribe(sticky = true)
    public void onEvent(NetworkChangedEvent event) {

        // Only type, connection and the two enable flags are compared. A change in signal or
        // operator alone is ignored.
        if (networkType == event.networkInfo.getNetworkType()
                && connectionType == event.networkInfo.getConnectionType()
                && wifiEnabled == event.networkInfo.getIsWifiEnabled()
                && mobileEnabled == event.networkInfo.isMobileEnabled()) {
            //no changes don't update
            return;
        }

        int oldSignalLevel = signalLevel;

        networkType = event.networkInfo.getNetworkType();
        networkName = networkName();
        connectionType = event.networkInfo.getConnectionType();
        wifiEnabled = event.networkInfo.getIsWifiEnabled();
        mobileEnabled = event.networkInfo.isMobileEnabled();
        // Signal is re-read from the system managers, not taken from the event.
        signalLevel = signalLevel();

        scheduleSynchDevicePublish();

        // Crossing the low-signal line in either direction republishes presence so the low-signal
        // tag is added or dropped. Example: 2 to 1 publishes, 1 to 0 does not.
        boolean wasLow = oldSignalLevel != -1 && oldSignalLevel <= 1;
        boolean isLow = signalLevel != -1 && signalLevel <= 1;

        if (wasLow != isLow) {
            requestPresencePublish();
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(BatteryLevelChangedEvent event) {
        if (batteryLevel == event.batteryLevel) {
            return;
        }

        // Example: 21 to 20 crosses into low and republishes presence. 26 to 25 stays not low, but
        // 25 is in the list below, so only device data is scheduled.
        boolean wasLow = batteryLevel != -1 && batteryLevel <= 20;
        boolean isLow = event.batteryLevel != -1 && event.batteryLevel <= 20;

        batteryLevel = event.batteryLevel;

        if (wasLow != isLow) {
            requestPresencePublish();
        }

        if (signalLevels.contains(batteryLevel)) {
            scheduleSynchDevicePublish();
        }
    }

    @Subscribe
    public void onEvent(AdapterPowerEvent event) {
        // isPowerConnected is taken as the Bluetooth-enabled flag.
        if (bluetoothEnabled == event.isPowerConnected()) {
            return;
        }

        bluetoothEnabled = event.isPowerConnected();
        scheduleSynchDevicePublish();
    }

    @Subscribe
    public void onEvent(LocationUpdateEvent locationUpdateEvent) {
        scheduleSynchLocationPublish();

        // The recheck runs when the update disagrees with the stored flag: a null location while
        // sharing, or a location while not sharing. updateLocationSharing then recomputes from
        // permissions and settings, not from the event.
        if ((locationUpdateEvent.location == null) == locationSharing) {
            updateLocationSharing();
        }
    }

    @Subscribe
    public void onEvent(LocationStatusEvent event) {
        if (xmppConnected == event.isEnabled()) {
            return;
        }

        xmppConnected = event.isEnabled();
        scheduleSynchDevicePublish();
        updateLocationSharing();
    }

    @Subscribe
    public void onEvent(SettingsChangedEvent event) {
        // Check if user settings changed the location method
        if (event.getPreviousSettings() != null && event.getSettings() != null
                && event.getPreviousSettings().getUserLocationMethod() != event.getSettings().getUserLocationMethod()) {
            updateLocationSharing();
        }
    }

    @Subscribe
    public void onEvent(GetMessagesUseCase getMessagesUseCase) {
        publishOfflinePresence();
    }
}
