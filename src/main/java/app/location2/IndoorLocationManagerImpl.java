package app.location2;

import android.content.Context;
import android.net.wifi.WifiManager;

import network.ConfigLoader;

/**
 * Process-wide single instance that holds the application context, so no Activity is kept alive.
 */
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

    // Services are set right after construction, before the instance is returned.
    if (instance == null) {
      s50.a_2 token = s50.a_2.a(null);

      instance = new IndoorLocationManagerImpl(context.getApplicationContext());

      instance.initServices();

      s50.a_2.a(token);
    }
    return instance;
  }

  @Override
  protected void scanHotspots() {
    // A throwable from the base refresh goes to the default uncaught exception handler instead of
    // propagating out of g().
    r50.a_2.e(new r50.a_2.b_2("", 0L, "") {
      @Override
      public void g() {
        try {
          IndoorLocationManagerImpl.super.scanHotspots();
        } catch (Throwable t) {
          Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
          h.uncaughtException(Thread.currentThread(), t);
        }
      }
    });


  }
}
