/*
 * Runs one bridge action: handleAction passes the JSON arguments to the subclass's onAction, then
 * resolves the callback unless keepContext was called or the callback is already finished.
 */
package com.calvelia.nfresponder.apis.jsbridge.plugins

import java.util.concurrent.atomic.AtomicBoolean
import app.jsbridge.JsCallback2
import org.json.JSONArray
import org.json.JSONException

abstract class ActionHandler(
    val action: String,
    val callbackContext: JsCallback2,
)
{

    private var autoFinalise = true
    protected var lock = AtomicBoolean(false)

    @Throws(JSONException::class)
    fun handleAction(
        action: String,
        arguments: JSONArray?,
        callbackContext: JsCallback2,
    )
    {
        arguments?.toString()
        onAction(arguments)

        // This checks the callbackContext parameter, not the constructor field; after keepContext,
        // the subclass must finish the callback itself.
        if (autoFinalise && !callbackContext.isFinished) {
            callbackContext.resolve()
        }
    }

    @Throws(JSONException::class)
    protected abstract fun onAction(arguments: JSONArray?)

    protected fun keepContext() {
        autoFinalise = false
    }

    companion object {
        private const val LOG_TAG = "ActionHandler"
    }
}
