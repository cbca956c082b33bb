/*
 * Lazily creates one shared instance bound to the application context, then fills the inherited
 * config and context fields that the base class passes to its controllers. During construction the
 * current view-change notifier is swapped out for null and restored afterwards.
 */
package app.bluetooth;

import android.content.Context;

import app.core2.DeviceConfigLoader;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppBluetoothManager extends BluetoothManager2 {

    private Context appContext;

    private AppBluetoothManager(Context context) {
        appContext = context;
    }

    private void loadConfig() {
        this.config = DeviceConfigLoader.getInstance(appContext);
        this.context = appContext;
    }

    private static AppBluetoothManager instance;

    /**
     * The check is not synchronized, so the first call should come from a single thread. Later
     * calls return the existing instance whatever context they pass.
     */
    public static AppBluetoothManager getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier wsToken = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AppBluetoothManager(context.getApplicationContext());
            instance.loadConfig();
            OnViewChangedNotifier.replaceNotifier(wsToken);
        }
        return instance;
    }

}
