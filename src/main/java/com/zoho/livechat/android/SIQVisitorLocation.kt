package com.zoho.livechat.android

/** Where the visitor is, as the app tells the chat: a position and the place it lies in, each part optional. */
data class SIQVisitorLocation(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val city: String? = null,
    val state: String? = null,
    val country: String? = null,
    val zipCode: String? = null,
)
