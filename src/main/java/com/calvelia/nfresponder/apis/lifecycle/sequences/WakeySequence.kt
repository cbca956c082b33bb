/*
 * Loads a class named in the extras, creates an instance, and calls its wakeyWakey with the
 * context and the same extras.
 */
package com.calvelia.nfresponder.apis.lifecycle.sequences

import android.content.Context
import android.os.Bundle
import com.calvelia.nfresponder.apis.lifecycle.ShellService

class WakeySequence(
        context: Context,
        type: SequenceType
) : Sequence(context, type) {

    companion object {}

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun launchWakeyClass(extras: Bundle?) {
        // Any failure is caught and ignored, whether from an unknown class, a missing no-argument
        // constructor or an instance that is not a WakeyWakeyListener.
        try {
            // A missing, empty or blank name ends the call before anything is loaded.
            val className = extras?.getString("WakeyClassExtra", "")?.takeIf { it.isNotBlank() } ?: return
            val wakeyClass = Class.forName(className) as Class<*>
            val wakeyListener = ShellService.WakeyWakeyListener::class.java.cast(wakeyClass.newInstance())
            wakeyListener?.wakeyWakey(context, extras)
        } catch (e: Throwable) {
        }
    }

    override suspend fun executeInternal() {
        launchWakeyClass(extras)
    }
}
