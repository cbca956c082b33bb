/*
 * Keeps the app's configuration in one process-wide store: user details, organisation configs, a
 * mobility code table, general settings, server details, a location policy and user updates. Each
 * setter validates its input, swaps it in under a read-write lock, optionally persists it through
 * SecureFileStore or PreferenceStore, and then notifies registrar callbacks, LiveData observers
 * and the Koin-resolved ConfigurationStoreState. restoreAndGet creates the shared instance and
 * reloads missing parts from storage, user details first, since nothing else is restored without
 * them. Readiness means valid user details, general settings and org configs together; it releases
 * a latch and completes a deferred, and wipeOut releases both with false after deleting storage.
 */
package com.calvelia.nfresponder.apis.model.configuration

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.json2.JsonParser2
import app.secure.storage.PreferenceStore
import app.secure.storage.SecureFileStore
import app.time2.TimeUtil
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.policies.model.FullPolicy
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates
import com.calvelia.nfresponder.apis.model.configuration.datastructs.CodeTableData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.GeneralData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.OrgConfigData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.Permissions
import com.calvelia.nfresponder.apis.model.configuration.datastructs.ServerDetails
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.callbacks.RunnableRegister
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock

/**
 * The constructor is private, so instances come only from the companion, and restoreAndGet is the
 * path that records one in inst.
 */
class ConfigurationStore private constructor() : KoinComponent {

    /**
     * Pairs the two ids from getUserId and getOrgId, so it holds (-1, -1) when user details are
     * invalid; each id is read under its own lock acquisition.
     */
    data class UserAndOrg(val userId: Long, val orgId: Long)

    /**
     * Shared callback register looked up by name; setters call runAll on it with an event name
     * after an accepted change, for user details from a JobManager job.
     */
    val registrar = CallbackRegistry.getInstance().getOrCreate("ConfigChangeRegistrar", RunnableRegister::class.java) as RunnableRegister

    private var locationPolicyData: LocationPolicyData? = null
    private var serverDetails: ServerDetails? = null
    /**
     * Stays null until setDynamicStatusesData accepts valid data.
     */
    var userUpdatesData: UserUpdates? = null ; private set

    /**
     * Public and settable directly; assigning here skips the lock, storage, events and readiness
     * check that setOrgConfigs performs.
     */
    var orgConfigs = OrgConfigData()
    var mobilityCtd: CodeTableData = CodeTableData() ; private set
    var generalCfg: GeneralData = GeneralData()
    var userDetails: UserDetails = UserDetails()

    /**
     * Guards the configuration fields and storage files. Setters call storeJsonArray and
     * restoreJsonArray while already holding the write lock, which works because the lock is
     * reentrant and a write holder may also take the read lock.
     */
    private val rwLock = ReentrantReadWriteLock()

    /**
     * Counted down by checkConfigReady or wipeOut and never reassigned here, so once released
     * every later awaitConfiguration returns at once.
     */
    private var configReadyLatch = CountDownLatch(1)

    /**
     * Repeated calls are harmless: a latch at zero stays at zero, and a completed
     * CompletableDeferred ignores further complete calls.
     */
    private fun checkConfigReady() {
        if (cfgValid) {
            configReadyLatch.countDown()
            readyPromise.
                complete(true)

        }
    }

    // For binding 2 way between json structure and compound data object
    data class GsonObj<T: Any>(@SerializedName("Data") val data: T,
                               @SerializedName("TimeStamp") val ts: Long = TimeUtil.nowMillis())
    /**
     * Returns the Data array, or null when the file is missing or empty or its TimeStamp is below
     * ifNewerThan. A missing TimeStamp defaults to now, so it passes any cutoff not in the future;
     * with 0, as every caller here passes, a stamp of 5 is kept and -1 is dropped.
     */
    private fun restoreJsonArray(context: Context, filename: String, ifNewerThan: Long): JSONArray? {
        val f = rwLock.read {
            val store = SecureFileStore(context)
            val f: JsonParser2? = store.readJson(filename)?.let{ if (it.length() ==0) null else JsonParser2(it) }
            if (f?.getLong("TimeStamp", TimeUtil.systemNowMillis())?.let { it < ifNewerThan } == true)
                null
            else f
        }
        return f?.getJsonArray("Data")
    }

