/*
 * Implements PushNotificationService by forwarding each call to PushNotificationApi, filling in
 * the auth token from ApiClient defaults and the organization and user ids from
 * ConfigurationStore. Each request runs inside safeCall, whose value is the Result handed back to
 * the caller.
 */
package com.calvelia.nfresponder.apis.features.notification.api

import app.net.ApiClient
import app.pushnotifications.PushNotificationApi
import com.calvelia.nfresponder.apis.features.userpushnotification.model.ResponsePushNotification
import com.calvelia.nfresponder.apis.features.userpushnotification.model.UserUpdatePushNotifications
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.network.safeCall
import pushnotification.PushNotificationService

internal class PushNotificationApiDataSourceImpl(private val api: PushNotificationApi) : PushNotificationService {
    /**
     * The token and ids are read anew on every call, so a change in ConfigurationStore applies to
     * the next request.
     */
    override suspend fun getNotificationCount(): Result<Int>  {
        return safeCall {
            api.getUserPushNotificationsCount(
                authorization = ApiClient.defaults.getAuthToken(),
                organizationId = ConfigurationStore.instance.orgId,
                userId = ConfigurationStore.instance.userDetails.userId
            )
        }
    }

    override suspend fun getPushNotifications(): Result<ResponsePushNotification>  {
        return safeCall {
            // The same stored user id goes in as mobileUserId here, where the count request names
            // it userId.
            api.getUserPushNotifications(
                authorization = ApiClient.defaults.getAuthToken(),
                organizationId = ConfigurationStore.instance.orgId,
                mobileUserId = ConfigurationStore.instance.userDetails.userId
            )
        }
    }

    override suspend fun updatePushNotifications(userPushNotifications: UserUpdatePushNotifications): Result<Unit>  {
        return safeCall {
            // No user id is added here; the request carries the caller's object unchanged beside
            // the token and organization id.
            api.updateUserPushNotifications(
                authorization = ApiClient.defaults.getAuthToken(),
                organizationId = ConfigurationStore.instance.orgId,
                userUpdatePushNotifications = userPushNotifications
            )
        }
    }
}
