/*
 * Delivers each dispatched event to every registered JsCallback by passing the name and the spread
 * parameters to jsCallback.
 */
package com.calvelia.nfresponder.apis.jsbridge.plugins

import com.calvelia.nfresponder.apis.utils.callbacks.EventDispatcher

class JsPluginRegister: EventDispatcher<JsCallback>() {
    override fun callItem(item: JsCallback, eventName: String, vararg parameters: Any) {
        item.jsCallback(eventName, *parameters)
    }
}
