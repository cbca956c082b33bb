/*
 * Wraps a list of PushNotification items with organization, mobile user and push method ids;
 * pushCount is read from its own key and is not derived from the list size.
 */
package com.calvelia.nfresponder.apis.features.userpushnotification.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResponsePushNotification(
    @SerialName("OrganizationId")
     val orgId : Long,
    @SerialName("MobileUserId")
     val mobileId : Long,
    @SerialName("PushMethodId")
     val pushMethodId : Long,
    @SerialName("PushNotificationCount")
     val pushCount : Int,
    @SerialName("PushNotifications")
    val pushNotificationList : List<PushNotification>
)
