/*
 * Exposes SOS query scheduling and cancellation to the UI by passing each call straight to
 * SosRepo, holding no state of its own.
 */
package com.calvelia.nfresponder.apis.features.sos.presentation

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.calvelia.nfresponder.apis.features.sos.repo.SosRepo

class SosViewModel(
    application: Application,
    private val repo: SosRepo
) : AndroidViewModel(application) {

    fun cancelAll(){
        repo.cancelAll()
    }

    fun scheduleQuery(jobId: Int, originId: String){
        repo.enqueueQuery(jobId, originId)
    }

    override fun onCleared() {
        super.onCleared()
    }

    companion object
}
