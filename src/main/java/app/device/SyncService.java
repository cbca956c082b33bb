/*
 * Creates a new UserSettingSyncManager on each create call, wires it to the contact, XMPP,
 * settings, preference and time-frame services, and starts its sync thread during construction.
 * The three queue methods hand the inherited update work to TaskExecutor, so the caller returns at
 * once. Any Throwable from the inherited work is passed to the default uncaught exception handler
 * rather than dropped inside the task.
 */
package app.device;

import android.content.Context;

import com.pelberen.sdk.services.contactsService.ContactService;
import com.pelberen.sdk.services.timeFrameService.TimeFrameServiceImpl;
import com.pelberen.sdk.services.xmpp.AppXmppService;

import app.calls.ServiceRegistry;
import app.core2.SettingsManager;
import app.tasks.TaskExecutor;

public final class SyncService extends UserSettingSyncManager {

    /**
     * Holds create's second argument; nothing in this class reads it.
     */
    private Object payload;
    private Context appContext;

    private SyncService(Context appContext, Object payload) {
        this.appContext = appContext;
        this.payload = payload;
        initServices();
    }

    private void initServices () {

        contactsManager = ContactService.getInstance(appContext);
        xmppService = AppXmppService.getInstance(appContext);
        userSettingsProvider = SettingsManager.getInstance(appContext);
        preferenceStore = ServiceRegistry.getInstance(appContext);
        timeFrameService = TimeFrameServiceImpl.getInstance(appContext);
        context = appContext;
        // startSyncThread is called last, after every service field has been assigned.
        startSyncThread();
        
    }

    public static SyncService create(final Context context, final Object cb) {
        // Not a singleton: each call builds a new instance and calls startSyncThread again.
        return new SyncService(context, cb);
    }

    @Override
    public void queueMutesUpdate() {
        TaskExecutor.execute(new TaskExecutor.TaskRunnable("", 0L, "") {
            @Override
            public void run() {
                try {
                    // SyncService.super calls the inherited implementation rather than this
                    // override, so the task does not queue itself again.
                    SyncService.super.queueMutesUpdate();
                } catch (Throwable e) {
                    // Reports the error to the process-wide default handler, as if it had gone
                    // uncaught on this worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void queuePinnedUpdate() {
        TaskExecutor.execute(new TaskExecutor.TaskRunnable("", 0L, "") {
            @Override
            public void run() {
                try {
                    // Same hand-off as queueMutesUpdate, here for the inherited pinned update.
                    SyncService.super.queuePinnedUpdate();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void queueTimeFramesUpdate() {
        TaskExecutor.execute(new TaskExecutor.TaskRunnable("", 0L, "") {
            @Override
            public void run() {
                try {
                    // Same hand-off again, for the inherited time-frame update.
                    SyncService.super.queueTimeFramesUpdate();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }


}
