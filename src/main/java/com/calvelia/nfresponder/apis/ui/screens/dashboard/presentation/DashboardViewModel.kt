/*
 * Supplies the dashboard screen with its buttons as LiveData, each built with the liveData builder
 * on the view model's coroutine context plus the IO dispatcher, so the repository call runs off
 * the main thread and is cancelled with the view model. Every entry point reads only the buttons
 * of the first item in the repository response. The three variants differ in what the observer
 * gets: the raw list, a yes/no flag, or a Resource that passes from loading to success or error.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import app.policy2.PolicyRepository
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.dashboard.model.DashboardButton
import com.calvelia.nfresponder.apis.ui.screens.dashboard.repo.DashboardRepo
import com.calvelia.nfresponder.apis.utils.resource.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DashboardViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver, KoinComponent {

    companion object {}

    /**
     * Resolved lazily through Koin on first access; only loadDashboardButtonsResource uses it, to
     * start a sync.
     */
    private val ioService: PolicyRepository by inject()
    private val repo: DashboardRepo by inject()

    /**
     * Emits null when the response, its items or its buttons are null, when items is empty, or
     * when any Exception is thrown, so an observer cannot tell missing data from failure.
     */
    fun getDashboardButtons(): LiveData<List<DashboardButton>?> =
        liveData(context = viewModelScope.coroutineContext + Dispatchers.IO) {
            try {
                val buttons = repo.getDashboardData()?.items?.firstOrNull()?.buttons
                emit(buttons)
            } catch (e: Exception) {
                emit(null)
            }
        }

    fun loadDashboardButtons(): LiveData<Boolean> =
        liveData(context = viewModelScope.coroutineContext + Dispatchers.IO) {
            try {
                // True whenever the first item has a non-null buttons list, even an empty one; an
                // empty items list gives false.
                val hasButtons = repo.fetchDashboardData()?.items?.firstOrNull()?.buttons != null
                emit(hasButtons)
            } catch (t: Throwable) {
                // Catches Throwable, not just Exception, so the observer still gets exactly one
                // value, false, on any failure.
                t.printStackTrace()
                emit(false)
            }
        }

    fun loadDashboardButtonsResource(): LiveData<Resource<List<DashboardButton>>> =
        liveData(context = viewModelScope.coroutineContext + Dispatchers.IO) {
            // The sync runs in GlobalScope, outside this block, so it is not awaited and is not
            // cancelled with the view model; the fetch below runs alongside it.
            GlobalScope.launch {
                ioService.sync()
            }
            // Loading is emitted first so the UI can show progress before the fetch returns.
            emit(Resource.loading(emptyList()))

            try {
                val buttons = repo.fetchDashboardData()?.items?.firstOrNull()?.buttons
                if (buttons != null) {
                    emit(Resource.success(buttons))
                } else {
                    emit(Resource.error("No data", emptyList()))
                }
            } catch (t: Throwable) {
                // A throwable with a message reports that text; one whose message is null falls
                // back to the R.string.error resource.
                t.message?.let { message ->
                    emit(Resource.error(message, emptyList()))
                } ?: run {
                    emit(Resource.errorRes(R.string.error, emptyList()))
                }
            }
        }
}
