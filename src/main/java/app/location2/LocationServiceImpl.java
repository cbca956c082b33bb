/*
 * Builds one shared LocationService and fills its package-visible fields with shared instances:
 * the GPS source, the indoor manager, XMPP, Retrofit, settings and permissions. All of them are
 * built from the application context. getInstance creates it and runs initDependencies on the
 * first call only, so initialize on the returned object sees every field already set.
 */
package app.location2;

import android.content.Context;

import app.core2.PermissionManager2;
import app.core2.SettingsManager;

import com.pelberen.sdk.services.xmpp.AppXmppService;

import network.ConfigLoader;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationServiceImpl extends LocationService {

  private static LocationServiceImpl instance;

  private Context appContext;

  private LocationServiceImpl(Context applicationContext) {
    this.appContext = applicationContext;
  }

  private void initDependencies() {
    this.locationSource = SharedGpsLocationManager.getInstance(appContext);

    // Uses the indoor manager singleton, so this service and any other caller share the same
    // scanners and hotspot tables.
    this.indoorManager = IndoorLocationManagerImpl.getInstance(appContext);

    this.xmppService = AppXmppService.getInstance(appContext);

    this.retrofitManager = ConfigLoader.createRetrofitManager(appContext);

    this.userSettings = SettingsManager.getInstance(appContext);

    this.permissions = PermissionManager2.getInstance(appContext);

    this.context = appContext;

  }

  public static LocationServiceImpl getInstance(final Context context) {

    if (instance == null) {
      // The view notifier is cleared while dependencies are built and restored from the token once
      // they are set.
      OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);

      instance = new LocationServiceImpl(context.getApplicationContext());

      instance.initDependencies();

      OnViewChangedNotifier.replaceNotifier(token);
    }
    return instance;
  }

}
