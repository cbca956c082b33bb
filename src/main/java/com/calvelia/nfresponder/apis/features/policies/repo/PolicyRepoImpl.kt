/*
 * Holds the user's current policy in memory, fetches it from the server, and keeps its JSON in a
 * secure file store as a cache. Updates can start from runCycle, from a user-details-changed
 * event, or from the push entry points selectPolicy and release. Each update runs on an IO
 * coroutine under a mutex, and only the newest call applies its result. After an update, the GPS
 * policy data is refreshed and "PolicyChangedEvent" callbacks run. The listener methods register
 * or unregister Runnables on named events of one shared registry.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.calvelia.nfresponder.apis.features.policies.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.features.policies.model.FullPolicy
import com.calvelia.nfresponder.apis.features.policies.model.PolicyDetails
import com.calvelia.nfresponder.apis.features.policies.model.PolicyFullItem
import com.calvelia.nfresponder.apis.features.policies.model.PolicyFullItemPayload
import com.calvelia.nfresponder.apis.features.proximity.location.DistancingNotifications
import com.calvelia.nfresponder.apis.features.updates.repo.UserUpdateRepo
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.callbacks.RunnableRegister
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import app.policy2.FullPolicyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicInteger
import app.net.ApiClient
import app.net.ServerUrlBuilder
import remote.PolicyApi
import retrofit2.Retrofit
import app.secure.storage.SecureFileStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Collaborators are resolved from Koin lazily, on first use, so construction itself needs no Koin
 * lookup.
 */
class PolicyRepoImpl(val context: Context) : FullPolicyStore, KoinComponent {
    // Resolved from the component's own scope if it has one, else from the root scope
    private val policyStore: SecureFileStore by lazy(KoinPlatformTools.defaultLazyMode()) {
        val component: KoinComponent = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(SecureFileStore::class, null, null)
    }
    private val updatesRepo: UserUpdateRepo by lazy(KoinPlatformTools.defaultLazyMode()) {
        val component: KoinComponent = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(UserUpdateRepo::class, null, null)
    }
    /**
     * Pending means nothing has loaded in this process yet, and last() then falls back to the
     * cache; updates only ever set Valid or None.
     */
    private var policy: FullPolicy = FullPolicy.Pending
    private val updateLock = Mutex()
    /**
     * Each updatePolicy call takes the next number. Example: calls 1 and 2 queue, and when call 1
     * gets the lock the counter reads 2, so call 1 returns without work.
     */
    private val updateCounter = AtomicInteger()

    /**
     * The first update starts asynchronously, and registration does not wait for it; later
     * user-detail changes then reload the policy for the new id.
     */
    override suspend fun runCycle() {
        updatePolicy("Init", ConfigurationStore.instance.userDetails.userPolicyId)
        ConfigurationStore.instance.registrar.register("UserDetailsChangedEvent", Runnable {
            onUserDetailsChanged()
        })
    }

    private fun onUserDetailsChanged() {
        updatePolicy("User details changed", ConfigurationStore.instance.userDetails.userPolicyId)
    }

    /**
     * Only the cached file is removed; the in-memory policy and the registered callbacks stay.
     */
    override suspend fun shutdown() {
        policyStore.delete("cache_policy")
    }

    override fun addOnSyncListener(callbackObject: Runnable) {
        registrar.register("PolicyPushChangedEvent", callbackObject)
    }

    override fun addOnStartListener(callbackObject: Runnable) {
        registrar.unregister("PolicyChangedEvent", callbackObject)
    }

    override fun addOnChangeListener(callbackObject: Runnable) {
        registrar.register("PolicyChangedEvent", callbackObject)
    }

    override fun addOnUpdateListener(callbackObject: Runnable) {
        registrar.register("PolicyPushRemovedEvent", callbackObject)
    }

    override fun addOnStopListener(callbackObject: Runnable) {
        registrar.unregister("PolicyPushRemovedEvent", callbackObject)
    }

    override fun addOnErrorListener(callbackObject: Runnable) {
        registrar.unregister("PolicyPushChangedEvent", callbackObject)
    }

    /**
     * The stored id is cleared before the removal callbacks run, so they see no policy; the null
     * id makes the update produce None and delete the cache.
     */
    override fun release() {
        ConfigurationStore.instance.userDetails.userPolicyId = null
        registrar.runAll("PolicyPushRemovedEvent")
        updatePolicy("onReportedRemovedPolicyFromPush", null)
        postPolicyRemovedNotification()
    }

