/*
 * Builds an activation request for a user and policy, adds the current location when one is found,
 * and passes it to the repository, whose LiveData reports how queuing the send goes.
 */
package com.calvelia.nfresponder.apis.features.triggers.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.calvelia.nfresponder.apis.features.triggers.repo.ActivateTriggersRepo
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.location3.LocationRequest2
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.time2.TimeUtil
import trigger.ActivateTriggersRequest

class ActivateTriggersViewModel(application: Application) : AndroidViewModel(application), KoinComponent {
    // Lazy inject the ActivateTriggersRepo dependency
    private val repoLazy = inject<ActivateTriggersRepo>()
    private val repo: ActivateTriggersRepo get() = repoLazy.value

    fun activateTriggers(userId: Long, policyId: String): LiveData<Resource<Boolean>> {
        val req = ActivateTriggersRequest(
            userId = userId,
            policyId = policyId
        )

        // If no current location comes back, the request is sent without position or age fields; a
        // fix stamped later than now gives an age of 0, not a negative number.
        LocationRequest2.create(getApplication<Application>())
            .getCurrentLocation(5000L)?.let { loc ->
                req.creationAgeInSec =
                    (TimeUtil.elapsedSecondsSince(loc.time)).coerceAtLeast(0L)
                req.lat = loc.latitude
                req.lng = loc.longitude
            }

        return repo.enqueueActivation(getApplication<Application>(), req)
    }
}
