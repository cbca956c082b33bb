/*
 * Wraps the policy list that Gson reads from the "UserPolicies" key and looks entries up by id.
 */
package com.calvelia.nfresponder.apis.features.policies.model

import com.google.gson.annotations.SerializedName

data class PolicyListPayload(
    @SerializedName("UserPolicies")
    val policies: List<PolicyListItem>? = null
) {
    fun contains(id: String): Boolean {
        // The `== true` turns a null list into false.
        return policies?.any { it.id == id } == true
    }

    fun get(id: String): PolicyListItem? {
        // With duplicate ids, the first matching entry wins.
        return policies?.firstOrNull { it.id == id }
    }

    companion object {
        val EMPTY = PolicyListPayload(emptyList())
    }
}
