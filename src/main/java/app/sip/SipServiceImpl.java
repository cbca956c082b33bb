/*
 * Supplies the concrete dependencies SipService needs and exposes it as a lazily created singleton
 * bound to the application context. getInstance builds the object with the view-change notifier
 * detached. initServices then fills the inherited fields and only afterwards starts the refresh
 * thread, which posts adapter creation.
 */
package app.sip;

import android.content.Context;
import android.net.ConnectivityManager;

import app.device.AndroidConnectivityMonitor;
import app.device.AndroidNetKeeperController;

import app.core2.SettingsManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SipServiceImpl extends SipService {

    private static SipServiceImpl instance = null;
    private Context appContext;

    private SipServiceImpl(Context appContext) {
        this.appContext = appContext;
    }

    private void initServices() {
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        sipConfig = AndroidNetKeeperController.getInstance(appContext);
        networkMonitor = AndroidConnectivityMonitor.getInstance(appContext);
        accountStore = SettingsManager.getInstance(appContext);

        context = appContext;
        // Kept last because it reads sipConfig and queues work that reads accountStore and
        // context.
        initializeRefreshThread();
    }

    public static SipServiceImpl getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SipServiceImpl(context.getApplicationContext());
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(token);
        }
        return instance;
    }
}
