/*
 * Carries a map layer's alpha and optional image rotation, readable by kotlinx.serialization under
 * the "image_rotation" key and passed between Android components as a Parcelable.
 */
package org.weltalin.android_sdk.db

import android.os.Parcel
import android.os.Parcelable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MapOptions(
    val alpha: Float,
    @SerialName("image_rotation")
    val imageRotation: Double? = null,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(alpha)
        // An int flag before the double lets null survive the round trip, and Creator must read in
        // this same order.
        if (imageRotation == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeDouble(imageRotation)
        }
    }

    class Creator : Parcelable.Creator<MapOptions> {
        override fun createFromParcel(parcel: Parcel): MapOptions {
            // Arguments are evaluated left to right, so the double is read only when the flag is
            // nonzero.
            return MapOptions(parcel.readFloat(),
                              if (parcel.readInt() == 0) null else parcel.readDouble())
        }

        override fun newArray(i: Int): Array<MapOptions?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MapOptions> = Creator()
    }
}
