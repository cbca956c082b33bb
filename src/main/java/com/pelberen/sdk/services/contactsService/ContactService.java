package com.pelberen.sdk.services.contactsService;

import android.content.Context;

import app.calls.ServiceRegistry;
import app.core2.PermissionManager2;
import app.core2.SettingsManager;
import app.device.SyncService;

import com.pelberen.sdk.services.xmpp.AppXmppService;

import network.ConfigLoader;

import scope.Scope;

public final class ContactService extends ContactServiceBase {
    private static ContactService instance;
    private Context context;
    private Object settings;

    private ContactService(Context context)
    {
        this.context = context;
    }

    /**
     * Every dependency is assigned before afterInit runs, so afterInit can use all of them.
     */
    private void initialize()
    {
        permissionManager = PermissionManager2.getInstance(context);
        syncService = SyncService.create(context, settings);
        appXmppService = AppXmppService.getInstance(context);
        settingsManager = SettingsManager.getInstance(context);
        serviceRegistry = ServiceRegistry.getInstance(context);
        configLoader = ConfigLoader.getInstance(context);
        appContext = context;
        afterInit();
    }

    public static ContactService getInstance(Context context)
    {
        if (instance == null)
        {
            // The current scope is swapped out while the service is built and put back afterwards
            Scope previousScope = Scope.swap(null);
            // The application context is kept, so the singleton never holds a shorter-lived
            // context.
            instance = new ContactService(context.getApplicationContext());
            // Runs outside the constructor, so instance is already set while the dependencies are
            // fetched.
            instance.initialize();
            Scope.swap(previousScope);
        }
        return instance;
    }
}
