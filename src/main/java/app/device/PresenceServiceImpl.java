/*
 * Singleton that wires the presence service's fields to the application-context singletons of its
 * collaborators, then runs initState. getInstance builds the instance once. It installs a null
 * OnViewChangedNotifier while building and then puts the previous notifier back.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.pelberen.sdk.services.xmpp.AppXmppService;

import app.bluetooth.AppBluetoothManager;
import app.core2.PermissionManager2;
import app.core2.SettingsManager;
import app.location2.LocationServiceImpl;
import mapentity.MapEntityServiceImpl;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PresenceServiceImpl extends PresenceService {
    private Context appContext;
    private static PresenceServiceImpl instance;

    private PresenceServiceImpl(Context context) {
        this.appContext = context;
    }

    /**
     * Every field read by initState is assigned first, including context, which
     * isMobileDataEnabled uses.
     */
    private void initServices() {
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        locationTracker = LocationServiceImpl.getInstance(appContext);
        bluetoothMonitor = AppBluetoothManager.getInstance(appContext);
        xmppService = AppXmppService.getInstance(appContext);
        userSession = SettingsManager.getInstance(appContext);
        permissions = PermissionManager2.getInstance(appContext);
        taskRepository = MapEntityServiceImpl.getInstance(appContext);
        context = appContext;
        initState();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance.
     */
    public static PresenceServiceImpl getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new PresenceServiceImpl(context.getApplicationContext());
            instance.initServices();
            // The value returned by OnViewChangedNotifier.replaceNotifier before construction is passed back, restoring it
            // once the instance is built.
            OnViewChangedNotifier.replaceNotifier(previousScope);
        }
        return instance;
    }
}
