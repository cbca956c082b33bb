package app.user.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import userupdates.model.UserUpdateReport
import userupdates.model.UserUpdatesWrapper

/**
 * Retrofit interface for user status endpoints.
 *
 * Endpoints used:
 *   POST user/SetMobileUserDynamicStatus/json/{org}/{org}  (body = UserUpdateReport)
 *   GET  User/GetStatusesTypes/json/{org}/{org}
 *
 * Request headers that are necessary will have to be passed each time.
 */
interface UserApi {
	/**
	 * Retrofit fills every {org} placeholder from the single org argument, so both path segments
	 * always carry the same value.
	 */
	@POST("user/SetMobileUserDynamicStatus/json/{org}/{org}")
	suspend fun setUserDynamicStatus(
		@Header("Authorization") authorization: String,
		@Path("org") org: Long,
		@Body userUpdateReport: UserUpdateReport,
	)
	
	/**
	 * A null isGeneric drops the IsGeneric query parameter, while omitting the argument sends
	 * true.
	 */
	@GET("User/GetStatusesTypes/json/{org}/{org}")
	suspend fun getUserUpdates(
		@Header("Authorization") authorization: String,
		@Path("org") org: Long,
		@Query("userid") userId: Long,
		@Query("IsGeneric") isGeneric: Boolean? = true,
	): UserUpdatesWrapper
}
