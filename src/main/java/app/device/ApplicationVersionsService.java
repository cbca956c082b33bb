/*
 * Periodically asks the server for this app's version limits and turns them into an up-to-date,
 * upgrade-available or outdated status posted on the default event bus. start schedules a timer
 * that calls syncVersions right away and then at an interval taken from settings. stop cancels the
 * timer and lets start run again. The settings store, Retrofit manager and context are package
 * fields that a subclass must fill before start is called.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;

import app.core2.SettingsStore;
import app.events.VersionStatusEvent;
import app.helpers.EventBusRegistry;
import com.pelberen.sdk.http.RetrofitManager;
import com.pelberen.sdk.models.VersionModel;
import com.pelberen.sdk.models.VersionStatus;
import network.ApiResponse;
import network.ResponseCallback;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationVersionsService {

    private final static Logger LOG = LoggerFactory.getLogger("ApplicationVersionsService");

    Context context;
    private Timer syncTimer;

    private boolean started = false;
    private final Object lock = new Object();

    private VersionStatus versionStatus = VersionStatus.UP_TO_DATE;
    private VersionModel versionModel;


    RetrofitManager retrofitManager;
    SettingsStore settings;


    private void startSyncTimer() {
        // Prevents a second timer when start is called repeatedly; only stop clears this flag.
        if (started) {
            return;
        }

        // Without a settings model there is no interval, so the service stays unstarted and a
        // later start may try again.
        if (settings.getSettingsModel() == null) {
            com.pelberen.sdk.common.logging.Logger.logError(LOG, "start() - failed to start because settings is null");
            return;
        }

        if (syncTimer != null) {
            syncTimer.cancel();
        }

        syncTimer = new Timer(LOG + "-SyncTimer");
        // The setting is read as minutes, so a value of 60 gives 3,600,000 ms between syncs. The
        // initial delay of 0 runs the first sync immediately.
        long syncInterval = TimeUnit.MINUTES.toMillis(settings.getSettingsModel().getApplicationVersionsSyncInterval());
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                syncVersions();
            }
        }, 0, syncInterval);
        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "start() - syncTimer was scheduled to " + settings.getSettingsModel().getApplicationVersionsSyncInterval() + " Hours");

        started = true;
    }

    protected void onInitialized() {

    }


    public void syncVersions() {
        synchronized (lock) {

            retrofitManager.checkAppVersion(context.getApplicationInfo().packageName, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    // An empty response keeps the previous status and posts nothing.
                    if (response == null || response.getBody() == null) {
                        return;
                    }
                    versionModel = (VersionModel) response.getBody();


                    int versionCode = 0;
                    // If the installed package cannot be found, the status is left unchanged and
                    // nothing is published.
                    try {
                        versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "getApplicationNewVersionData() - error, aborting.", e);
                        return;
                    }
                    int minimumVersionRequired = versionModel.getMinimumCode();
                    int lastVersion = versionModel.getLatestCode();
                    // The status is reset first so that a version meeting both limits ends as
                    // UP_TO_DATE. For example, with installed code 5, minimum 3 and latest 8 the
                    // result is UPGRADE_AVAILABLE, and with minimum 7 it is OUT_DATED whatever the
                    // latest is.
                    versionStatus = VersionStatus.UP_TO_DATE;
                    if (versionCode < minimumVersionRequired) {
                        versionStatus = VersionStatus.OUT_DATED;

                    } else if (versionCode < lastVersion) {
                        versionStatus = VersionStatus.UPGRADE_AVAILABLE;
                    }

                    publishVersionStatus(versionStatus);
                }


                // failures are ignored
                @Override
                public void onFailure(Throwable t) {
                }
            });

        }
    }

    public void start() {
        startSyncTimer();
    }


    public void publishVersionStatus(VersionStatus status) {
        EventBusRegistry.getDefaultBus().post(new VersionStatusEvent(status));
    }


    /**
     * Clearing started lets a later start() schedule a new timer.
     */
    public void stop() {
        started = false;

        if (syncTimer != null) {
            syncTimer.cancel();
        }
    }
}
