/*
 * Holds the decoded Policies list; getFirstOrNull returns null for a null or empty list, and EMPTY
 * is an instance with no policies.
 */
package com.calvelia.nfresponder.apis.features.policies.model

import com.google.gson.annotations.SerializedName

data class PolicyFullItemPayload(
    @SerializedName(value = "Policies")
    val policies: List<PolicyFullItem>?
) {
    fun getFirstOrNull(): PolicyFullItem? {
        return policies?.firstOrNull()
    }

    companion object {
        val EMPTY = PolicyFullItemPayload(listOf())
    }
}
