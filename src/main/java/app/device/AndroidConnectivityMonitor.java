/*
 * Supplies the single Android-backed connectivity monitor. getInstance builds it once from the
 * application context, then init fetches the system ConnectivityManager and registers on the
 * general bus. init has to follow construction because both steps need the context. Connected
 * events that arrive before a validated network exists are retried here on a background executor.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;

import app.intent2.NetworkChangedEvent;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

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
      OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
      instance = new AndroidConnectivityMonitor(context.getApplicationContext());
      instance.init();
      OnViewChangedNotifier.replaceNotifier(token);
    }

    return instance;
  }

  // rechecks in the background after a one second delay
  @Override
  protected void handleConnectivityEvent(final NetworkChangedEvent event) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
      @Override
      public void execute() {
        try {
          // When the network is still unavailable, the base method calls handleConnectivityEvent
          // again, and that call lands back in this override. Each failed check therefore queues
          // another one-second retry until a validated network appears.
          AndroidConnectivityMonitor.super.handleConnectivityEvent(event);
        } catch (Throwable throwable) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
        }
      }
    });
  }
}
