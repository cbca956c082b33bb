/*
 * Implements Logger with methods that discard every message, id and throwable.
 */
package org.weltalin.android_sdk.util

class NullLogger : Logger {

    override fun log(str: String) {
    }

    override fun setId(id: String) {
    }

    override fun log(str: String, e: Throwable) {
    }
}
