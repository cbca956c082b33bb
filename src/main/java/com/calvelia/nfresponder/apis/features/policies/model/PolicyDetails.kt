/*
 * Wraps a FullPolicy, extracting the usable policy item and its reportable update types once in
 * init; the getters then read nested details, yielding null when anything is absent.
 */
package com.calvelia.nfresponder.apis.features.policies.model

import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates

data class PolicyDetails(val fullPolicy: FullPolicy) {

    val policyDesc: PolicyFullItem?

    val userUpdatesTypesToReport: List<UserUpdates.UserUpdate>

    init {
        // Null unless the policy is FullPolicy.Valid and its item passes isValid.
        policyDesc = (fullPolicy as? FullPolicy.Valid)?.policyItem?.takeIf { it.isValid }

        // This skips the isValid check, so an item failing it still yields update types; non-Valid
        // policies give an empty list.
        userUpdatesTypesToReport = (fullPolicy as? FullPolicy.Valid)?.policyItem?.userUpdatesTypesToReport
            ?.map {
                UserUpdates.UserUpdate(
                    it.dynamicStatusId,
                    it.statusDesc,
                    it.iconUrl,
                    it.allowText ?: false,
                    it.sendLocation,
                    it.statusActionAsInt,
                    null,
                    it.templateId,
                    null
                )
            } ?: listOf()
    }

    fun getAccessControl(): String? {
        return policyDesc?.policyDetails?.accessControl?.name
    }

    fun getAccessControls(): List<String>? {
        return policyDesc?.policyDetails?.accessControls?.map { it.name }
    }

    fun getPrivileges(): String? {
        // A blank string comes back as null, as in getRestrictions.
        return policyDesc?.policyDetails?.privileges?.takeIf { it.isNotBlank() }
    }

    fun getRestrictions(): String? {
        return policyDesc?.policyDetails?.restrictions?.takeIf { it.isNotBlank() }
    }
}
