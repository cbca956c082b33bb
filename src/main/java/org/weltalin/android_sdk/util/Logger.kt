/*
 * Defines the remote logging contract and holds the process-wide level and sink. init sets the
 * threshold and installs a database-backed logger, which the log functions read through instance.
 */
package org.weltalin.android_sdk.util

import android.content.Context
import android.util.Log
import org.weltalin.android_sdk.WeltalinSdk

interface Logger{

    fun log(str: String)
    fun log(str: String, e: Throwable)
    fun setId(id: String)
    companion object{
        const val TAG = "WeltalinSdk"
        @JvmStatic
        fun init(ctx: Context, threshold: Int = Log.VERBOSE){
            this.setLevel(threshold)
            instance = DbLogger(WeltalinSdk.getDb(ctx))
        }
        @JvmStatic
        fun setLevel(threshold: Int){
            this.threshold = threshold
        }
        // Defaults to VERBOSE, so every standard priority passes until setLevel is called.
        var threshold: Int = Log.VERBOSE
        var instance: Logger? = null
            private set
    }

}
