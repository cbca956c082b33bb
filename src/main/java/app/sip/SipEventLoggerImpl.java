/*
 * Lazily builds a single logger bound to the application context. Right after construction it
 * fills the inherited contactsService field with the ContactService for that same context. As with
 * the other singletons here, the view-change notifier is detached while this happens and restored
 * afterwards.
 */
package app.sip;

import android.content.Context;

import com.pelberen.sdk.services.contactsService.ContactService;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SipEventLoggerImpl extends SipEventLogger {

    private static SipEventLoggerImpl instance = null;
    private Context context;

    private SipEventLoggerImpl(Context context) {
        this.context = context;
    }

    private void initContactsService() {
        contactsService = ContactService.getInstance(context);
    }

    public static SipEventLoggerImpl getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SipEventLoggerImpl(context.getApplicationContext());
            instance.initContactsService();
            OnViewChangedNotifier.replaceNotifier(token);
        }
        return instance;
    }
}
