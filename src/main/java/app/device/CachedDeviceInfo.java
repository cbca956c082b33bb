/*
 * Supplies one process-wide DeviceInfo whose inherited collaborator fields are filled from the
 * application context. The first getInstance call builds it and runs initDependencies to set the
 * telephony service, permission checker, settings store and context. Every later call returns that
 * same object and ignores the context it passes.
 */
package app.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.core2.PermissionManager2;
import app.core2.SettingsManager;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CachedDeviceInfo extends DeviceInfo {

	private static CachedDeviceInfo instance;
	private Context appContext;

	private CachedDeviceInfo(Context appContext) {
		this.appContext = appContext;
	}

	private void initDependencies () {
		telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		permissionChecker = PermissionManager2.getInstance(appContext);
		deviceStore = SettingsManager.getInstance(appContext);
		context = appContext;
	}

	public static CachedDeviceInfo getInstance(Context context) {
		if(instance == null) {
			// The current OnViewChangedNotifier is cleared while the instance is built and restored
			// afterwards. A token that was already null stays null.
			OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
			instance = new CachedDeviceInfo(context.getApplicationContext());
			// initDependencies runs before the notifier is restored and before getInstance
			// returns, so callers never get an instance with unset fields.
			instance.initDependencies();
			OnViewChangedNotifier.replaceNotifier(token);
		}
		return instance;
	}

}
