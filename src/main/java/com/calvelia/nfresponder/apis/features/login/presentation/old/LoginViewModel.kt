/*
 * Exposes two one-shot LiveData results for a login screen, each computed in a coroutine on the IO
 * dispatcher tied to the view model's scope. getConfigs refreshes assets, syncs policies, fetches
 * configuration, restores the configuration store and copies its flags and permissions into the
 * Koin-injected ConfigStore, then emits the fetch result. loadDashboardButtons emits whether the
 * first dashboard item carries buttons.
 */
package com.calvelia.nfresponder.apis.features.login.presentation.old

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import app.assets.AssetLookupSource
import app.policy2.PolicyRepository
import app.store.ConfigStore
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.Permissions
import com.calvelia.nfresponder.apis.model.configuration.fetchers.ConfigurationBulkFetcher
import com.calvelia.nfresponder.apis.ui.screens.dashboard.repo.DashboardRepo
import kotlinx.coroutines.Dispatchers
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LoginViewModel(application: Application) : AndroidViewModel(application),
    KoinComponent,
    LifecycleObserver {

    private val configStore: ConfigStore by inject()
    private val loader: AssetLookupSource by inject()


    private val loadingState: PolicyRepository by inject()
    private val dashboardRepo: DashboardRepo by inject()


    fun getConfigs(): LiveData<Boolean> {
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            loader.refresh()
            loadingState.sync(true)
            val confLoader = ConfigurationBulkFetcher()
            val success = confLoader.fetchConfigs(getApplication<Application>().applicationContext)
            // Runs after fetchConfigs, so the loops below read ConfigurationStore.instance as
            // restored here; they run whether or not the fetch succeeded.
            ConfigurationStore.restoreAndGet(getApplication())

            // Cache the organization flags and the user's permissions locally.
            for (i in 0..1000) {
                // The range is inclusive, so this makes 1001 setConfig calls, for indices 0 to
                // 1000.
                configStore.setConfig(i, ConfigurationStore.instance.orgConfigs.flagCheck(i))
            }

            for (flag in Permissions.PermissionIds.values()) {
                val perm = ConfigurationStore.instance.userDetails.permissions.isGranted(flag)
                configStore.setPermission(flag.id, perm)
            }

            // Only the fetch result is emitted; the caching steps above report nothing back.
            emit(success)
        }
    }


    fun loadDashboardButtons(): LiveData<Boolean> {
        return liveData(context = viewModelScope.coroutineContext + Dispatchers.IO) {
            try {
                val dashboardData = dashboardRepo.fetchDashboardData()
                val firstData = dashboardData?.items?.firstOrNull()
                // Null data, an empty item list or null buttons on the first item all give false,
                // and any exception thrown above also emits false.
                emit(if (firstData != null && firstData.buttons != null) true else false)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                emit(false)
            }
        }
    }


}
