/*
 * A RuntimeException whose constructors replace a null message with an empty string and a null
 * cause with a new RuntimeException; handled starts false.
 */
package com.calvelia.nfresponder.apis.utils.exceptions

open class CaughtException : RuntimeException {
    var handled = false
        private set

    constructor() : super()
    constructor(message: String?) : super(message ?: "")
    constructor(message: String?, cause: Throwable?) : super(message ?: "", cause)
    constructor(cause: Throwable?) : super(cause ?: RuntimeException())

}
