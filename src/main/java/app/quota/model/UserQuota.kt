package app.quota.model

import com.google.gson.annotations.SerializedName

/**
 * Response of Quota/QueryUserQuota: the user's quota entries.
 */
data class UserQuota(
    @SerializedName("Items")
    val items: List<QuotaItem> = emptyList(),
)
