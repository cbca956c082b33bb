/*
 * Provides the single version service. It fills the settings store, Retrofit manager and context
 * that its base class needs before onInitialized runs, and moves every sync off the calling
 * thread.
 */
package app.device;

import android.content.Context;

import app.core2.SettingsManager;
import network.ConfigLoader;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PeriodicVersionsService extends ApplicationVersionsService{

  private static PeriodicVersionsService instance;

  private Context context;

  private void init() {
    settings = SettingsManager.getInstance(context);
    retrofitManager = ConfigLoader.createRetrofitManager(context);
    // The private context field here hides the base one, so the inherited field is assigned
    // explicitly for the package and version lookups.
    super.context = context;
    onInitialized();
  }

  private PeriodicVersionsService(Context context){
    super();
    this.context = context;
  }

  public static PeriodicVersionsService getInstance(Context context) {
    if (instance == null) {
      OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
      instance = new PeriodicVersionsService(context.getApplicationContext());
      instance.init();
      OnViewChangedNotifier.replaceNotifier(token);
    }
    return instance;
  }

  // runs the sync on a background task

  @Override
  public void syncVersions() {
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
        @Override
        public void execute() {
          try {
            // The base timer calls syncVersions through this override, so each timer tick also
            // just queues a background task. Any Throwable goes to the default uncaught handler.
            PeriodicVersionsService.super.syncVersions();
          } catch (Throwable t) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
          }
        }
      });
    }
  }