    /**
     * Replaces the file with Gson's JSON of the GsonObj wrapper, stamped with TimeUtil.nowMillis,
     * under the write lock.
     */
    private fun <T : Any> storeGsonObj(context: Context, filename: String, obj: T) {
        rwLock.writeLock().withLock {
            val store = SecureFileStore(context)
            GsonObj(obj).let {
                val s = Gson().toJson(it)
                store.writeText(filename, s)
            }
        }
    }

    /**
     * Gson counterpart of restoreJsonArray with a stricter cutoff: TimeStamp must exceed
     * ifNewerThan and a missing one counts as -1, so with a cutoff of 0 a stamp of 0 or an
     * unstamped file yields null. Reified T lets Gson bind Data to the requested class.
     */
    private inline fun <reified T : Any> restoreObj(context: Context, filename: String, ifNewerThan: Long): T? {
        return rwLock.read {
            val store = SecureFileStore(context)
            val gsonObj = store.readText(filename)
                ?.let { if (it.isEmpty()) null else JsonParser.parseString(it) }
                ?.asJsonObject
                ?.let { jsonObj -> if ((jsonObj["TimeStamp"]?.asLong ?: -1) <= ifNewerThan) null else jsonObj["Data"] }
                ?.let { Gson().fromJson(it, T::class.java) }
            return@read gsonObj
        }
    }

    /**
     * Replaces the file with a TimeStamp and Data object; a JSONException from put is swallowed,
     * so the written object may lack one or both fields.
     */
    private fun storeJsonArray(context: Context, filename: String, jsonArray: JSONArray) {
        rwLock.writeLock().withLock {
            val jsonObj = JSONObject()
            try {
                jsonObj.put("TimeStamp", TimeUtil.systemNowMillis())
                jsonObj.put("Data", jsonArray)
            } catch (e: JSONException) { }
            SecureFileStore(context).writeJson(filename, jsonObj)
        }
    }

    // ----------------------------------------------------------------------------------------------------
    //                                      Public interface
    // ----------------------------------------------------------------------------------------------------

    fun awaitConfiguration(): Boolean {
        // Blocks until checkConfigReady or wipeOut releases the latch. An interrupt ends the wait
        // early, and the result then reflects only whether the configuration is valid at that moment.
        try {
            configReadyLatch.await()
        }
        catch (e: InterruptedException) { }
        return cfgValid
    }

    fun getUserId(): Long = rwLock.read { if (userDetails.isValid) userDetails.userId else -1 }
    fun getOrgId(): Long = rwLock.read { if (userDetails.isValid) userDetails.orgId else -1 }
    val userId: Long @JvmName("userIdValue") get() = getUserId()
    val orgId: Long @JvmName("orgIdValue") get() = getOrgId()
    fun userIdAndOrgId(): UserAndOrg = UserAndOrg(getUserId(), getOrgId())
    /**
     * Unlike the neighbouring getters, this read takes no lock.
     */
    fun getPermissions(): Permissions = userDetails.permissions
    /**
     * Returns a new default object rather than null when nothing has been set; getServerDetails
     * below does the same.
     */
    fun getLocationPolicy(): LocationPolicyData = rwLock.read { locationPolicyData ?: LocationPolicyData() }
    fun getServerDetails(): ServerDetails = rwLock.read { serverDetails ?: ServerDetails() }

    /**
     * Empty string when server details are absent or invalid, otherwise the full URI text;
     * getServerAuthority applies the same rule to the URI's authority part.
     */
    fun getServerUrl(): String = rwLock.read {
        serverDetails?.takeIf { it.isValid }?.uri?.toString() ?: ""
    }

    fun getServerAuthority(): String = rwLock.read {
        serverDetails?.takeIf { it.isValid }?.uri?.authority ?: ""
    }

    /**
     * Server details, location policy, mobility data and user updates do not count toward
     * readiness.
     */
    val cfgValid: Boolean
        get() = userDetails.isValid && generalCfg.isValid && orgConfigs.isValid

    /**
     * Only valid data is accepted, and only then do events and LiveData fire;
     * configurationStoreState receives the argument either way, rejected data included. Readiness
     * is checked after the lock is released.
     */
    fun setOrgConfigs(context: Context, orgConfigs: OrgConfigData, andStore: Boolean): ConfigurationStore {
        val updated = rwLock.writeLock().withLock {
            if (orgConfigs.isValid) {
                this.orgConfigs = orgConfigs
                if (andStore)
                    storeJsonArray(context, "OrgConfigsStorage", orgConfigs.toJson())
                true
            }
            else false
        }
        checkConfigReady()
        if (updated) {
            registrar.runAll("OrgConfigUpdatedEvent")
            (liveData.
                orgConfigs as MutableLiveData<OrgConfigData>).
                postValue(orgConfigs)
        }
        configurationStoreState.setOrgConfigData(orgConfigs)
        return this
    }

