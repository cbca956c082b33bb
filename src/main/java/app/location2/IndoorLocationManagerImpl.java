/*
 * Builds a single shared indoor location manager, fills its WiFi manager, Retrofit manager and
 * context from the application context, and moves hotspot loading onto a background task.
 * getInstance creates the instance and calls initServices on the first call only, then returns the
 * same object.
 */
package app.location2;

import android.content.Context;
import android.net.wifi.WifiManager;

import network.ConfigLoader;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IndoorLocationManagerImpl extends IndoorLocationManager {

  private static IndoorLocationManagerImpl instance;

  private Context appContext;

  private IndoorLocationManagerImpl(Context applicationContext) {
    this.appContext = applicationContext;
  }

  private void initServices() {
    this.wifiManager = (WifiManager) appContext.getApplicationContext().
        getSystemService(Context.WIFI_SERVICE);

    this.retrofitManager = ConfigLoader.createRetrofitManager(appContext);
    this.context = appContext;
  }

  public static IndoorLocationManagerImpl getInstance(final Context context) {

    if (instance == null) {
      // The current view notifier is set to null while the instance is built, and the saved token
      // is restored afterwards.
      OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);

      instance = new IndoorLocationManagerImpl(context.getApplicationContext());

      instance.initServices();

      OnViewChangedNotifier.replaceNotifier(token);
    }
    return instance;
  }

  /**
   * Runs the base hotspot download through BackgroundExecutor instead of on the calling thread.
   */
  @Override
  protected void scanHotspots() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          IndoorLocationManagerImpl.super.scanHotspots();
        } catch (Throwable t) {
          // A throwable from the task is handed to the default uncaught exception handler instead
          // of being lost inside the executor.
          Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
          h.uncaughtException(Thread.currentThread(), t);
        }
      }
    });


  }
}
