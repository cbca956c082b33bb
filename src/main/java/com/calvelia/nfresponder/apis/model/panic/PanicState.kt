/*
 * Six states; isPanic is true only for PANIC.
 */
package com.calvelia.nfresponder.apis.model.panic

enum class PanicState {
    ROUTINE,
    COUNTDOWN,
    MOVING_TO_PANIC,
    BRACING_FOR_PANIC,
    PANIC,
    MOVING_TO_ROUTINE
    ;

    val isPanic get() = this == PANIC
}
