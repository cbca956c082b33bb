/*
 * Adapts the policy DAO to AppStatePolicyRepository, mapping between AppStatePolicy and its entity
 * form and wrapping each DAO call in a Result through safeCall or safeSuspendCall.
 */
package com.calvelia.nfresponder.apis.features.policies.database.datasource

import com.calvelia.nfresponder.apis.core.util.safeCall
import com.calvelia.nfresponder.apis.core.util.safeSuspendCall
import com.calvelia.nfresponder.apis.features.policies.database.dao.AppStatePolicyDao
import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import mapping.toEntity
import mapping.toPolicy
import app.policy.AppStatePolicyRepository

class AppStatePolicyRoom(
    private val dao: AppStatePolicyDao,
) : AppStatePolicyRepository {
    override fun refreshPolicies(): Result<Flow<List<AppStatePolicy>>> =
        safeCall {
            // Drops consecutive equal lists before mapping, so a table change that leaves the rows
            // equal does not emit again.
            dao.getAll()
                .distinctUntilChanged()
                .map { entities ->
                    entities.map {
                        it.toPolicy()
                    }
                }
        }

    override suspend fun matchPolicyIds(policies: List<AppStatePolicy>): Result<List<Long>> =
        safeSuspendCall {
            // Replaces every stored policy with the given list and yields the new row ids.
            dao.clearAndSave(policies.map { it.toEntity() })
        }

    override suspend fun countPolicies(): Result<Int> =
        safeSuspendCall {
            // Deletes all stored policies and yields how many rows were removed.
            dao.deleteAll()
        }
}
