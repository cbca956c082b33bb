/*
 * Provides one shared NetKeeper for the process, built lazily with the application context on the
 * first getInstance call. Later calls return the same object and ignore their context.
 * initInstance has an empty body, so the keeper stays idle until start is called.
 */
package app.device;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NetKeeperSingleton extends NetKeeper {

    private static NetKeeperSingleton instance;
    private Context appContext;

    private NetKeeperSingleton(Context appContext) {
        this.appContext = appContext;
    }

    private void initInstance () {
        
    }

    public static NetKeeperSingleton getInstance(Context context) {
        if(instance == null) {
            // Construction runs with the OnViewChangedNotifier cleared. The caller's token is restored
            // afterwards.
            OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
            instance = new NetKeeperSingleton(context.getApplicationContext());
            instance.initInstance();
            OnViewChangedNotifier.replaceNotifier(token);
        }
        return instance;
    }

}
