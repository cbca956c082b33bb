/*
 * Process-wide singleton form of the indoor maps manager that runs the map fetch away from the
 * calling thread. getInstance builds the one instance from the application context and sets its
 * Retrofit manager from ConfigLoader. fetchMaps then queues the inherited fetch on TaskExecutor.
 */
package app.location2;

import android.content.Context;

import network.ConfigLoader;
import app.tasks.TaskExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BackgroundMapsManager extends IndoorMapsManager {
    private static BackgroundMapsManager instance;
    private Context context;

    private BackgroundMapsManager(Context context) {
        this.context = context;
    }

    private void initRetrofitManager() {
        retrofitManager = ConfigLoader.getRetrofitManager(context);
    }

    public static BackgroundMapsManager getInstance(Context context) {
        if (instance == null) {
            // The current OnViewChangedNotifier is saved and cleared while the instance is built,
            // and the saved one is restored once setup is done.
            OnViewChangedNotifier scopeToken = OnViewChangedNotifier.replaceNotifier(null);
            // Keeping the application context rather than the caller's context lets the singleton
            // outlive any one screen.
            instance = new BackgroundMapsManager(context.getApplicationContext());
            instance.initRetrofitManager();
            OnViewChangedNotifier.replaceNotifier(scopeToken);
        }
        return instance;
    }

    /**
     * Call retrofit in different thread
     */
    @Override
    protected void fetchMaps() {
        TaskExecutor.execute(new TaskExecutor.TaskRunnable("", 0L, "") {
            @Override
            public void run() {
                try {
                    BackgroundMapsManager.super.fetchMaps();
                } catch (Throwable ex) {
                    // A failure on the worker thread goes to the default uncaught-exception
                    // handler instead of being silently dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }
}
