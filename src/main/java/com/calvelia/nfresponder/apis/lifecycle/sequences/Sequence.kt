/*
 * Base for a unit of work. execute runs the subclass body and lets SequenceFaultException from
 * fail escape. Every other exception goes to handleException, which rethrows unless a subclass
 * overrides it.
 */
package com.calvelia.nfresponder.apis.lifecycle.sequences

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.calvelia.nfresponder.apis.utils.exceptions.CaughtException

open abstract class Sequence(val context: Context, val type: SequenceType) {
    var extras: Bundle? = Bundle()
    var tag: String = "SequenceType"
    private var application: Application? = null
    private var lastFailReason: String? = null

    // Fault exceptions propagate to the caller; any other exception goes to handleException.
    suspend fun execute() {
        try {
            executeInternal()
        } catch (se: SequenceFaultException) {
            throw se
        } catch (e: Exception) {
            handleException(e)
        }
    }

    /**
     * Always records the reason. It throws only when andTerminate is true; with false the caller
     * keeps running with lastFailReason set.
     */
    protected fun fail(reason: String, andTerminate: Boolean, recoverable: FaultPrognosis) {
        lastFailReason = reason
        if (andTerminate) {
            throw SequenceFaultException(reason, recoverable)
        }
    }

    open fun onStart() {    }

    protected abstract suspend fun executeInternal()

    @Throws
    protected open fun handleException(exception: Exception) {
        throw exception
    }

    fun withApplication(app: Application): Sequence {
        application = app
        return this
    }

    class SequenceFaultException(msg: String?, val prognosis: FaultPrognosis) : CaughtException(msg)

    enum class FaultPrognosis {
        RETRIABLE, MAY_RETRY_SIMILAR, NEVER_RETRY_SUCH_SEQUENCES
    }
}
