/*
 * Exposes the latest policy from `FullPolicyStore` as LiveData, plus a loading flag. The store is
 * resolved lazily through `RepositoryInitializer`. On `ON_START` it registers runnables that post
 * `true` to the loading flag on sync, `false` on update, and re-post the store's last policy on
 * change. The runnables use `postValue`, so they may be run from any thread.
 */
package com.calvelia.nfresponder.apis.features.policies.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.calvelia.nfresponder.apis.features.policies.model.FullPolicy
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.policy2.FullPolicyStore
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

internal class PolicyViewModel(
    application: Application
) : AndroidViewModel(application), KoinComponent,
    LifecycleObserver {
    /**
     * The store is resolved from Koin on first access, with no qualifier or parameters, using
     * Koin's default lazy mode.
     */
    private val repository by lazy<FullPolicyStore>(
        KoinPlatformTools.defaultLazyMode(),
        RepositoryInitializer(this, null, null)
    )
    /**
     * On first read this is seeded with the store's current last policy, wrapped as a success.
     */
    internal val policyLiveData: MutableLiveData<Resource<FullPolicy>> by lazy {
        MutableLiveData(
            Resource.success(
                repository.last()
            )
        )
    }
    internal val loadingLiveData = MutableLiveData<Boolean>()

    private val policyUpdater = Runnable {
        policyLiveData.postValue(Resource.success(repository.last()))
    }
    private val loadingStarted = Runnable {
        loadingLiveData.postValue(true)
    }
    private val loadingStopped = Runnable {
        loadingLiveData.postValue(false)
    }

    /**
     * Runs only if this object is added as an observer of a lifecycle. Each `ON_START` registers
     * the three runnables again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun initObservers() {
        repository.addOnSyncListener(loadingStarted)
        repository.addOnUpdateListener(loadingStopped)
        repository.addOnChangeListener(policyUpdater)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun removeObservers() {
        repository.addOnErrorListener(loadingStarted)
        repository.addOnStopListener(loadingStopped)
        repository.addOnStartListener(policyUpdater)
    }
}
