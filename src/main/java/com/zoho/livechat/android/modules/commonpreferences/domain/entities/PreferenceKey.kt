package com.zoho.livechat.android.modules.commonpreferences.domain.entities

/** The keys of the live chat's common preferences, with the name each is stored under. */
enum class PreferenceKey(val key: String) {
    VisitorName("visitor_name"),
    NotificationClickActionSource("notification_click_action_source"),
}
