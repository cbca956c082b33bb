package app.sip;

import android.content.Context;

import com.pelberen.sdk.services.contactsService.ContactService;

import scope.ScopeToken;

public final class SipEventLoggerImpl extends SipEventLogger {

    private static SipEventLoggerImpl instance = null;
    private Context context;

    private SipEventLoggerImpl(Context c) {
        this.context = c;
    }

    private void initContactsService() {
        contactsService = ContactService.getInstance(context);
    }

    /**
     * This is the same lazy singleton as the other Impl classes. The scope token is cleared during
     * construction, the application context is kept, and the contacts service is resolved once.
     */
    public static SipEventLoggerImpl getInstance(Context context) {
        if (instance == null) {
            ScopeToken token = ScopeToken.replace(null);
            instance = new SipEventLoggerImpl(context.getApplicationContext());
            instance.initContactsService();
            ScopeToken.replace(token);
        }
        return instance;
    }
}
