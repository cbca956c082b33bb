/*
 * Routes shell service wakeups by the bundle's reason: "WARNING" triggers the first countdown
 * warning, and "SOS" runs the countdown panic action.
 */
package com.calvelia.nfresponder.apis.jsbridge.event_handlers.countdown_panic

import android.content.Context
import android.os.Bundle
import com.calvelia.nfresponder.apis.lifecycle.ShellService

/** Handles countdown panic wakeups */
class CountdownPanicWakeupHandler : ShellService.WakeyWakeyListener {
	override fun wakeyWakey(context: Context, bundle: Bundle) {
		// A missing or unknown reason matches neither branch, so nothing happens.
		when (bundle.getString("CountdownSosWakeupReason")) {
			"WARNING" -> CountDownPanicHandler.onWarningTime(context, CountDownPanicHandler.WarningState.FIRST_WARNING)
			"SOS" -> CountDownPanicHandler.instance.runOnTimeVoid(context)
		}
	}
}
