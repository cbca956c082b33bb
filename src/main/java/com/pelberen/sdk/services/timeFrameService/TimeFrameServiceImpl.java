/*
 * Provides one process-wide service object, built on first request from the application context.
 * getInstance constructs it, then calls initServices, which fills the inherited service fields and
 * only afterwards calls initialize, so initialize can rely on them; later calls return the same
 * instance.
 */
package com.pelberen.sdk.services.timeFrameService;

import android.content.Context;

import com.pelberen.sdk.services.xmpp.AppXmppService;

import app.core2.DeviceConfigLoader;
import app.core.SdkManagerImpl;
import app.device.SyncService;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TimeFrameServiceImpl extends TimeFrameService   {
	private static TimeFrameServiceImpl instance = null;

	private Context appContext;
	private Object pendingArg;

	private TimeFrameServiceImpl(Context context) {
		appContext = context;
	}

	private void initServices() {
		this.xmppService = AppXmppService.getInstance(appContext);
		this.soundManager = DeviceConfigLoader.getInstance(appContext);
		this.pelbeRenSdk = SdkManagerImpl.getInstance(appContext);
		this.userSettingSyncManager = SyncService.create(appContext, pendingArg);
		this.context = appContext;
		initialize();
	}

	public static TimeFrameServiceImpl getInstance(Context context) {
		if (instance == null) {
			// Clear the current token while the instance is built, then put the previous one back.
			OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
			// The application context is kept instead of the caller's, so the singleton holds no
			// reference to an activity.
			instance = new TimeFrameServiceImpl(context.getApplicationContext());
			instance.initServices();
			OnViewChangedNotifier.replaceNotifier(token);
		}
		return instance;
	}
}
