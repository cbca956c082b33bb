package com.pelberen.sdk.services.timeFrameService;

import android.content.Context;

import com.pelberen.sdk.services.xmpp.AppXmppService;

import app.core2.DeviceConfigLoader;
import app.core.SdkManagerImpl;
import app.device.SyncService;
import scope.ScopeToken;

/**
 * Process-wide singleton, built on the first getInstance call.
 */
public final class TimeFrameServiceImpl extends TimeFrameService   {
	private static TimeFrameServiceImpl instance = null;

	private Context context5;
	private Object pendingArg;

	private TimeFrameServiceImpl(Context context) {
		context5 = context;
	}

	private void initialize2() {
		// Dependencies are assigned before initialize() runs, since it may use them.
		this.xmppService = AppXmppService.getInstance(context5);
		this.soundManager = DeviceConfigLoader.getInstance(context5);
		this.pelbeRenSdk = SdkManagerImpl.getInstance(context5);
		this.userSettingSyncManager = SyncService.create(context5, pendingArg);
		this.context = context5;
		initialize();
	}

	public static TimeFrameServiceImpl getInstance(Context context) {
		if (instance == null) {
			// Clear the current token while the instance is built, then put the previous one back.
			ScopeToken token = ScopeToken.swap(null);
			// Keeps the application context, so a caller's Activity is not held by the singleton.
			instance = new TimeFrameServiceImpl(context.getApplicationContext());
			instance.initialize2();
			ScopeToken.swap(token);
		}
		return instance;
	}
}
