/*
 * Looks up a handler by the intent's action and calls it; actions with no handler are ignored.
 */
package org.weltalin.android_sdk

import android.content.Intent

internal class IntentDispatcher(private val sdk: WeltalinSdk) {
    suspend operator fun invoke(intent: Intent) {
        sdk.broadcastIntents[intent.action]?.invoke(intent)
    }
}
