package app.calls;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.calllog.DefaultCallLogService;
import app.core.SdkManagerImpl;
import app.core2.DeviceConfigLoader;
import app.core2.SettingsManager;
import app.device.AndroidConnectivityMonitor;
import app.sip.SipServiceImpl;
import app.sip.SipEventLoggerImpl;

import com.pelberen.sdk.services.contactsService.ContactService;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton access wrapper for services present in SDK.
 */
public final class ServiceRegistry extends PttVoipService {
    /**
     * Lazily created and shared process-wide. It keeps only the application context, never the
     * context passed in.
     */
    private static ServiceRegistry instance;
    private Context appContext;

    private ServiceRegistry(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Singleton instance of the ServiceRegistry class
     *
     * @param context Context
     * @return Instance of the ServiceRegistry
     */
    public static ServiceRegistry getInstance(Context context) {
        // instance is assigned before initServices runs, so a getInstance call made during
        // initialisation returns this same, partly initialised object instead of building another.
        if (instance == null) {
            OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
            instance = new ServiceRegistry(context.getApplicationContext());
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(token);
        }
        return instance;
    }

    /**
     * Fills the fields inherited from PttVoipService. startServices comes last, after every
     * field is set.
     */
    private void initServices() {
        this.telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        this.dataConnection = AndroidConnectivityMonitor.getInstance(appContext);
        this.sipClient = SipServiceImpl.getInstance(appContext);
        this.contactsService = ContactService.getInstance(appContext);
        this.notifier = DeviceConfigLoader.getInstance(appContext);
        this.transmissionManager = DefaultCallLogService.getInstance(appContext);
        this.configManager = SettingsManager.getInstance(appContext);
        this.profileService = SdkManagerImpl.getInstance(appContext);
        this.sessionLogger = SipEventLoggerImpl.getInstance(appContext);
        this.context = appContext;
        startServices();
    }

    /**
     * The base update is wrapped in a Runnable and passed to UiThreadExecutor.runTask with 0L instead of running
     * directly. Inside the anonymous class the qualified ServiceRegistry.super form is required.
     */
    @Override
    public void endOutgoingCall(final CallHandler callHandler) {
        UiThreadExecutor.runTask(
                "",
                new Runnable() {
                    @Override
                    public void run() {
                        ServiceRegistry.super.endOutgoingCall(callHandler);
                    }
                },
                0L);
    }
}
