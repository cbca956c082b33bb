/*
 * Group reference read from JSON by Gson and passed between Android components as a Parcelable.
 * Its four nullable strings are private, so they are reached only through serialization, parceling
 * and the data class's generated methods.
 */
package com.calvelia.nfresponder.apis.features.channels.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MessageGroup(
    @SerializedName("groupName")
    private val groupName: String? = null,

    @SerializedName("entityType")
    private val entityType: String? = null,

    @SerializedName("entityId")
    private val entityId: String? = null,

    @SerializedName("groupExternalId")
    private val groupExternalId: String? = null
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Writes the fields in a fixed order that createFromParcel reads back in the same order;
     * reordering either side would swap values between fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(groupName)
        dest.writeString(entityType)
        dest.writeString(entityId)
        dest.writeString(groupExternalId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MessageGroup> = MessageGroupCreator()
    }

    class MessageGroupCreator : Parcelable.Creator<MessageGroup> {
        override fun createFromParcel(parcel: Parcel): MessageGroup = MessageGroup(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<MessageGroup?> = arrayOfNulls(size)

    }
}
