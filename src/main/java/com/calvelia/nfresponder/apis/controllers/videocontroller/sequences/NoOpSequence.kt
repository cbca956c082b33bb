package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

/**
 * Dummy sequence, for when we don't need the sequence to do anything.
 */
class NoOpSequence() : VideoSequence() {

    /**
     * Always succeeds, so run() resolves the promise true.
     */
    override fun execute(): Boolean {
        return true
    }

}
