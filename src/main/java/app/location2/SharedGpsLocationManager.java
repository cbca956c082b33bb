/*
 * Gives the app a single GpsLocationManager bound to the application context. It fills in the
 * context and permission state the base class needs, and registers that instance for events.
 * Starting updates is moved off the caller's thread onto the AndroidAnnotations background
 * executor.
 */
package app.location2;

import android.content.Context;

import app.core2.PermissionManager2;

import org.androidannotations.api.BackgroundExecutor;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SharedGpsLocationManager extends GpsLocationManager {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SharedGpsLocationManager instance;
    private Context appContext;

    private SharedGpsLocationManager(Context context) {
        this.appContext = context;
    }

    private void initialize() {
        this.permissionState = PermissionManager2.getInstance(appContext);
        this.context = appContext;
        this.registerEventBus();
    }

    /**
     * Only the first call constructs the instance; later calls ignore their context argument. The
     * current view-change notifier is cleared during construction and restored afterwards.
     */
    public static SharedGpsLocationManager getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier scope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SharedGpsLocationManager(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(scope);
        }
        return instance;
    }

    /**
     * start and startWithPriority both land here, so the base start runs on the executor with no
     * delay. Fused updates are still delivered on the main looper, because the base method passes
     * it explicitly.
     */
    @Override
    protected void startLocationUpdates(final boolean lowAccuracy) {
        // hand the start over to the executor
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedGpsLocationManager.super.startLocationUpdates(lowAccuracy);
            }
        }, "", 0, "");
    }
}
