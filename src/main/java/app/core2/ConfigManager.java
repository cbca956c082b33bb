/*
 * Holds one process-wide PlacesManager instance, created lazily on the first getInstance call and
 * wired to a config loader and a location service that are both built from the application
 * context.
 */
package app.core2;

import android.content.Context;

import app.location2.LocationServiceImpl;

import network.ConfigLoader;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConfigManager extends PlacesManager {
    private static ConfigManager instance = null;

    private Context appContext;

    private ConfigManager(Context context) {
        this.appContext = context;
    }

    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            // The current OnViewChangedNotifier is cleared while the instance is set up and restored
            // afterwards.
            OnViewChangedNotifier scopeToken = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, so the long-lived instance does not keep a
            // caller's Activity alive.
            instance = new ConfigManager(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(scopeToken);
        }
        return instance;
    }

    /**
     * Fills the inherited retrofitManager, repository and context fields; it must run right after
     * construction, before the instance is handed out.
     */
    private void init() {
        this.retrofitManager = ConfigLoader.from(appContext);
        this.repository = LocationServiceImpl.getInstance(appContext);
        this.context = appContext;
    }
}
