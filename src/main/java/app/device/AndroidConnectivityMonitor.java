package app.device;

import android.content.Context;
import android.net.ConnectivityManager;

import app.intent2.NetworkChangedEvent;

/**
 * One instance per process, built from the application context.
 */
public final class AndroidConnectivityMonitor extends ConnectivityMonitor {

  private static AndroidConnectivityMonitor instance;

  private void init() {
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    register();
  }

  private Context context;

  private AndroidConnectivityMonitor(Context context) {
    super();
    this.context = context;
  }

  public static AndroidConnectivityMonitor getInstance(Context context) {
    if (instance == null) {
      s50.a_2 token = s50.a_2.a(null);
      // Keeping the application context rather than the caller's stops the singleton from holding
      // an Activity.
      instance = new AndroidConnectivityMonitor(context.getApplicationContext());
      // init() runs after construction so connectivityManager is set before register() reads the
      // active network.
      instance.init();
      s50.a_2.a(token);
    }

    return instance;
  }

  // rechecks in the background after a one second delay
  @Override
  protected void handleConnectivityEvent(final NetworkChangedEvent event) {
    r50.a_2.e(new r50.a_2.b_2("", 1000L, "") {
      @Override
      public void g() {
        try {
          // If the network is still unavailable, the base check calls back into this override,
          // which queues another attempt.
          AndroidConnectivityMonitor.super.handleConnectivityEvent(event);
        } catch (Throwable throwable) {
          // Errors go to the default uncaught handler instead of disappearing on the task.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
        }
      }
    });
  }
}
