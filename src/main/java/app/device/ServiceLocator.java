/*
 * Provides one shared LoginService whose collaborators come from other singletons. getInstance
 * builds it once with the application context, and initServices fills the inherited fields:
 * session settings, SDK manager, config loader, auth config, device info, connection task helper
 * and context. Because deviceInfo is taken from CachedDeviceInfo, login code and every other user
 * of CachedDeviceInfo share one DeviceInfo object.
 */
package app.device;

import android.content.Context;

import app.auth.AuthConfigManager;
import app.core.SdkManagerImpl;
import app.core2.SettingsManager;
import org.androidannotations.api.view.OnViewChangedNotifier;
import network.ConfigLoader;

public final class ServiceLocator extends LoginService {

    private static ServiceLocator instance;
    private Context appContext;

    private ServiceLocator(Context appContext) {
        this.appContext = appContext;
    }

    private void initServices () {
        userSession = SettingsManager.getInstance(appContext);
        appServices = SdkManagerImpl.getInstance(appContext);
        retrofitManager = ConfigLoader.getInstance(appContext);
        authConfig = AuthConfigManager.getInstance(appContext);
        // The deviceInfo slot is filled with the cached device info singleton.
        deviceInfo = CachedDeviceInfo.getInstance(appContext);
        loginTracker = ConnectionTaskHelper.getInstance(appContext);
        context = appContext;
    }

    public static ServiceLocator getInstance(Context context) {
        if(instance == null) {
            // Construction runs with the OnViewChangedNotifier cleared. The caller's token is restored
            // afterwards.
            OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
            instance = new ServiceLocator(context.getApplicationContext());
            // initServices runs while the notifier is cleared, so the nested getInstance calls it
            // makes clear and then restore a null notifier.
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(token);
        }
        return instance;
    }

}
