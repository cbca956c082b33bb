/*
 * Provides the single ConnectionTaskHelper, created once from the application context. Its init
 * step does nothing, so the instance carries only what LoginEventLogger supplies. The view
 * notifier is cleared during construction and then restored.
 */
package app.device;

import android.content.Context;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConnectionTaskHelper extends LoginEventLogger {

  private static ConnectionTaskHelper instance;

  private Context context;

  private ConnectionTaskHelper(Context context){
    super();
    this.context = context;
  }

  private void init(){}

  public static ConnectionTaskHelper getInstance(Context context) {
    if (instance == null) {
      OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
      instance = new ConnectionTaskHelper(context.getApplicationContext());
      instance.init();
      OnViewChangedNotifier.replaceNotifier(token);
    }
    return instance;
  }
}
