/*
 * Takes an event name plus any number of nullable values.
 */
package com.calvelia.nfresponder.apis.jsbridge.plugins

interface JsCallback {

    fun jsCallback(requestName: String, vararg requestData: Any?)
}
