/*
 * Subscriber registry of one-argument functions; broadcast calls each with the value and ignores
 * exceptions, so one failure does not stop the rest.
 */
package com.calvelia.nfresponder.apis.utils.callbacks

open class FunctionBroadcaster<P> : SubscriberRegistry<(P) -> Unit>() {
    open fun broadcast(p : P) {
        getCallbacks().forEach {
            try {
                it.invoke(p)
            } catch (ignored : Exception) {
            }
        }
    }
}
