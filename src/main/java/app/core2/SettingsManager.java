package app.core2;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsManager extends SettingsStore {

    private static SettingsManager instance = null;

    private Context context;

    private SettingsManager(Context context) {
        this.context = context;
    }

    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            // Built once from the application context; the OnViewChangedNotifier is cleared during
            // construction and restored afterwards, as in the other managers.
            OnViewChangedNotifier scopeToken = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SettingsManager(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(scopeToken);
        }
        return instance;
    }

    private void init() {}

}
