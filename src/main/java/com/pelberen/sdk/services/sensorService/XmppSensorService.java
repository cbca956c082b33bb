package com.pelberen.sdk.services.sensorService;

import android.content.Context;

import com.pelberen.sdk.services.xmpp.AppXmppService;

import scope.ScopeToken;

public final class XmppSensorService extends SensorService {
    private static XmppSensorService instance;
    private Context context4;

    private XmppSensorService(Context context) {
        context4 = context;
    }

    private void init() {
        this.xmppService = AppXmppService.getInstance(context4);
        this.context = context4;
        this.initServices();
    }

    public static XmppSensorService getInstance(Context context) {
        if (instance == null) {
            // The scope token is swapped out while the instance is built and initialised, then
            // restored.
            ScopeToken token = ScopeToken.swap(null);

            // The application context is kept so the singleton holds no shorter-lived context.
            instance = new XmppSensorService(context.getApplicationContext());
            instance.init();
            ScopeToken.swap(token);
        }

        return instance;
    }
}
