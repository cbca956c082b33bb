/*
 * Satisfies the sequence contract with an empty body, so executing it does no work.
 */
package com.calvelia.nfresponder.apis.lifecycle.sequences

import android.content.Context

/**
 * sequence that does nothing
 */

class NoOpSequence(
        context: Context,
        type: SequenceType
) : Sequence(context, type) {

    override suspend fun executeInternal() {
    }
}
