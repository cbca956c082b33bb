/*
 * Provides one shared SensorService per process, created on the first getInstance call from the
 * application context. On creation it receives the app-wide XMPP service and runs initServices.
 */
package com.pelberen.sdk.services.sensorService;

import android.content.Context;

import com.pelberen.sdk.services.xmpp.AppXmppService;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class XmppSensorService extends SensorService {
    private static XmppSensorService instance;
    private Context appContext;

    private XmppSensorService(Context context) {
        appContext = context;
    }

    private void init() {
        this.xmppService = AppXmppService.getInstance(appContext);
        this.context = appContext;
        this.initServices();
    }

    public static XmppSensorService getInstance(Context context) {
        if (instance == null) {
            // The current OnViewChangedNotifier is swapped out for null during construction and
            // the previous one is put back afterwards.
            OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);

            // Uses the application context so the singleton holds no reference to the caller's
            // activity or service context.
            instance = new XmppSensorService(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(token);
        }

        return instance;
    }
}
