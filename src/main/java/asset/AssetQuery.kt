/*
 * Wraps a search result read by Gson: a Total count and a nullable Assets list.
 */
package asset

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem

internal class AssetQuery(
    @SerializedName("Total")
    private val total: Int,

    @SerializedName("Assets")
    val assets: List<AssetLookupDetailsItem>?
) {
    // First asset of the list; null if there are no assets
    private val firstAsset = assets?.firstOrNull()

    /**
     * Compares only total and assets. firstAsset is derived from assets, so it needs no separate
     * check.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetQuery) return false
        if (total != other.total) return false
        if (assets != other.assets) return false
        return true
    }

    /**
     * A null assets list adds 0. For example, total 3 with null assets hashes to 31 * 3 + 0 = 93.
     */
    override fun hashCode(): Int {
        var result = total.hashCode()
        result = 31 * result + (assets?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AssetQuery(total=$total, assets=$assets)"
    }
}
