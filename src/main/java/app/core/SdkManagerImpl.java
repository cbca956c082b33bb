/*
 * Builds one SDK manager per process from the application context; initServices then fills each
 * inherited service field by fetching that component's own singleton with the same context. Once
 * every service is in place, the network configuration loader is given the settings provider and a
 * reference back to this manager, and only then registers on the event bus. refreshAudioSource is
 * overridden so the inherited audio-source refresh is handed to TaskExecutor instead of running
 * inline.
 */
package app.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelberen.sdk.models.AudioSource;
import com.pelberen.sdk.services.chatService.ChatServiceImpl;
import com.pelberen.sdk.services.contactsService.ContactService;
import com.pelberen.sdk.services.sensorService.XmppSensorService;
import com.pelberen.sdk.services.teamService.TeamServiceImpl;
import com.pelberen.sdk.services.timeFrameService.TimeFrameServiceImpl;
import com.pelberen.sdk.services.xmpp.AppXmppService;

import app.device.AndroidNetKeeperController;
import app.device.CachedDeviceInfo;
import app.device.PeriodicVersionsService;
import app.device.PresenceServiceImpl;
import app.device.ServiceLocator;
import app.device.SyncService;

import app.location2.BackgroundMapsManager;
import app.location2.LocationServiceImpl;

import app.sip.SipEventLoggerImpl;
import app.sip.SipServiceImpl;

import app.core2.ConfigManager;
import app.core2.DeviceConfigLoader;
import app.core2.PermissionManager2;
import app.core2.SettingsManager;

import app.calllog.DefaultCallLogService;

import network.ConfigLoader;

import app.calls.ServiceRegistry;

import app.bluetooth.AppBluetoothManager;

import com.pelberen.sdk.services.eventCollecting.EventCollectingService;

import mapentity.MapEntityServiceImpl;

import com.pelberen.sdk.common.logging.ContextSingleton;

import org.androidannotations.api.view.OnViewChangedNotifier;

import app.tasks.TaskExecutor;

public final class SdkManagerImpl extends PelbeRenManager {

    /**
     * Assigned only inside getInstance; stays null until the first call and is never cleared
     * afterwards.
     */
    private static SdkManagerImpl instance = null;
    /**
     * Holds the application context rather than the context handed to getInstance, so the
     * singleton does not keep an Activity or other short-lived context alive.
     */
    private Context appContext;
    private Object extra;

    private SdkManagerImpl(Context c) {
        this.appContext = c;
    }

    /**
     * Synchronized on the class, so concurrent first calls build one instance. Java locks are
     * reentrant and the field is assigned before initServices runs. A nested getInstance from a
     * service created during initServices on the same thread therefore returns the partly built
     * instance instead of building a second one.
     */
    public static synchronized SdkManagerImpl getInstance(Context context) {
        if (instance == null) {
            // The current OnViewChangedNotifier is swapped for null while the instance is built, and the
            // previous token is put back afterwards.
            OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SdkManagerImpl(context.getApplicationContext());
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(token);
        }
        return instance;
    }

    private void initServices() {
        // first: services built below reach back for it through the partly built instance (TeamServiceImpl)
        retrofitManager = ConfigLoader.getInstance(appContext);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        settingsProvider = SettingsManager.getInstance(appContext);

        loginService = ServiceLocator.getInstance(appContext);
        loginServiceUtils = CachedDeviceInfo.getInstance(appContext);

        sipService = SipServiceImpl.getInstance(appContext);
        voipService = ServiceRegistry.getInstance(appContext);

        androidConnectivityManager = AndroidNetKeeperController.getInstance(appContext);
        locationService = LocationServiceImpl.getInstance(appContext);
        mapsService = BackgroundMapsManager.getInstance(appContext);

        contactsService = ContactService.getInstance(appContext);

        chatService = ChatServiceImpl.getInstance(appContext);
        xmppService = AppXmppService.getInstance(appContext);

        eventCollectingService = EventCollectingService.getInstance(appContext);
        bluetoothManager = AppBluetoothManager.getInstance(appContext);
        audioRouter = DeviceConfigLoader.getInstance(appContext);
        permissionsManager = PermissionManager2.getInstance(appContext);
        applicationVersionsService = PeriodicVersionsService.getInstance(appContext);
        presenceManager = PresenceServiceImpl.getInstance(appContext);

        placesManager = ConfigManager.getInstance(appContext);
        sessionService = SyncService.create(appContext, extra);
        mapEntityService = MapEntityServiceImpl.getInstance(appContext);
        sensorService = XmppSensorService.getInstance(appContext);
        timeFrameService = TimeFrameServiceImpl.getInstance(appContext);
        sipLogger = SipEventLoggerImpl.getInstance(appContext);
        teamService = TeamServiceImpl.getInstance(appContext);
        activityService = DefaultCallLogService.getInstance(appContext);
        sendLogsHelper = ContextSingleton.getInstance(appContext);
        // the trace handler (LogEvent on the GENERAL bus) reads both, and nothing else registers it
        retrofitManager.settingsProvider = settingsProvider;
        retrofitManager.pelbeRenSdk = this;
        // Called last, so the subscription starts only after both references above are assigned.
        retrofitManager.registerEventBus();
    }

    /**
     * Queues the inherited refresh through TaskExecutor so the caller does not wait for the audio
     * route to change.
     */
    @Override
    public void refreshAudioSource(AudioSource audioSource, boolean allowDefaultFallback) {
        TaskExecutor.execute(new TaskExecutor.TaskRunnable("", 1000L, "") {
            @Override
            public void run() {
                try {
                    // The qualified super is needed inside the anonymous class: a plain
                    // refreshAudioSource call would hit this override again and keep re-posting
                    // the task.
                    SdkManagerImpl.super.refreshAudioSource(audioSource, allowDefaultFallback);
                } catch (Throwable fail) {
                    // Any failure, errors included, goes to the default uncaught-exception handler
                    // for the running thread instead of escaping run.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), fail);
                }
            }
        });
    }
}
