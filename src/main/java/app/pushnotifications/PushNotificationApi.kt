/*
 * Declares Retrofit endpoints that list, count and update a mobile user's push notifications. Each
 * call is a suspend function that takes an Authorization header value and an organization id.
 */
package app.pushnotifications

import com.calvelia.nfresponder.apis.features.userpushnotification.model.ResponsePushNotification
import com.calvelia.nfresponder.apis.features.userpushnotification.model.UserUpdatePushNotifications
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface PushNotificationApi {

    /**
     * The org placeholder appears twice in the path, so organizationId fills both segments.
     */
    @GET("User/GetUserPushNotifications/json/{org}/{org}")
    suspend fun getUserPushNotifications(
        @Header("Authorization") authorization: String,
        @Path("org") organizationId: Long,
        @Query("MobileUserId") mobileUserId: Long
    ): ResponsePushNotification

    @GET("User/GetUserPushNotificationsCount/json/{org}/{org}")
    suspend fun getUserPushNotificationsCount(
        @Header("Authorization") authorization: String,
        @Path("org") organizationId: Long,
        @Query("MobileUserId") userId: Long
    ): Int

    /**
     * Returns nothing, and the update object is serialized as the request body.
     */
    @POST("User/UpdateUserPushNotification/json/{org}/{org}")
    suspend fun updateUserPushNotifications(
        @Header("Authorization") authorization: String,
        @Path("org") organizationId: Long,
        @Body userUpdatePushNotifications: UserUpdatePushNotifications
    )
}
