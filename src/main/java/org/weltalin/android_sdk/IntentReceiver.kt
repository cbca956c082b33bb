package org.weltalin.android_sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.channels.ProducerScope

internal class IntentReceiver(private val producerScope: ProducerScope<Intent>) :
    BroadcastReceiver() {
    /**
     * Forwards every non-null intent without suspending; null intents are ignored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let { producerScope.trySend(it) }
    }
}
