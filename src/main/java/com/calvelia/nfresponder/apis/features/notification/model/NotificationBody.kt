/*
 * Serializable wrapper for a notification's text; body is null when absent.
 */
package com.calvelia.nfresponder.apis.features.notification.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class NotificationBody(
    val body: String? = null,
)
