package com.calvelia.nfresponder.apis.features.quota.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.net.ApiClient
import app.net.ServerUrlBuilder
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.quota.QuotaApi
import app.quota.model.QuotaItem
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.secure.storage.PrefsStore
import app.work.SuspendableWorker

class QuotaRepo(private val context: Context) : SuspendableWorker,
    KoinComponent {

    /**
     * A new PrefsStore is used because prefs is declared further down and is not yet initialized
     * when this block runs. Every new repo therefore starts with no cached quota.
     */
    init {
        // clean cache
        PrefsStore(context, "QuotaRepo").clear()
    }

    private val mutex: Mutex = Mutex()
    private val gson: Gson by inject()

    private fun restoreQuota(): List<QuotaItem>? {
        val itemsString = prefs.getString(USER_QUOTA, null)
        return if (itemsString != null) {
            val type = object : TypeToken<List<QuotaItem>>() {}.type
            val items: List<QuotaItem> = gson.fromJson(itemsString, type)
            items
        } else null
    }

    /**
     * Get the list of quota items, restored from the cache or else downloaded
     * @return List of [QuotaItem], or null if it could not be obtained
     */
    suspend fun fetchQuotaItems(): List<QuotaItem>? {
        // The lock keeps concurrent callers from fetching and writing the cache at the same time.
        return mutex.withLock {
            try {
                var items = restoreQuota()
                // Whether I cannot restore it fetch it from network
                if (items == null) {
                    // Reached only when nothing is cached. A failure here or while saving is
                    // caught below and returns null. An empty result is never cached, so it is
                    // fetched again on every call.
                    val quota = apiInstance.getUserQuota(
                        authorization = ApiClient.defaults.authHeader(),
                        org = ConfigurationStore.getInstance().orgId
                    )
                    items = quota.items

                    // Persist it
                    saveQuota(items)
                }

                items
            } catch (ex: Exception) {
                null
            }
        }
    }

    /**
     * Persist a list of Quota
     *
     * @param quotaItems List of Qutas to be persisted
     */
    fun saveQuota(quotaItems: List<QuotaItem>) {
        // An empty list leaves the earlier cached value in place.
        if (quotaItems.isNotEmpty()){
            prefs.put(USER_QUOTA, gson.toJson(quotaItems))
        }
    }

    /**
     * Get whether the quota bar should be shown or not. Check if it is second time I visit the
     * Quota list
     * @param everTime Whether to show Quota warning anytime
     * @return true in case I should show the warning
     *         false otherwise
     */
    fun shouldShowWarning(everTime: Boolean): Boolean {
        var shouldShowWarning = false
        // The first call ever only sets the flag and returns false. Later calls return true unless
        // everTime is set.
        if (!prefs.getBoolean(USER_QUOTA_WARNING, false)) {
            prefs.put(USER_QUOTA_WARNING, true)
        } else if (!everTime) {
            shouldShowWarning = true
        }
        return shouldShowWarning
    }

    /**
     * REQUIRED methods
     */
    override suspend fun runCycle() {

    }


    /**
     * Clears the stored quota data.
     */
    override suspend fun shutdown() {
        prefs.clear()
    }

    enum class QuotaType(val value: Int) {
        OpenIncident(1),
        SendMessage(2),
        None(-1);

        companion object {
            /**
             * Any unknown number maps to None.
             */
            fun fromValue(type: Int): QuotaType {
                return when (type) {
                    1 -> {
                        OpenIncident
                    }
                    2 -> {
                        SendMessage
                    }
                    else -> {
                        None
                    }
                }
            }
        }
    }

    companion object {
        private const val USER_QUOTA = "userQuota"
        private const val USER_QUOTA_WARNING = "userQuotaWarning"

        private val apiInstance: QuotaApi by lazy {
            Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                .baseUrl(ServerUrlBuilder().buildPathString() + "/")
                .build()
                .create(QuotaApi::class.java)
        }

    }

    private val prefs = PrefsStore(context, "QuotaRepo")
}
