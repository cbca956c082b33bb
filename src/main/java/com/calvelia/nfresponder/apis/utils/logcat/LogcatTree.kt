/*
 * Timber tree that forwards each log call to this package's Log helpers, choosing the helper by
 * Android priority.
 */
package com.calvelia.nfresponder.apis.utils.logcat

import android.util.Log.ASSERT
import android.util.Log.DEBUG
import android.util.Log.ERROR
import android.util.Log.INFO
import android.util.Log.VERBOSE
import android.util.Log.WARN
import timber.log.Timber

class LogcatTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val tag = tag ?: "App"
        // A throwable's stack trace is appended to the message. Priorities outside the six listed
        // log nothing, and DEBUG goes to infoLog.
        val message = if (t != null) message + "\n" + android.util.Log.getStackTraceString(t) else message
        when (priority) {
            DEBUG -> Log.infoLog(tag, message)
            ERROR -> Log.errorLog(tag, message)
            INFO -> Log.infoLog(tag, message)
            WARN -> Log.warningLog(tag, message)
            VERBOSE -> Log.verboseLog(tag, message)
            ASSERT -> Log.wtfLog(tag, message)
        }
    }
}
