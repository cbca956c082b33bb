/*
 * Provides one lazily created BasePermissions instance whose checks all run against the
 * application context.
 */
package app.core2;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PermissionManager2 extends BasePermissions {

    private static PermissionManager2 instance = null;

    private Context appContext;


    private PermissionManager2(Context context) {
        this.appContext = context;
    }

    public static PermissionManager2 getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier scopeToken = OnViewChangedNotifier.replaceNotifier(null);
            instance = new PermissionManager2(context.getApplicationContext());
            instance.initContext();
            OnViewChangedNotifier.replaceNotifier(scopeToken);
        }
        return instance;
    }

    /**
     * Copies the stored application context into the inherited context field that every permission
     * check reads; getInstance calls this before returning the new instance.
     */
    private void initContext() {
        this.context = appContext;
    }

}
