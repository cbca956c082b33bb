package app.receiver

import android.content.Context
import android.content.Intent
import app.work.SuspendableWorker

/**
 * Handles an [Intent] received together with its [Context].
 */
interface IntentHandler : SuspendableWorker {
    /**
     * Implementations get the context with each intent rather than holding one.
     */
    fun handle(context: Context, intent: Intent)
}
