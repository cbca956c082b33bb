/*
 * Gives CallLogService one lazily created shared instance, built on the application context, and
 * fills in its contact and chat services, context and storage when it is first requested.
 */
package app.calllog;

import android.content.Context;

import com.pelberen.sdk.services.chatService.ChatServiceImpl;
import com.pelberen.sdk.services.contactsService.ContactService;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DefaultCallLogService extends CallLogService {

    private static DefaultCallLogService instance;
    private Context appContext;

    private DefaultCallLogService(Context context) {
        this.appContext = context;
    }

    private void initDependencies() {
        this.contacts = ContactService.getInstance(this.appContext);
        this.chat = ChatServiceImpl.getInstance(this.appContext);
        this.context = this.appContext;
        this.initStorage();
    }

    public static DefaultCallLogService getInstance(Context context) {
        if (instance == null) {
            // The current view-change notifier is cleared during construction and then restored,
            // so any notifier set by the caller is still in place afterward.
            OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
            DefaultCallLogService service = new DefaultCallLogService(context.getApplicationContext());
            instance = service;
            instance.initDependencies();
            OnViewChangedNotifier.replaceNotifier(token);
        }
        return instance;
    }
}
