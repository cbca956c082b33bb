/*
 * Groups an organization's per-state policies with a disabled flag.
 */
package com.calvelia.nfresponder.apis.features.policies.model

data class AppLocationPolicy(
    val organizationId: Int,
    val state: List<AppStatePolicy>,
    val disabled: Boolean = false
)
/**
 * Shared top-level instance with organization id -1, no states and not disabled.
 */
val empty = AppLocationPolicy(organizationId = -1, emptyList(), false)
