/*
 * Base class for asset lookup results, holding the id, external id and source code shared by list
 * and detail items.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class AssetLookupItem(
    @SerializedName("AssetId") var assetId: Long = -1L,
    @SerializedName("AssetExternalId") val assetExternalId: String? = null,
    @SerializedName("AssetSource") private var assetSourceValue: Int = 0

) : Serializable {
    /**
     * Reads the stored int through AssetSource.fromCode and writes back source.code, so the JSON
     * field keeps the raw number.
     */
    var assetSource: AssetSource
        get() = AssetSource.fromCode(assetSourceValue)
        set(source) {
            this.assetSourceValue = source.code
        }

    /**
     * Items are equal when both assetId and assetExternalId match; the source and all subclass
     * fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return if (other == null || other !is AssetLookupItem) {
            false
        } else (other.assetId == assetId
                && other.assetExternalId == assetExternalId)
    }
}
