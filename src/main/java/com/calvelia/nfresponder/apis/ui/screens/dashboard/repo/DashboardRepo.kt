/*
 * Supplies dashboard data for the current user. It returns a copy cached in a JSON file store when
 * one exists, and otherwise fetches the data over HTTP with Retrofit and caches the result. The
 * Retrofit API is built on first use with lenient Gson and a base URL from ServerUrlBuilder. Cache
 * reads and writes lock on the store, and shutdown clears it.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.repo

import android.content.Context
import app.dashboard.api.DashboardApi
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.secure.storage.JsonFileStore
import app.work.SuspendableWorker
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.screens.dashboard.model.DashboardData
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DashboardRepo
    (
    context: Context

) : SuspendableWorker {

    // Created only on first access of api, so constructing the repo sets up no HTTP client.
    private val apiLazy = lazy {
        createApi()
    }

    private fun createApi() : DashboardApi {
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .baseUrl("${ServerUrlBuilder().buildEncodedPath()}/")
            .build()
            .create(DashboardApi::class.java)
    }

    private val api: DashboardApi
        get() {
            return apiLazy.value
        }

    private val store = JsonFileStore(
        context,
        "DashboardDataStore",
        )

    private fun loadCachedData(): DashboardData? {
        // Locking on the store keeps a read from interleaving with a concurrent write.
        return synchronized(store) {
            store.readObject("data", DashboardData::class.java)
        }
    }

    private fun cacheData(dashboardData: DashboardData): Boolean {
        return synchronized(store) {
            store.writeObject("data", dashboardData);
        }
    }

    override suspend fun runCycle() {

    }

    suspend fun getDashboardData() : DashboardData? {
        // Any cached copy wins, so once data is cached this never reaches the network; call
        // fetchDashboardData for fresh data.
        return loadCachedData() ?: fetchDashboardData()
    }

    suspend fun fetchDashboardData(): DashboardData? {
        val configuration = ConfigurationStore.getInstance()
        // A userId of 0 is treated as no user, and null is returned without a request.
        if (configuration.userDetails.userId == 0L) return null
        val api = api
        // A null response leaves the cache untouched, while a non-null one is written before being
        // returned; the write's Boolean result is ignored.
        return api.fetchDashboard(
            ApiClient.defaultLazy.getAuthToken(), configuration.getOrgId(),
            configuration.userDetails.userId
        )?.also { agendaTraining ->
            cacheData(agendaTraining)
        }
    }

    override suspend fun shutdown() {
        // Clearing the cache makes the next getDashboardData fetch from the server.
        store.clear()
    }

    companion object {

    }
}