    /**
     * Null or invalid details are ignored. The field is swapped at once under the object's monitor
     * rather than rwLock, while storage, the preference backup, the readiness check, events and
     * LiveData run later on a JobManager job, so readiness via user details comes only after that
     * job runs.
     */
    fun setUserDetails(context: Context, userDetails: UserDetails?, andStore: Boolean): ConfigurationStore {
        userDetails?.takeIf { it.isValid } ?: return this
        synchronized (this) {
            this.userDetails = userDetails
        }
        JobManager.submit {
            rwLock.writeLock().withLock {
                // Checks the field rather than the argument, since the job runs after this method
                // has returned.
                if (this.userDetails.isValid && andStore) {
                    SecureFileStore(context).writeJson("UserDetailsStorage", this.userDetails.toJson()) {}
                    // keep a backup json in preferences
                    userDetails.toJson().toString().let {
                        PreferenceStore.putString(context, "UserDetailsStorageBak", it)
                    }
                }
            }
            checkConfigReady()
            if (this.userDetails.isValid) {
                registrar.runAll("UserDetailsChangedEvent")
                (liveData.
                    userDetails as MutableLiveData<UserDetails>).
                    postValue(userDetails)
            }
            configurationStoreState.setOrgConfigData(userDetails)
        }
        return this
    }

    /**
     * Null or invalid data is dropped silently, and no event, LiveData update or readiness check
     * follows even on success.
     */
    fun setMobilityCtd(context: Context, mobilityCtd: CodeTableData?, andStore: Boolean): ConfigurationStore {
        rwLock.writeLock().withLock {
            if (mobilityCtd?.isValid == true) {
                this.mobilityCtd = mobilityCtd
                if (andStore)
                    storeJsonArray(context, "MobilityStorage", mobilityCtd.toJson())
            }
        }
        return this
    }

    /**
     * Persists through storeGsonObj, so the file holds Gson's serialization of the object instead
     * of a JSON array. configurationStoreState always gets the argument, or UserUpdates.getEmpty()
     * when the argument is null.
     */
    @Deprecated("")
    fun setDynamicStatusesData(context: Context, userUpdatesData: UserUpdates?, andStore: Boolean) {
        val updated = rwLock.writeLock().withLock {
            userUpdatesData?.takeIf { it.isValid }?.let {
                this.userUpdatesData = userUpdatesData
                if (andStore)
                    storeGsonObj(context, "DynamicStatusesStorage", it)
                true
            }
            ?: false
        }
        if (updated) {
            registrar.runAll("DynamicStatusesChanged")
            (liveData.
                dynamicState as MutableLiveData<UserUpdates>).
                postValue(userUpdatesData)
        }
        configurationStoreState.setOrgConfigData(userUpdatesData ?: UserUpdates.getEmpty())
    }

    // to load the location policy
    fun setGpsPolicyData(context: Context, locationPolicyData: LocationPolicyData?, andStore: Boolean): ConfigurationStore {
        val updated = rwLock.writeLock().withLock {
            if (locationPolicyData?.isValid() == true) {
                this.locationPolicyData = locationPolicyData
                if (andStore)
                    storeJsonArray(context, "GpsPolicyStorage", locationPolicyData.toJson())
                true
            }
            else false
        }
        if (updated) {
            registrar.runAll("GpsPolicyConfigsChanged")
        }
        return this
    }

    // reloads the stored location policy and stores it again merged with the given policy
    fun updateGpsPolicyData(context: Context, policy: FullPolicy, andStore: Boolean): ConfigurationStore {
        val updated = rwLock.writeLock().withLock {
            val data = LocationPolicyData().fromJson(restoreJsonArray(context, "GpsPolicyStorage", 0), false)
            if (data.isValid()) {
                this.locationPolicyData = data
                if (andStore)
                    storeJsonArray(context, "GpsPolicyStorage", data.toJson(policy))
                true
            }
            else false
        }
        if (updated) {
            registrar.runAll("GpsPolicyConfigsChanged")
        }
        return this
    }


