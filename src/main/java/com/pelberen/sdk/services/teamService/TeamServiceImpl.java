package com.pelberen.sdk.services.teamService;

import android.content.Context;

import com.pelberen.sdk.services.contactsService.ContactService;
import com.pelberen.sdk.services.xmpp.AppXmppService;

import app.core.SdkManagerImpl;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Process-wide singleton, built on the first getInstance call.
 */
public final class TeamServiceImpl extends TeamService {
    private static TeamServiceImpl instance = null;

    private final Context appContext;

    private TeamServiceImpl(Context context) {
        appContext = context;
    }

    private void initServices() {
        // Dependencies are assigned before the database is opened.
        SdkManagerImpl sdkManager = SdkManagerImpl.getInstance(appContext);
        setXmppService(AppXmppService.getInstance(appContext));
        setContactsService(ContactService.getInstance(appContext));
        setPelbeRenSdk(sdkManager);
        setRetrofitManager(sdkManager.getRetrofitManager());
        setContext(appContext);
        initDatabase();
    }

    public static TeamServiceImpl getInstance(Context context) {
        if (instance == null) {
            // Clear the current token while the instance is built, then put the previous one back.
            OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context, so a caller's Activity is not held by the singleton.
            instance = new TeamServiceImpl(context.getApplicationContext());
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(token);
        }
        return instance;
    }
}
