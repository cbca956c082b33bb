package app.auth;

import android.content.Context;

/**
 * The process-wide AuthData, loaded once from the application context when first asked for.
 */
public final class AuthConfigManager extends AuthData {

    private static AuthConfigManager instance;

    private AuthConfigManager() {
    }

    public static synchronized AuthConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthConfigManager();
            instance.load(context.getApplicationContext());
        }
        return instance;
    }
}
