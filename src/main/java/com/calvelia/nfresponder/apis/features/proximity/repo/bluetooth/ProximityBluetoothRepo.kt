/*
 * Reacts to user-update and policy-change callbacks for proximity. On construction it resolves a
 * FullPolicyStore and a UserUpdateRepo through Koin and registers one Runnable with each. The
 * update listener calls onInfected when the current update's status action is Infected. The policy
 * listener launches runCycle on the IO dispatcher when the store holds a value. The opt-in at file
 * level permits the internal KoinPlatformTools call.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.calvelia.nfresponder.apis.features.proximity.repo.bluetooth

import android.content.Context
import app.policy2.FullPolicyStore
import app.work.SuspendableWorker
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates
import com.calvelia.nfresponder.apis.features.updates.repo.UserUpdateRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools

/**
 * The repo reacting to user updates and policy changes for proximity.
 */
class ProximityBluetoothRepo(private val context: Context) : SuspendableWorker, KoinComponent {

    override suspend fun runCycle() {
    }

    private fun onInfected() {
    }

    companion object {
        /**
         * Runs on each policy change; a null last() value schedules nothing, and GlobalScope means
         * the launched cycle is not cancelled with this repo.
         */
        private fun onPolicyChanged(repo: ProximityBluetoothRepo) {
            val policyValue = repo.policyRepo.last()
            if (policyValue != null) {
                GlobalScope.launch(Dispatchers.IO) { repo.runCycle() }
            }
        }

        /**
         * A null current update and every status action other than Infected are ignored.
         */
        private fun onUserUpdate(repo: ProximityBluetoothRepo) {
             val userUpdate = repo.updatesRepo.getCurrentUserUpdate()
             if (userUpdate != null) {
                 when (userUpdate.statusAction) {
                     UserUpdates.UserUpdate.StatusAction.Infected -> repo.onInfected()
                     else -> {}
                 }
             }
         }
    }

    // repos resolved lazily; taken from the component's own scope when it has one, else from the root scope
    private val bluetoothRepoLazy =
        lazy(KoinPlatformTools.defaultLazyMode()) {
            val component: KoinComponent = this
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get<FullPolicyStore>(FullPolicyStore::class, null, null)
        }
    private val updatesRepoLazy =
        lazy(KoinPlatformTools.defaultLazyMode()) {
            val component: KoinComponent = this
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get<UserUpdateRepo>(UserUpdateRepo::class, null, null)
        }

    /**
     * Reading this getter triggers the Koin lookup on first access, which happens in init.
     */
    private val updatesRepo: UserUpdateRepo
        get() = updatesRepoLazy.value

    private val policyRepo: FullPolicyStore
        get() = bluetoothRepoLazy.value

    /**
     * Held in a field so that the same instance given to addCallback can be passed to
     * removeCallback.
     */
    private val updateListener = Runnable {
        onUserUpdate(this)
    }

    private val policyListener = Runnable {
        onPolicyChanged(this)
    }

    /**
     * Must come after the listener fields, because initializers run in source order and earlier
     * they would still be null; Koin must be able to supply both stores here or construction
     * throws.
     */
    init {
        updatesRepo.addCallback(updateListener)
        policyRepo.addOnChangeListener(policyListener)
    }

    override suspend fun shutdown() {
        // Unregisters the same update listener instance that init registered.
        updatesRepo.removeCallback(updateListener)
        policyRepo.addOnStartListener(policyListener)
    }
}
