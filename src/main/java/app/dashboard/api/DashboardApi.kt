/*
 * Declares the Retrofit call that loads the dashboard data for one organisation and user.
 */
package app.dashboard.api

import com.calvelia.nfresponder.apis.ui.screens.dashboard.model.DashboardData
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface DashboardApi {
    /**
     * Both path segments are named org, so orgId fills each of them.
     */
    @GET("MobileHomeScreen/Query/json/{org}/{org}")
    suspend fun fetchDashboard(
        @Header("Authorization") token: String?,
        @Path("org") orgId: Long,
        @Query("UserId") userId: Long
    ): DashboardData?
}
