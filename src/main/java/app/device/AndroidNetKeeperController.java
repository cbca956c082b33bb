package app.device;

import android.content.Context;

import app.core2.SettingsManager;

/**
 * Connects the base controller to the shared connectivity monitor, net keeper and settings
 * instances.
 */
public final class AndroidNetKeeperController extends NetKeeperController{

  private static AndroidNetKeeperController instance;

  private Context context;

  private AndroidNetKeeperController(Context context){
    super();
    this.context = context;
  }

  public static AndroidNetKeeperController getInstance(Context context) {
    if (instance == null) {
      s50.a_2 token = s50.a_2.a(null);
      instance = new AndroidNetKeeperController(context.getApplicationContext());
      instance.init();
      s50.a_2.a(token);
    }
    return instance;
  }

  /**
   * Uses the application context so all three are the same singletons the rest of the app gets.
   * super.context is set because this class hides the base field.
   */
  private void init() {
    networkMonitor = AndroidConnectivityMonitor.getInstance(context);
    netKeeper      = NetKeeperSingleton.getInstance(context);
    settings       = SettingsManager.getInstance(context);
    super.context  = context;
  }

}
