package com.zoho.livechat.android.modules.jwt.domain.entities

/**
 * Who the chat's user is signed in as: a known visitor, by the user id the app gives them, or a guest.
 */
sealed class SalesIQAuth {
    data class Visitor(val userId: String) : SalesIQAuth()

    object Guest : SalesIQAuth()
}