    /**
     * checkConfigReady runs even when the input is rejected, so this call can still release
     * readiness if the other two parts became valid meanwhile.
     */
    fun setGeneralCfg(context: Context, generalCfg: GeneralData?, andStore: Boolean): ConfigurationStore {
        rwLock.writeLock().withLock {
            if (generalCfg?.isValid == true) {
                this.generalCfg = generalCfg
                if (andStore)
                    storeJsonArray(context, "GeneralStorage", generalCfg.toJson())
            }
        }
        checkConfigReady()
        return this
    }

    /**
     * With onlyIfMissing true only missing or invalid parts are reloaded; with false every part
     * is. All setters get andStore false, so nothing is written back, yet accepted parts still
     * fire events and LiveData.
     */
    private fun initAndRestore(context: Context, onlyIfMissing: Boolean = true): ConfigurationStore {
        System.gc()

        if (!userDetails.isValid|| !onlyIfMissing) {
            val userDetails = UserDetails().fromJson(SecureFileStore(context).readJson("UserDetailsStorage"))
            if (!userDetails.isValid) {
                // fall back to the backup json in preferences
                userDetails.fromJson(JsonParser2(PreferenceStore.getString(context, "UserDetailsStorageBak", "")).getJson())
            }
            // Without valid user details the restore stops here, and every other part keeps its
            // current value.
            if (!userDetails.isValid)
                return this
            // Storage, readiness and events for user details run on a JobManager job, so they may
            // finish after the rest of this restore.
            setUserDetails(context, userDetails, false)
        }

        if (!orgConfigs.isValid || !onlyIfMissing)
            // Skipped when the file is missing or stamped below 0; setOrgConfigs decides whether
            // the parsed data is valid.
            restoreJsonArray(context, "OrgConfigsStorage", 0)?.let {
                setOrgConfigs(context, OrgConfigData(it), false)
            }

        if (!mobilityCtd.isValid || !onlyIfMissing) {
            val array = restoreJsonArray(context, "MobilityStorage", 0)
            setMobilityCtd(context, CodeTableData().fromJson(array), false)
        }

        if (!generalCfg.isValid || !onlyIfMissing) {
            val array = restoreJsonArray(context, "GeneralStorage", 0)
            setGeneralCfg(context, GeneralData().fromJson(array), false)
        }

        if (serverDetails == null || serverDetails?.isValid != true || !onlyIfMissing) {
            // Server details live in preferences rather than a file; a missing key parses as an
            // empty object, and the old value stays unless the parsed details are valid.
            val json = JsonParser2(PreferenceStore.getString(context, "ConfigServerDetails", "{}"))
            setServerDetails(context, ServerDetails().fromJson(json), false)
        }

        if (locationPolicyData == null || locationPolicyData?.isValid() != true || !onlyIfMissing) {
            val array = restoreJsonArray(context, "GpsPolicyStorage", 0)
            setGpsPolicyData(context, LocationPolicyData().fromJson(array, false), false)
        }
        if (userUpdatesData == null || userUpdatesData?.isValid != true || !onlyIfMissing) {
            // Inlines restoreObj's read with a cutoff of 0; a null result leaves the field
            // unchanged, while configurationStoreState receives UserUpdates.getEmpty().
            setDynamicStatusesData(
                context, rwLock.read {
                    SecureFileStore(context).readText("DynamicStatusesStorage")
                        ?.let { if (it.isEmpty()) null else JsonParser.parseString(it) }
                        ?.asJsonObject
                        ?.let { jsonObj -> if ((jsonObj["TimeStamp"]?.asLong ?: -1) <= 0) null else jsonObj }
                        ?.let { jsonObj ->
                            jsonObj["Data"]?.let { jsonData -> Gson().fromJson(jsonData, UserUpdates::class.java) }
                        }
                }, false
            )

        }
        return this
    }

    /**
     * Resolved from Koin on first use; the class implements only KoinComponent, so the root scope
     * supplies the ConfigurationStoreState.
     */
    @OptIn(org.koin.core.annotation.KoinInternalApi::class)
    private val configurationStoreState: ConfigurationStoreState by lazy(KoinPlatformTools.defaultLazyMode()) {
        val component: KoinComponent = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get<ConfigurationStoreState>(ConfigurationStoreState::class, null, null)
    }

