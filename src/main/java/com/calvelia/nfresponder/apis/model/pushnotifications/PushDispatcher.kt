/*
 * Routes a payload to every listener registered under the single key "GenericPn", picking the
 * PushListener.onPush overload by payload type; removeListener needs the same instance that
 * addListener registered.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

import android.content.Context
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister

/**
 * Dispatches push events to the registered listeners.
 *
 *
 */
class PushDispatcher : WeakRegister<PushListener>()  {

    companion object PushDispatcherCompanion {
    }

    /**
     * A PNData is sent with its tagNumber as the code argument; any other type, including PNData2
     * and null, reaches no listener.
     */
    fun dispatch(context: Context, pnPayload: PushPayload?){
        if(pnPayload is PNData) {
            getCallees("GenericPn").forEach {
                it.onPush(context, pnPayload.tagNumber, pnPayload)
            }
        } else if(pnPayload is GenericPushPayload) {
            getCallees("GenericPn").forEach {
                it.onPush(context, pnPayload)
            }
        }

    }

    fun addListener(callback: PushListener): PushListener {
        register("GenericPn", callback)
        return callback
    }

    fun removeListener(callback: PushListener) {
        unregister("GenericPn", callback)
    }
}
