/*
 * Lazily builds one process-wide ContactService bound to the application context. It fills in the
 * base class's service dependencies and then opens the contact database.
 */
package com.pelberen.sdk.services.contactsService;

import android.content.Context;

import app.calls.ServiceRegistry;
import app.core2.PermissionManager2;
import app.core2.SettingsManager;
import app.device.SyncService;

import com.pelberen.sdk.services.xmpp.AppXmppService;

import network.ConfigLoader;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactService extends ContactServiceBase {
    private static ContactService instance;
    private Context context;
    private Object settings;

    private ContactService(Context context)
    {
        this.context = context;
    }

    /**
     * Every dependency is assigned before initDatabase runs, so it can use all of them.
     */
    private void initServices()
    {
        permissions = PermissionManager2.getInstance(context);
        settingsSync = SyncService.create(context, settings);
        xmppService = AppXmppService.getInstance(context);
        settingsStore = SettingsManager.getInstance(context);
        pttVoipService = ServiceRegistry.getInstance(context);
        retrofitManager = ConfigLoader.getInstance(context);
        super.context = context;
        initDatabase();
    }

    public static ContactService getInstance(Context context)
    {
        if (instance == null)
        {
            // The current scope is swapped out while the service is built and put back afterwards
            OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context rather than the caller's, so the singleton never holds
            // on to a shorter-lived context such as an Activity.
            instance = new ContactService(context.getApplicationContext());
            // Runs after instance is assigned, so initDatabase already sees the stored singleton.
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(previousScope);
        }
        return instance;
    }
}
