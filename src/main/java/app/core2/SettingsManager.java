package app.core2;

import android.content.Context;

import scope.ScopeToken;

public final class SettingsManager extends SettingsStore {

    private static SettingsManager instance = null;

    private Context context;

    private SettingsManager(Context context) {
        this.context = context;
    }

    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            // Built once from the application context; the ScopeToken is cleared during
            // construction and restored afterwards, as in the other managers.
            ScopeToken scopeToken = ScopeToken.replace(null);
            instance = new SettingsManager(context.getApplicationContext());
            instance.init();
            ScopeToken.replace(scopeToken);
        }
        return instance;
    }

    private void init() {}

}
