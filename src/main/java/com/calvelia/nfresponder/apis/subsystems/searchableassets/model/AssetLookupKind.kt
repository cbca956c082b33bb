/*
 * Lookup kinds by ordinal; fromValue maps 1 to CONTACT and 2 to OBJECT, and null, 0 or
 * out-of-range values to NONE.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.model

enum class AssetLookupKind {
    NONE,
    CONTACT,
    OBJECT;

    companion object {
        fun fromValue(intValue: Int?) =
            if(null != intValue && intValue in 1 until AssetLookupKind.values().size)
                AssetLookupKind.values()[intValue] else NONE
    }

    val index get() = ordinal
}
