/*
 * Declares suspending calls that match policies to ids and count them, plus a refresh call.
 */
package app.policy

import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy

interface AppStatePolicyRepository {
    suspend fun matchPolicyIds(policies: List<AppStatePolicy>): Result<List<Long>>
    suspend fun countPolicies(): Result<Int>
    fun refreshPolicies(): Any
}
