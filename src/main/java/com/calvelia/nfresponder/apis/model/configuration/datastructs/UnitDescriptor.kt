/*
 * Describes a unit read by Gson using the annotated field names. Equality and hashing use only
 * unitId, so two descriptors with the same ID but different names are equal.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

import com.google.gson.annotations.SerializedName

class UnitDescriptor(

    @SerializedName("UnitID")
    val unitId: Long = -1,

    @SerializedName("UnitUserID")
    val unitUserId: Long = -1,

    @SerializedName("UnitName")
    val unitName: String? = null,

    @SerializedName("IconUrl")
    val iconUrl: String? = null,

    @SerializedName("IsFull")
    val isFull: Boolean = false,

    ) {
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is UnitDescriptor -> false
        else -> this.unitId == other.unitId
    }

    /**
     * Truncating the Long ID to Int still keeps equal descriptors on equal hash codes.
     */
    override fun hashCode(): Int = unitId.toInt()
}
