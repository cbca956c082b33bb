package org.weltalin.android_sdk

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Por(
    val name: String,
    val point: ServerLocation.Point,
    val priority: Int = 0,
    val type: Type = Type.Static,
    @SerialName("map_id") val mapId: Int = -1,
): Parcelable {
    enum class Type {
        Static,
        User
    }
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in the order Creator.createFromParcel reads them, with point's fields
     * inline between name and priority. Reordering either side breaks parcels.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        point.writeToParcel(dest, flags)
        dest.writeInt(priority)
        // Type travels by its constant name, so renaming a constant makes older parcels fail to
        // read.
        dest.writeString(type.name)
        dest.writeInt(mapId)
    }

    class Creator: Parcelable.Creator<Por> {
        /**
         * Type.valueOf throws IllegalArgumentException for an unknown name, and a null name or
         * type string throws NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel) = Por(
            parcel.readString()!!,
            ServerLocation.Point.CREATOR.createFromParcel(parcel),
            parcel.readInt(),
            Por.Type.valueOf(parcel.readString()!!),
            parcel.readInt()
        )

        override fun newArray(size: Int): Array<Por?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Por> = Creator()
    }
}
