/*
 * Serializable data part of a push message; every field is optional and defaults to null when it
 * is missing.
 */
package com.calvelia.nfresponder.apis.features.notification.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class DataPayload(
    val operationId: String? = null,
    val operationName: String? = null,
    val organizationId: Int? = null,
    val incidentId: Long? = null,
    val display: String? = null,
)
