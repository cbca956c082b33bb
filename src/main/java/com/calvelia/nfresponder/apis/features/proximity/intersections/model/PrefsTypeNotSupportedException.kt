/*
 * Unchecked exception that keeps the rejected value privately; no message is passed to
 * RuntimeException.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

class PrefsTypeNotSupportedException(private val value: Any?) : RuntimeException()
