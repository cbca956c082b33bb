/*
 * Message content (text, an audio link, and the audio's duration and size) mapped from JSON by
 * Gson and made Parcelable by hand. Nullable numbers are parceled behind an int flag because
 * Parcel has no null form for primitives. The creator reads flags and values in the same order the
 * writer emits them.
 */
package com.calvelia.nfresponder.apis.features.channels.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MessagePayload(
    @SerializedName("text")
    val text: String? = null,

    @SerializedName("audioUrl")
    private val audioUrl: String? = null,


    @SerializedName("durationInSec")
    val durationInSec: Double? = null,

    @SerializedName("sizeInBytes")
    private val sizeInBytes: Long? = null

) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeString(audioUrl)
        // A flag of 0 means absent: for 2.5 seconds the parcel gets 1 then 2.5, and for null it
        // gets just 0.
        if (durationInSec == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeDouble(durationInSec)
        }

        if (sizeInBytes == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(sizeInBytes)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MessagePayload> = MessagePayloadCreator()
    }

    class MessagePayloadCreator : Parcelable.Creator<MessagePayload> {
        override fun createFromParcel(parcel: Parcel): MessagePayload = MessagePayload(
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            if (parcel.readInt() == 0) null else parcel.readLong()
        )

        override fun newArray(size: Int): Array<MessagePayload?> = arrayOfNulls(size)
    }

}
