package com.zoho.livechat.android.modules.jwt.domain.entities

/**
 * Who the chat's user is signed in as: a known visitor, by the user id the app gives them, or a guest.
 */
sealed class a_2 {
    data class Visitor(val userId: String) : a_2()

    object Guest : a_2()
}
