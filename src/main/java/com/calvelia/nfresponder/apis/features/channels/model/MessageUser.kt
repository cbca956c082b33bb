/*
 * Sender identity from JSON, parceled by hand so it can travel between Android components, with
 * the optional numeric id written first.
 */
package com.calvelia.nfresponder.apis.features.channels.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MessageUser(
    @SerializedName("mobileUserId")
    val mobileUserId: Long? = null,

    @SerializedName("userDisplayName")
    val userDisplayName: String? = null,

    @SerializedName("userName")
    val userName: String? = null
) : Parcelable 
{
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A Long can't be written as null, so a 0 flag marks it absent and a 1 flag comes before
        // the value; the two strings follow.
        if (mobileUserId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(mobileUserId)
        }
        dest.writeString(userDisplayName)
        dest.writeString(userName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MessageUser> = MessageUserCreator()
    }

    class MessageUserCreator : Parcelable.Creator<MessageUser> {
        override fun createFromParcel(parcel: Parcel): MessageUser {
            // Reads the flag before anything else, matching writeToParcel, so the strings line up
            // after the optional long.
            return MessageUser(
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<MessageUser?> = arrayOfNulls(size)

    }

}
