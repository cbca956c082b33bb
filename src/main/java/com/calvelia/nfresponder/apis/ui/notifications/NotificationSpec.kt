/*
 * Describes one notification: the listener class run when its body is tapped, plus a copied array
 * of action buttons. Each action pairs a listener class with caption and icon values. Actions
 * compare and hash by all three fields, so equal descriptions match in collections.
 */
package com.calvelia.nfresponder.apis.ui.notifications

import com.calvelia.nfresponder.apis.lifecycle.ShellService

class NotificationSpec(
    bodyClick: Class<out ShellService.WakeyWakeyListener>,
    vararg actions: NotificationAction
) {
    // own copy of the passed actions
    val actions = arrayOf(*actions)

    val bodyClick = bodyClick
    class NotificationAction(
        action: Class<out ShellService.WakeyWakeyListener>,
        caption: Int,
        icon: Int
    ) {
        val action = action
        val caption = caption
        val icon = icon

        override fun toString(): String {
            return "ActionDesc(action=" + action + ", caption=" + caption + ", icon=" + icon + ")"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NotificationAction) return false

            if (action != other.action) return false
            if (caption != other.caption) return false
            if (icon != other.icon) return false

            return true
        }

        override fun hashCode(): Int {
            // This is the 31-multiplier combination over the same three fields that equals
            // compares, so equal actions hash alike. For example, an action hash of 1, caption 2
            // and icon 3 give (31 + 2) * 31 + 3 = 1026.
            return (action.hashCode() * 31 + caption) * 31 + icon
        }
    }
}
