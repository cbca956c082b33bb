package com.zoho.salesiqembed.android.tracking

import com.zoho.livechat.android.modules.conversations.data.local.Bot
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The bots that the visitor tracking can start: which bot answers which event ("widget_interaction",
 * "custom_actions" with an action name), and what became of the app actions each was started for.
 */
object UTSUtil {

    /** What became of an app action that should start a bot. */
    enum class ActionState { Triggered, Delayed, Completed }

    private val bots = CopyOnWriteArrayList<Bot>()
    private val triggeredActions = ConcurrentHashMap<String, Map<String, ActionState>>()

    /** Takes the bots as the server last sent them. */
    @JvmStatic
    fun setBots(list: List<Bot>) {
        bots.clear()
        bots.addAll(list)
    }

    /** The bot started by [triggerType]; for "custom_actions", the one that answers [customActionName]. */
    @JvmStatic
    fun getBot(triggerType: String, customActionName: String?): Bot? = bots.firstOrNull { bot ->
        bot.triggerType == triggerType && (customActionName == null || customActionName in bot.customActions)
    }

    @JvmStatic
    fun getCustomActions(botId: String): List<String> = bots.firstOrNull { it.id == botId }?.customActions.orEmpty()

    /** Records [state] for each of [actions] of the bot [botId]. */
    @JvmStatic
    fun updateBotTriggeredActionsList(botId: String, state: ActionState, actions: List<String>) {
        triggeredActions.compute(botId) { _, old ->
            val current = old.orEmpty().toMutableMap()
            actions.forEach { current[it] = state }
            current
        }
    }

    @JvmStatic
    fun getActionState(botId: String, action: String): ActionState? = triggeredActions[botId]?.get(action)
}
