package com.calvelia.nfresponder.apis.model.pushnotifications

import android.content.Context

/**
 * Callback interface for receiving push notifications dispatched by PushDispatcher.
 *
 */
interface PushListener {

    /**
     * mmisCode is the payload's tagNumber, as passed by PushDispatcher.
     */
    fun onPush(context: Context, mmisCode: Int, pnData: PNData)

    fun onPush(context: Context, pnGenPayload: GenericPushPayload)
}
