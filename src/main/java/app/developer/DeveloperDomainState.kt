/*
 * Immutable holder of an AppStatePolicy list, which is empty unless one is passed in.
 */
package app.developer

import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy

data class DeveloperDomainState(
    val orgPolicies: List<AppStatePolicy> = emptyList()
)
