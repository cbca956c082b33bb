/*
 * Describes the actions a distancing notification can trigger, each pairing the notification id
 * with a fixed key string. The private constructor limits the hierarchy to the two nested classes.
 */
package com.calvelia.nfresponder.apis.features.proximity.location

import java.io.Serializable

sealed class DistancingNotificationActions private constructor(
        val notificationId: Int,
        val actionKey : String
) : Serializable {

    class ReportExposed(notificationId : Int) : DistancingNotificationActions(notificationId, "ReportExposed")
    class DismissNotification(notificationId : Int) : DistancingNotificationActions(notificationId, "DismissNotification")

    companion object {

    }
}
