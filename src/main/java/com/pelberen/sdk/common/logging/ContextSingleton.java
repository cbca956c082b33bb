/*
 * Lazily creates one shared instance bound to the application context, then fills the inherited
 * retrofitManager and context fields from ConfigLoader so SendLogsHelper's members can use them.
 */
package com.pelberen.sdk.common.logging;

import android.content.Context;

import network.ConfigLoader;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContextSingleton extends SendLogsHelper {

    private Context appContext;

    private static ContextSingleton instance;

    private ContextSingleton(Context appContext) {
        this.appContext = appContext;
    }

    public static ContextSingleton getInstance(Context context){
        if(instance == null){
            // Clears the current notifier while the instance is built, keeping the returned one so
            // it can be restored afterwards.
            OnViewChangedNotifier scopeToken = OnViewChangedNotifier.replaceNotifier(null);

            instance = new ContextSingleton(context.getApplicationContext());
            instance.initialize();

            OnViewChangedNotifier.replaceNotifier(scopeToken);
        }
        return instance;
    }

    private void initialize(){
        retrofitManager = ConfigLoader.getInstance(appContext);
        context = appContext;
    }
}
