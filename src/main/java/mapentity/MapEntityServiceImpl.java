/*
 * Process-wide singleton of MapEntityService. It takes its geocoder, Retrofit manager and settings
 * from the application context and then runs initialize. The first getInstance call builds it, and
 * later calls return the same object whatever context they pass.
 */
package mapentity;

import android.content.Context;

import app.core2.SettingsManager;
import app.location2.LocationServiceImpl;

import network.ConfigLoader;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapEntityServiceImpl extends MapEntityService {
    private Context appContext;
    private static MapEntityServiceImpl instance;

    private MapEntityServiceImpl(Context appContext) {
        this.appContext = appContext;
    }

    private void initServices() {
        geocoder = LocationServiceImpl.getInstance(appContext);
        retrofit = ConfigLoader.getRetrofitManager(appContext);
        userSession = SettingsManager.getInstance(appContext);

        // context must be set before initialize, which uses it to encrypt and open the database.
        this.context = this.appContext;

        initialize();
    }

    public static MapEntityServiceImpl getInstance(Context context) {
        if (instance == null) {
            // Construction runs with the OnViewChangedNotifier swapped to null; the previous value is
            // restored afterwards.
            OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(null);

            // Keeps the application context, not the context passed in, so the singleton does not
            // hold a shorter-lived one.
            instance = new MapEntityServiceImpl(context.getApplicationContext());
            instance.initServices();

            OnViewChangedNotifier.replaceNotifier(previous);
        }

        return instance;
    }
}
