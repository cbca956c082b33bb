package app.quota.model

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.quota.repo.QuotaRepo

/**
 * Represents a single quota entry.
 *
 * @property userId         The user’s ID.
 * @property quotaTypeValue Raw value of the quota type.
 * @property total          Total allocated quota.
 * @property used           Used quota amount.
 * @property profileId      Profile linked to this quota.
 * @property organizationId Organization ID linked to this quota.
 * @property usageRatio     Integer usage ratio.
 * @property isUnlimited    Whether this quota is marked unlimited.
 * @property licenseTypes   Associated license type IDs.
 */
data class QuotaItem(
    @SerializedName("UserId") val userId: Int,
    @SerializedName("QuotaType") val quotaTypeValue: Int,
    @SerializedName("Total") val total: Int,
    @SerializedName("Used") var used: Int,
    @SerializedName("OrganizationId") val organizationId: Int,
    @SerializedName("UsageRatio") val usageRatio: Int,
    @SerializedName("ProfileId") val profileId: Int,
    @SerializedName("IsUnlimited") var isUnlimited: Boolean?,
    @SerializedName("LicenseTypes") val licenseTypes: List<Int?>
) {
    /**
     * An empty companion lets extension functions be declared on QuotaItem.Companion.
     */
    companion object

    /** Quota type resolved from [quotaTypeValue] at construction */
    private val quotaType = QuotaRepo.QuotaType.fromValue(quotaTypeValue)

    /**
     * Returns true if the quota is limited and the used amount reaches or exceeds
     * the given threshold as a percentage of the total.
     *
     * @param thresholdPercent The percentage threshold to compare against.
     * @return `true` if %used >= threshold%, otherwise `false`.
     */
    fun isUsageAtLeast(thresholdPercent: Int = 90): Boolean {
        // For example, used 45 of total 50 gives 90.0, which meets the default 90 threshold. An
        // unlimited quota always returns false, whatever its usage.
        return isLimited() && (used.toDouble() / total * 100) >= thresholdPercent
    }

    /**
     * Checks if this quota still has usable remaining allocation.
     *
     * ### 🧩 Logic Overview
     * - A quota is considered *available* (`true`) when one of the following is true:
     *   1. It is **explicitly unlimited**, or
     *   2. It is marked `null`, but its [total] equals the sentinel value (`9999`), or
     *   3. It has remaining capacity — meaning `(Total - Used) > 0`.
     *
     * - Quotas marked [isUnlimited] = false and with all allotted usage consumed
     *   (`Used >= Total`) will return `false`, signaling there’s nothing left to spend.
     *
     * ### 🔍 Truth Table Summary
     * | isUnlimited | Total | Used | Result | Reason                                 |
     * |--------------|--------|------|---------|----------------------------------------|
     * | true         | any    | any  | ✔ true | Explicitly unlimited                   |
     * | null         | 9999   | any  | ✔ true | Sentinel total                         |
     * | false        | 100    | 45   | ✔ true | Has 55 remaining                       |
     * | false        | 100    | 100  | ✖ false| Fully used, none left                  |
     * | false        | 0      | 0    | ✖ false| Zero allocation                        |
     * | null         | 100    | 50   | ✔ true | Has 50 remaining                       |
     *
     * @return `true` if the quota represents a non-zero, non-exhausted allocation.
     */
    fun hasRemaining(): Boolean = (isUnlimited == null && total == 9999) ||
            isUnlimited == true ||
            (total - used > 0)

    /**
     * Checks whether this quota explicitly enforces a limit.
     *
     * @return `true` if the quota has a finite capacity (can be exceeded).
     */
    fun isLimited(): Boolean {
        return if (isUnlimited != null) {
            // The !! is needed because isUnlimited is a var, so Kotlin cannot smart-cast it after
            // the null check.
            !isUnlimited!!  // If API gave IsUnlimited, trust it
        } else {
            // When the API omits IsUnlimited, the sentinel total 9999, or a total of zero or less,
            // counts as unlimited. So isUsageAtLeast divides by a positive total on this path.
            total != 9999 && total > 0  // Sentinel 9999 or a non-positive total counts as not limited
        }
    }
}