    data class LiveDataItems(val orgConfigs: LiveData<OrgConfigData>,
                             val userDetails: LiveData<UserDetails>,
                             val dynamicState: LiveData<UserUpdates>)

    /**
     * Created on first access with empty MutableLiveData; setters cast these back and call
     * postValue, which works from the JobManager thread.
     */
    val liveData by lazy { LiveDataItems(MutableLiveData(), MutableLiveData(), MutableLiveData()) }
    /**
     * Completed with true by the first checkConfigReady that sees cfgValid, or with false by
     * wipeOut if that comes first; the first completion stands.
     */
    val readyPromise = CompletableDeferred<Boolean>()
    /**
     * Event names for registrar.runAll and keys for files and preferences; the methods above spell
     * the same strings out as literals.
     */
    companion object {
        const val DYNAMIC_STATUSES_CHANGED_EVENT = "DynamicStatusesChanged"
        private const val DYNAMIC_STATUSES_STORAGE_KEY = "DynamicStatusesStorage"
        private const val GENERAL_STORAGE = "GeneralStorage"
        const val GPS_POLICY_CONFIGS_CHANGED_EVENT = "GpsPolicyConfigsChanged"
        const val GPS_POLICY_STORAGE = "GpsPolicyStorage"
        private const val LOG_TAG = "ConfigStore"
        private const val MOBILITY_STORAGE = "MobilityStorage"
        private const val ORG_CONFIGS_STORAGE = "OrgConfigsStorage"
        const val ORG_CONFIGS_UPDATED_EVENT = "OrgConfigUpdatedEvent"
        private const val SERVER_DETAILS_KEY = "ConfigServerDetails"
        private const val STORAGE_DATA_FIELD = "Data"
        private const val STORAGE_TIME_STAMP_FIELD = "TimeStamp"
        const val USER_DETAILS_CHANGED_EVENT = "UserDetailsChangedEvent"
        private const val USER_DETAILS_STORAGE = "UserDetailsStorage"
        private const val USER_DETAILS_STORAGE_BAK = "UserDetailsStorageBak"

        // Set only by restoreAndGet and cleared by wipeOut.
        private var inst: ConfigurationStore? = null
        // Returns inst when set; otherwise a newly built store that is not recorded in inst.
        @Synchronized fun getInstance() = inst ?: ConfigurationStore()
        val instance: ConfigurationStore @JvmName("instanceValue") get() = getInstance()
        val isInstanceValid: Boolean @Synchronized get() = inst != null

        val isValid: Boolean
            get() = inst?.cfgValid ?: false

        @Synchronized
        fun restoreAndGet(context: Context?): ConfigurationStore {
            val store = inst ?: ConfigurationStore().also { inst = it }
            context?.also { store.initAndRestore(it, true) }
            return store
        }

        // Works on whatever getInstance returns, under that store's write lock; reached through
        // restoreAndGet, inst is already set, so the restored store gets the details. No event,
        // LiveData or readiness step follows.
        fun setServerDetails(context: Context, serverDetails: ServerDetails?, andStore: Boolean): ConfigurationStore {
            getInstance().also {
                it.rwLock.writeLock().withLock {
                    if (serverDetails?.isValid == true) {
                        it.serverDetails = serverDetails
                        if (andStore)
                            PreferenceStore.putString(context, "ConfigServerDetails", serverDetails.toJson().toString())
                    }
                }
                return@setServerDetails it
            }
        }

        @Synchronized
        fun wipeOut(context: Context) {
            inst ?: return
            val old = inst
            inst = null
            old!!
            old.rwLock.writeLock().withLock {
                SecureFileStore(context).let { fileStore ->
                    arrayOf("OrgConfigsStorage", "MobilityStorage", "GeneralStorage", "GpsPolicyStorage", "UserDetailsStorage", "DynamicStatusesStorage").
                        forEach { try { fileStore.delete(it) } catch (_: Exception) {} }
                    PreferenceStore.removeKey(context, "UserDetailsStorageBak")
                    PreferenceStore.removeKey(context, "ConfigServerDetails")
                    // Only server and user details are cleared in memory; the old store's other
                    // fields keep their values.
                    old.serverDetails = null
                    old.userDetails.invalidate()
                    // Releases anyone blocked in awaitConfiguration and completes readyPromise
                    // with false; a prior completion with true stands.
                    old.configReadyLatch.countDown()
                    old.readyPromise.complete(false)
                }
            }
        }
    }
}
