/*
 * Writes a notification action's key and notification id onto this intent as extras and returns
 * the same intent for chaining.
 */
package com.calvelia.nfresponder.apis.features.proximity.location

import android.content.Intent

fun Intent.withActionExtras(actionCommand : DistancingNotificationActions): Intent {
    return this.putExtra("DistancingActions", actionCommand.actionKey)
            .putExtra("NotificationId", actionCommand.notificationId)

}
