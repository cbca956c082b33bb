/*
 * Builds the intents that notification taps and actions fire, and reads back the extras those
 * intents carry. buildShellIntent sends the action type name, mission id and a from-notification
 * flag to ShellService. getActionType, getMissionId and getFromNotification read those same keys
 * back from a Bundle. buildChannelIntent opens MainActivity on the "PTT" screen for one channel.
 * The companion stores PNData and the launch-mission flag on an intent, so every putter and getter
 * must keep using the same key strings.
 */
package com.calvelia.nfresponder.apis.ui.notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.calvelia.nfresponder.apis.features.channels.model.Channel
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushSupport
import com.calvelia.nfresponder.apis.ui.screens.MainActivity

class NotificationIntentFactory(context: Context) {
    enum class Type {
        NONE,
        ACCEPT,
        EN_ROUTE,
        REJECT,
        CLICK_CLOSED_SOS,
        REOPEN_CLOSED_SOS,
        CLOSED_MISSION,

        OPEN_SOS_ACTIVITY,
        OPEN_PTT_FOR_INCIDENT
    }

    /**
     * Only the application context is kept, so the factory holds no reference to whatever
     * shorter-lived context the caller passed in.
     */
    private val context = context.applicationContext

    /**
     * Enum valueOf is case-sensitive and throws on an unknown name, and a missing extra becomes
     * "", which also throws; both fall to NONE. For example "ACCEPT" gives ACCEPT, while "accept"
     * or no extra gives NONE.
     */
    fun getActionType(parameters: Bundle): Type = try {
        Type.valueOf(parameters.getString("ActionTypeExtra") ?: "")
    } catch (e: Exception) {
        Type.NONE
    }

    fun getFragmentParams(parameters: Bundle) = parameters.getBundle("FragmentParamsExtra")

    /**
     * A missing mission id reads as -1, a missing from-notification flag reads as true, and a
     * missing launch flag reads as false.
     */
    fun getMissionId(parameters: Bundle) = parameters.getLong("MissionIdExtra", -1)
    fun getFromNotification(parameters: Bundle) = parameters.getBoolean("FromNotificationExtra", true)
    fun shouldLaunchMission(parameters: Bundle) = parameters.getBoolean("ShouldLaunchMissionExtra")

    /**
     * The type is stored by its name so getActionType can restore it with valueOf.
     */
    fun buildShellIntent(type: Type, missionId: Long, fromNotification: Boolean): Intent {
        return ShellService.createIntent(context)
            .setAction(ShellService.notificationAction)
            .putExtra("ActionTypeExtra", type.name)
            .putExtra("MissionIdExtra", missionId)
            .putExtra("FromNotificationExtra", fromNotification)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun buildChannelIntent(channel: Channel, fromNotification: Boolean): Intent {
        return Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("ScreenNameExtra", "PTT")
            putExtra("MissionIdExtra", 0)
            putExtra("fromNotificationExtra", fromNotification)
            putExtra("EntityId", channel.entityId)
            putExtra("ChannelType", channel.channelType)
            action = "com.calvelia.nfresponder.apis.ACTION_GO_TO_SCREEN"
        }
    }

    companion object {
        fun putPnData(intent: Intent, message: PNData) {
            intent.putExtra("MissionPnDataExtra", message.toBundle())
        }

        /**
         * Returns null when no bundle was stored under the PNData key. Otherwise the PushSupport
         * is read from the bundle first, and PNData then fills its fields from that same bundle.
         */
        fun getPnData(parameters: Bundle): PNData? {
            val b = parameters.getBundle("MissionPnDataExtra")

            return if (b != null) PNData(PushSupport.fromBundle(b)).fromBundle(b) else null
        }

        fun putShouldLaunchMission(intent: Intent, should: Boolean) {
            intent.putExtra("ShouldLaunchMissionExtra", should)
        }
    }
}
