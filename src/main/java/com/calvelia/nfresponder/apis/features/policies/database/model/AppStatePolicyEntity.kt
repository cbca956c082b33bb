/*
 * Stored policy row whose defaults give a silent, zero-rate record with no accuracy.
 */
package com.calvelia.nfresponder.apis.features.policies.database.model

data class AppStatePolicyEntity(
    val id: Long = 0,
    val identifier: String = "Silent",
    val rate: Long = 0,
    val accuracy: String = "None",
)
