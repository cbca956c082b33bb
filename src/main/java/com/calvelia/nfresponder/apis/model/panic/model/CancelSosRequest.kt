/*
 * Serializable data holding a user id, credentials and a nullable reason, kept from code
 * shrinking.
 */
package com.calvelia.nfresponder.apis.model.panic.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class CancelSosRequest(
    val userId: Long,
    val username: String,
    val password: String,
    val reason: String?
)
