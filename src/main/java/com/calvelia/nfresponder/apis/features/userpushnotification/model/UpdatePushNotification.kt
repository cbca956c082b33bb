/*
 * Kotlinx-serializable record of one push notification's id, organization, mobile user, and its
 * old and read flags.
 */
package com.calvelia.nfresponder.apis.features.userpushnotification.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Id is encoded under its own property name, while every other field uses its SerialName key.
 */
@Serializable
data class UpdatePushNotification (
    val Id: Long,
    @SerialName("OrganizationId")
    val orgId: Long,
    @SerialName("MobileUserId")
    val mobileUserId: Long,
    @SerialName("IsOldNotification")
    val isOldNotification: Boolean,
    @SerialName("IsReadNotification")
    val isReadNotification: Boolean
)
