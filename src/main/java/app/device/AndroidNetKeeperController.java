/*
 * Builds the single NetKeeperController for the app from the application context. It wires the
 * controller to the Android connectivity monitor, keeper and settings singletons.
 */
package app.device;

import android.content.Context;

import app.core2.SettingsManager;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidNetKeeperController extends NetKeeperController{

  private static AndroidNetKeeperController instance;

  private Context context;

  private AndroidNetKeeperController(Context context){
    super();
    this.context = context;
  }

  public static AndroidNetKeeperController getInstance(Context context) {
    if (instance == null) {
      OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
      instance = new AndroidNetKeeperController(context.getApplicationContext());
      instance.init();
      OnViewChangedNotifier.replaceNotifier(token);
    }
    return instance;
  }

  private void init() {
    networkMonitor = AndroidConnectivityMonitor.getInstance(context);
    netKeeper      = NetKeeperSingleton.getInstance(context);
    settings       = SettingsManager.getInstance(context);
    // This subclass declares its own private context field, which hides the inherited one, so the
    // base class's context has to be set explicitly here.
    super.context  = context;
  }

}
