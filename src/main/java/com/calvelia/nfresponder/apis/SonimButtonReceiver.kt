/*
 * Opens the splash screen with a deep link marked as a panic request when the SOS key-down
 * broadcast arrives. The launch is delayed two seconds. A shared atomic flag allows only one
 * pending launch at a time, so extra presses during the wait add nothing.
 */
package com.calvelia.nfresponder.apis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.calvelia.nfresponder.apis.ui.screens.SplashActivity
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.util.concurrent.atomic.AtomicBoolean

class SonimButtonReceiver : BroadcastReceiver() {
    companion object {
        private val pending = AtomicBoolean(false)

        private fun postDebounced(onVoid: () -> Unit) {
            // Only a false-to-true switch schedules work; presses within the 2000 ms window see
            // true and are dropped.
            if (pending.compareAndSet(false, true)) {
                JobManager.postMain({
                    // The flag is cleared before the action runs, so the next press after a launch
                    // schedules a fresh one.
                    if (pending.compareAndSet(true, false)) onVoid()
                }, 2000)
            }
        }

        private fun startSplashActivity(context: Context ) {
            try {
                val deepLinkUri = Uri.Builder().scheme("panicapp").authority("sos.panicapp.example")
                    .appendQueryParameter("panic", "Whenever").build()
                val launch = Intent(context, SplashActivity::class.java).setData(deepLinkUri)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                context.startActivity(launch)
            } catch (_: Exception) {
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return

        launchOnMain {
            if (action == "com.sonim.intent.action.SOS_KEY_DOWN") {
                postDebounced {
                    // The application context is used because the action runs two seconds after
                    // onReceive returns.
                    startSplashActivity(context.applicationContext)
                }
            }
        }
    }
}
