/*
 * Holds one timestamped latitude/longitude point with an optional layer and floor level. It can be
 * serialized with kotlinx and passed between components as a Parcelable. writeToParcel and CREATOR
 * must keep the same field order, or fields will be read into the wrong properties.
 */
package org.weltalin.android_sdk.data

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class TrajectoryPoint(
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val layer: String? = null,
    val floorLevel: Int? = null
): Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeLong(timestamp)
        dest.writeString(layer)
        val floor = floorLevel
        // A null floor writes only the flag 0. A present floor writes 1 and then the value, so
        // floor 3 becomes 1,3.
        if (floor == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeInt(floor)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TrajectoryPoint> {
            // The flag is read first, and the second readInt runs only when the flag is nonzero.
            override fun createFromParcel(parcel: Parcel): TrajectoryPoint {
                return TrajectoryPoint(
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readLong(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<TrajectoryPoint>(size)
        }
    }
}
