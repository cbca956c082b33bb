package app.dashboard.api

import com.calvelia.nfresponder.apis.ui.screens.dashboard.model.DashboardData

/**
 * Both org placeholders in the path take the same orgId, and the result may be null.
 */
interface DashboardApi {
    @r80.f_2("MobileHomeScreen/Query/json/{org}/{org}")
    suspend fun fetchDashboard(
        @r80.i_2("Authorization") token: String?,
        @r80.s_2("org") orgId: Long,
        @r80.t_2("UserId") userId: Long
    ): DashboardData?
}
