/*
 * Queries the server for dashboard data and hands the results to the DashboardDataStore singleton.
 * fetchMapData performs its GET directly on the calling thread, guarded by a process-wide flag so
 * that a call made while another is running returns at once. It stores POIs, incidents, users and
 * the area count according to the user's permissions, without persisting or notifying.
 * ioFetchTasks launches the task query on the IO dispatcher of the given scope, then switches to
 * Main to store, persist and notify listeners.
 */
package com.calvelia.nfresponder.apis.model.dashboard

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.dashboard.data_structs.TaskDescriptor
import com.calvelia.nfresponder.apis.utils.threading.VerboseStopwatch
import java.util.concurrent.atomic.AtomicBoolean
import app.json2.JsonParser2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model.json.Incident
import app.model.json.PointOfInterest
import app.model.json.User2
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import network.appendUserId

class MapDataFetcher(context: Context) {

    /**
     * Only the application context is kept, so the fetcher holds no Activity; it is passed on when
     * tasks are saved.
     */
    private val appContext: Context = context.applicationContext

    private val stopwatch = VerboseStopwatch(
        "MapDataFetcher",
        "MapDataFetcher"
    )

    fun fetchMapData(neLon: Double, neLat: Double, swLon: Double, swLat: Double) {

        // compareAndSet checks and claims the flag in one step, so only one caller gets true and
        // the others return without fetching.
        if (!mapFetchRunning.compareAndSet(false, true)) {
            return
        }
        try {
            val urlPath = ServerUrlBuilder().buildApiPath("MobileApp/QueryDashboardMap/json/#org/#org")

            urlPath.appendQueryParameter("MobileUserId", ConfigurationStore.getInstance().userId.toString())
            urlPath.appendQueryParameter("NorthEastCornerLat", neLon.toString())
            urlPath.appendQueryParameter("NorthEastCornerLong", neLat.toString())
            urlPath.appendQueryParameter("SouthWestCornerLat", swLon.toString())
            urlPath.appendQueryParameter("SouthWestCornerLong", swLat.toString())


            val response = ApiClient().get(urlPath.build().toString())

            // On a non-successful response the store keeps its previous map data.
            if (response.isSuccessful) {

                val canSeeIncidentsInMap: Boolean = PermissionProfileResolver().canSeeIncidentsInMap()
                val canSeeUsersInMap: Boolean = PermissionProfileResolver().canSeeUsersInMap()

                val jsonParser = JsonParser2(response.body())

                // send to DashboardDataStore
                val parseAll = jsonParser.getArrayParser("Pois").parseAll(PointOfInterest::class.java)
                // Without incident permission the store gets an empty list and a count of 0; with
                // it, a missing NumOfIncidentsInArea gives -1, which getClampedIncidentsInArea
                // later clamps to 0.
                val incidents = if (canSeeIncidentsInMap) jsonParser.getArrayParser("DashboardIncidents").parseAll(Incident::class.java) else ArrayList<Incident>()
                val incidentsInArea = if (canSeeIncidentsInMap) jsonParser.getInt("NumOfIncidentsInArea", -1) else 0
                val users = if (canSeeUsersInMap) jsonParser.getArrayParser("DashboardMobileUsers").parseAll(User2::class.java) else ArrayList<User2>()
                // Each setter locks separately, and nothing here persists or notifies, so
                // listeners learn of this data only on a later saveAndNotifyMap.
                DashboardDataStore.getInstance()
                    .setPois(parseAll)
                    .setDashboardIncidents(incidents)
                    .setDashboardMobileUsers(users)
                    .setIncidentsInArea(incidentsInArea)

            }
        } catch (exc: Exception) {
        } finally {
            // The flag is cleared even after an exception, so a failed fetch doesn't block later
            // ones.
            mapFetchRunning.set(false)
        }
    }


    // ============================ pulled all tasks data from the server and store it in the DashboardDataStore ============================
    fun ioFetchTasks(validViewLifecycleScope: LifecycleCoroutineScope) {
        // Network and parsing run on IO, and any Throwable from either ends the coroutine quietly
        // with the store unchanged.
        validViewLifecycleScope.launch(Dispatchers.IO) {
            val it: ApiResponse
            val parseAll: ArrayList<TaskDescriptor>
            try {
                val urlPath =
                    ServerUrlBuilder().buildApiPath("MobileApp/QueryDashboard/json/#org/#org")

                val url = appendUserId(urlPath, "MobileUserId").toString()

                it = ApiClient().get(url)

                // The body is parsed before the success check, so a parse failure on an error
                // response also lands in the catch.
                parseAll = JsonParser2(it.body()).getArrayParser("DashboardQueryResponseItems").parseAll(TaskDescriptor::class.java)
            } catch (_: Throwable) {
                return@launch
            }

            if (it.isSuccessful) {
                // The store update runs on Main in the same scope, so it is skipped if the scope
                // is cancelled before it starts.
                validViewLifecycleScope.launch(Dispatchers.Main) {
                    DashboardDataStore.getInstance().setTasks(parseAll).saveAndNotifyTasks(appContext)
                }
            }
        }
    }
// ============================ END pulled all tasks data from the server and store it in the DashboardDataStore ============================

    companion object {
        private val ioTaskRunning = AtomicBoolean(false)

        /** Set true while a map fetch is in flight; false when idle (avoids overlapping fetches). */
        private val mapFetchRunning = AtomicBoolean(false)
    }
}
