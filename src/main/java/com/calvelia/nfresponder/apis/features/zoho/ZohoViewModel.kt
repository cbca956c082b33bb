/*
 * Drives the Zoho chat from a screen's lifecycle and reports when support chat cannot be opened.
 * As a lifecycle observer, it hands each resumed activity to ZohoRepo and starts a registration
 * cycle until the repo reports itself initialized. It unregisters the visitor when the owner is
 * destroyed. openChat and showError both write the single errorMessage LiveData. All work runs in
 * a Main-dispatcher scope that onCleared cancels, which stops unfinished cycles and chat attempts
 * at their next suspension point.
 */
package com.calvelia.nfresponder.apis.features.zoho

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.calvelia.nfresponder.apis.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import util2.StringResolver

class ZohoViewModel(private val application: Application) : AndroidViewModel(application),  LifecycleEventObserver, KoinComponent{

    private val repository: ZohoRepo by inject<ZohoRepo>()

    private val scope = CoroutineScope(Dispatchers.Main)

    private val errorMessage = MutableLiveData<String>("")

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event.targetState == Lifecycle.State.DESTROYED) {
            // Started at once, so the unregistering runs before onCleared cancels the scope.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { repository.shutdown() }
        } else if (event.targetState == Lifecycle.State.RESUMED) {
            // The screen is handed to the chat SDK before init, which takes it as the screen in front.
            (source as? Activity)?.let { repository.setActivity(it) }
            if (!repository.isInitialized) {
                scope.launch { repository.runCycle() }
            }
        }
    }

    fun openChat(): Job {
        return scope.launch {
            // On failure, the message is customerSupportNotAvailable with the support email string
            // inserted. Nothing is posted on success, so an earlier error stays in the LiveData.
            if (!repository.tryOpenChat()) {
                errorMessage.postValue(
                    StringResolver.getString(
                        application,
                        R.string.customerSupportNotAvailable,
                        StringResolver.getString(application, R.string.support_email)
                    )
                )
            }
        }
    }

    fun showError(errorMsg: String = ""): MutableLiveData<String> {
        // Sets the value synchronously, so this must be called on the main thread. It returns the
        // same LiveData that openChat posts to.
        errorMessage.value = errorMsg
        return errorMessage
    }

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }
}
