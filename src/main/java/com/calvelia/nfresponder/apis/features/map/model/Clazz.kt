/*
 * Holds an item type and id that Gson reads from the keys ItemType and id.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class Clazz(
    @SerializedName("ItemType")
    val itemType: String,
    @SerializedName("id")
    val id: Long,
) {
    /**
     * It is declared in the body, so equals, hashCode, toString and copy ignore it.
     */
    var assignId: String? = null
}
