/*
 * Carries the intent, title and icon that showPttMessage picks for each message kind.
 */
package com.calvelia.nfresponder.apis.ui.notifications

import android.content.Intent

/**
 * Notification descriptor
 */
data class NotificationDesc(val intent: Intent, val title: String, val icon: Int) {
    override fun toString(): String = "Desc(intent=$intent, title=$title, icon=$icon)"
}
