/*
 * Rejects every bridge action with one fixed message, then returns true so the bridge treats the
 * action as handled.
 */
package com.calvelia.nfresponder.apis.jsbridge.plugins

import android.app.Activity
import app.jsbridge.JsCallback2
import app.jsbridge.Plugin
import org.json.JSONArray

class FilePlugin: Plugin {

    constructor(activity: Activity) : super(activity) {}

    override fun execute(action: String, args: JSONArray, callbackContext: JsCallback2): Boolean {
        callbackContext.reject("Sorry, File API not implemented")
        return true
    }
}
