package org.weltalin.android_sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import kotlinx.coroutines.channels.ProducerScope
import org.weltalin.android_sdk.data.ActivityData
import org.weltalin.android_sdk.util.log

internal class ActivityReceiver(
    private val sdk: WeltalinSdk,
    private val producerScope: ProducerScope<ActivityData>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        log("IN ACTIVITY FLOW ON RECEIVE: $intent")
        log("ACTIVITY EXTRAS = " + intent.extras)
        if (ActivityRecognitionResult.hasResult(intent)) {
            log("IN ACTIVITY FLOW HAS RESULT")
            val result = ActivityRecognitionResult.extractResult(intent)
            // Results that arrive while no session is set are dropped. Each probable activity
            // becomes its own ActivityData tagged with the session id.
            result?.let { r ->
                sdk.sessionUUID?.let { s ->
                    r.probableActivities.forEach {
                        // trySend never suspends, so onReceive never blocks; an item the channel
                        // refuses is lost.
                        producerScope.trySend(ActivityData(s.toString(), it))
                    }
                }
            }
        }
    }
}
