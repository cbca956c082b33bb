/*
 * Lifecycle stages of a sequence, including a never-retry failure.
 */
package com.calvelia.nfresponder.apis.lifecycle.sequences

enum class SequenceState {
    NOT_STARTED,
    STARTING,
    RUNNING,
    FINISHED,
    FAILED,
    FAILED_AND_DONT_TRY_SUCH_AGAIN
}
