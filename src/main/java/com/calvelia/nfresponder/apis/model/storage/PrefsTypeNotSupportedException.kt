/*
 * Unchecked exception that keeps the unsupported value privately and passes no message to its
 * parent.
 */
package com.calvelia.nfresponder.apis.model.storage

class PrefsTypeNotSupportedException(private val value: Any?) :
    RuntimeException()
