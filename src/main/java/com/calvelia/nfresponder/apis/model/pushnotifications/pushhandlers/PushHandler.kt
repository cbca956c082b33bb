package com.calvelia.nfresponder.apis.model.pushnotifications.pushhandlers

import android.content.Context
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.model.pushnotifications.PushDispatcher
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry

/**
 * Base handler for a push-notification category. Dispatchers route to
 * the appropriate handler and filter out non-matching types.
 */
abstract class PushHandler(val context: Context) {

    // Registrar looked up from the shared callback registry
    private val registrar: PushDispatcher = CallbackRegistry
        .getInstance().getOrCreate("PushNotificationRegistrar", PushDispatcher::class.java) as PushDispatcher

    /**
     * Receives every payload routed to it and must ignore the types it does not own. Each
     * construction looks the registrar up again.
     */
    abstract fun handle(data: GenericPushPayload)

    /** Forwards the parsed payload to the push registrar so it can invoke consumer callbacks. */
    protected fun notifyRegistrar(data: GenericPushPayload) = registrar.dispatch(context, data)
}
