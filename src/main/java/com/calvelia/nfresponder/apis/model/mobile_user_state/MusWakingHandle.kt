/*
 * Reacts to ShellService wake-ups by the bundle's ReasonId: SetToOnline reports ONLINE
 * preparedness in the background, and SetToActiveLocation clears the fixed location as a non-user
 * action and switches location reporting to ACTIVE.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import android.content.Context
import android.os.Bundle
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.systemstate.SystemState

class MusWakingHandle : ShellService.WakeyWakeyListener {
    override fun wakeyWakey(context: Context, bundle: Bundle) {

        // A bundle without ReasonId is ignored, and any other reason has no effect.
        val reasonId = bundle.getString("ReasonId") ?: return

        val model = MusScreensModel.getInstance(context)

        if(reasonId == "SetToOnline"){
            SystemState.getOrCreateInstance().reportInBackground(SystemState.PreparednessLevel.ONLINE)
        }else if(reasonId == "SetToActiveLocation"){
            model.clearFixedLocation(byUser = false)
            model.setReturnFromFixedTime(-1)
            model.setLocationReportType(MusScreensModel.LocationReportType.ACTIVE)
        }

    }

}
