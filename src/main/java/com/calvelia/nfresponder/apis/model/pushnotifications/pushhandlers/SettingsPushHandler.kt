/*
 * Applies policy pushes to the injected policy store: a removal releases the current policy, an
 * assignment selects the policy by the payload's id, and any other payload type is ignored.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications.pushhandlers

import android.content.Context
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import app.policy2.FullPolicyStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Applies policy assignment/removal pushes to the policy store.
 */
class SettingsPushHandler(context: Context): PushHandler(context), KoinComponent {

    private val settings: FullPolicyStore by inject()

    override fun handle(data: GenericPushPayload) {
        if (data is GenericPushPayload.RemovedPolicyPayload) {
            settings.release()
        } else if (data is GenericPushPayload.AssignedPolicyPayload) {
            settings.selectPolicy(data.policyId)
        }
    }
}
