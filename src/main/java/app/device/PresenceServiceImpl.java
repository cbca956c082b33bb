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

/**
 * This is the single instance wiring the platform managers and application singletons into
 * PresenceService. Publishing still requires start().
 */
public final class PresenceServiceImpl extends PresenceService {
    private Context context8;
    private static PresenceServiceImpl instance;

    private PresenceServiceImpl(Context context) {
        this.context8 = context;
    }

    /**
     * All fields are assigned before initState, which reads them.
     */
    private void initServices() {
        telephonyManager = (TelephonyManager) context8.getSystemService(Context.TELEPHONY_SERVICE);
        // WifiManager is obtained from the application context so the singleton holds no
        // shorter-lived context.
        wifiManager = (WifiManager) context8.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context8.getSystemService(Context.CONNECTIVITY_SERVICE);
        locationTracker = LocationServiceImpl.getInstance(context8);
        bluetoothMonitor = AppBluetoothManager.getInstance(context8);
        xmppService = AppXmppService.getInstance(context8);
        userSession = SettingsManager.getInstance(context8);
        networkMonitor = PermissionManager2.getInstance(context8);
        taskRepository = MapEntityServiceImpl.getInstance(context8);
        context = context8;
        initState();
    }

    /**
     * The instance is created on the first call. Later calls return it and ignore their context
     * argument.
     */
    public static PresenceServiceImpl getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new PresenceServiceImpl(context.getApplicationContext());
            instance.initServices();
            // The value returned by OnViewChangedNotifier.a before construction is passed back, restoring it
            // once the instance is built.
            OnViewChangedNotifier.replaceNotifier(previousScope);
        }
        return instance;
    }
}