    /**
     * The comparison uses last(), which may come from the cache. A repeated push with the same id
     * does nothing, and a null id never clears anything here.
     */
    override fun selectPolicy(policyId: String?) {
        val existing = last().asNullOrPolicy
        if (existing?.id == policyId) {
            return
        }
        if (policyId != null) {
            ConfigurationStore.instance.userDetails.userPolicyId = policyId
            registrar.runAll("PolicyPushChangedEvent")
            updatePolicy("onReportedPolicyFromPush", policyId)
            postPolicyChangedNotification()
        }
    }

    /**
     * While Pending, the cache is read again on every call and never stored into policy; with no
     * cache file the result stays Pending.
     */
    override fun last(): FullPolicy {
        if (policy == FullPolicy.Pending) {
            return loadCachedPolicy()
        }
        return policy
    }

    private fun postPolicyChangedNotification() {
        launchOnMain { DistancingNotifications().showPolicyUpdate(context) }
    }

    private fun postPolicyRemovedNotification() {
        launchOnMain { DistancingNotifications().showPolicyRemoved(context) }
    }

    /**
     * A missing cache file gives Pending, not None.
     */
    private fun loadCachedPolicy(): FullPolicy {
        return policyStore.readText("cache_policy")?.let { gson.fromJson(it, PolicyFullItem::class.java) }?.let {
            FullPolicy.Valid(it)
        } ?: FullPolicy.Pending
    }

    /**
     * Writes the current policy as JSON under "cache_policy"; write errors go to onCacheError.
     */
    private fun cachePolicy() {
        gson.toJson(policy.asNullOrPolicy)?.let {
            policyStore.writeText("cache_policy", it) { e -> onCacheError(e) }
        }
    }

    // Failures to write the cache are ignored
    private fun onCacheError(e: Exception) {
    }

    private fun updatePolicy(reason: String, policyId: String?) {
        // Updates run one at a time, and an update that is no longer the latest call is skipped,
        // so the latest call sets policy.
        val generation = updateCounter.incrementAndGet()
        // Each call gets its own Job and scopes, so updates are not tied to any caller's
        // lifecycle.
        val job = Job()
        val uiScope = CoroutineScope(job + Dispatchers.Main)
        val ioScope = CoroutineScope(job + Dispatchers.IO)

        ioScope.launch {
            updateLock.withLock {
                if (generation != updateCounter.get()) return@withLock
                // A null id or a failed fetch leaves this null. fetchPolicy has already assigned
                // policy and written the cache itself.
                val validPolicy = policyId?.let { fetchPolicy(it) } as? FullPolicy.Valid
                validPolicy?.let {
                    updatesRepo.saveUserUpdates(PolicyDetails(it).userUpdatesTypesToReport)
                }
                // Without a valid policy the cache is deleted and state becomes None, so last()
                // cannot fall back to an older cached policy.
                policy = validPolicy ?: run {
                    policyStore.delete("cache_policy")
                    FullPolicy.None
                }
                // This runs and the listeners fire while the lock is still held, so no other
                // update can change policy in between.
                ConfigurationStore.instance.updateGpsPolicyData(context, policy, true)
                registrar.runAll("PolicyChangedEvent")
            }
        }
    }

    /**
     * A null or empty id returns None without a network call. Only the first payload item is used,
     * and any exception from the token, the request or parsing becomes None. On success it also
     * assigns policy and writes the cache, even when called outside updatePolicy.
     */
    suspend fun fetchPolicy(policyId: String?): FullPolicy {
        if (policyId.isNullOrEmpty()) {
            return FullPolicy.None
        }
        return kotlin.runCatching {
            val token = ApiClient.defaults.bearerToken()
            val online: PolicyFullItemPayload =
                api.fetchPolicies(token, ConfigurationStore.instance.orgId, true, true, true)
            policy = online.getFirstOrNull()?.let { FullPolicy.Valid(it) } ?: FullPolicy.None
            cachePolicy()
            policy
        }.getOrElse { FullPolicy.None }
    }

    /**
     * Looked up by the name "PolicyRegistrar", so every holder of that name shares the same
     * callbacks; the cast requires that entry to be a RunnableRegister.
     */
    private val registrar =
        CallbackRegistry.getInstance().getOrCreate("PolicyRegistrar", RunnableRegister::class.java) as RunnableRegister

    /**
     * Retrofit needs a base URL ending in "/", so one is appended to the built path; the converter
     * parses JSON leniently.
     */
    private val api by lazy {
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .baseUrl(ServerUrlBuilder().buildEncodedPath().toString() + "/")
            .build().create(PolicyApi::class.java)
    }

    companion object {
        /**
         * A single Gson instance is shared for reading and writing the cache.
         */
        private val gson = Gson()
    }
}
