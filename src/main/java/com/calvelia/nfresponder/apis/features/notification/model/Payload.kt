/*
 * Serializable push model; data is required, priority and notification default to null when
 * absent.
 */
package com.calvelia.nfresponder.apis.features.notification.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class Payload (
    val data          : DataPayload,
    val priority      : String? = null,
    val notification  : NotificationBody? = null,
)
