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
        val message = if (t != null) message + "\n" + android.util.Log.getStackTraceString(t) else message
        when (priority) {
            DEBUG -> Log.info(tag, message)
            ERROR -> Log.error(tag, message)
            INFO -> Log.info(tag, message)
            WARN -> Log.warn(tag, message)
            VERBOSE -> Log.verbose(tag, message)
            ASSERT -> Log.wtf(tag, message)
        }
    }
}
