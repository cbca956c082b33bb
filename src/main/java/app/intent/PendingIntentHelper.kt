/*
 * Wraps the creation of a PendingIntent that starts a foreground service.
 */
package app.intent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object PendingIntentHelper {

    fun createForegroundService(context: Context, uniqueId: Int, intent: Intent, flags: Int): PendingIntent {
        // The not-null assertion throws if the platform returns null.
        return PendingIntent.getForegroundService(context, uniqueId, intent, flags)!!
    }
}
