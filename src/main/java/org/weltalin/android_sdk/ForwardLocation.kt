/*
 * Carries a location fix across Parcel boundaries, tagged by whether it came from the system
 * provider or from a Weltalin prediction. writeToParcel and Creator.createFromParcel must handle
 * fields in the same order. Nullable numbers are written as an int flag, 0 for null and 1 for
 * present, followed by the value when present. fromAndroid and fromPrediction fill in the fields
 * each source has and leave the rest null.
 */
package org.weltalin.android_sdk

import android.os.Parcel
import android.os.Parcelable
import org.weltalin.android_sdk.data.LocationData
import org.weltalin.android_sdk.data.TrajectoryPoint

data class ForwardLocation(
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val speed: Float?,
    val bearing: Float?,
    val level: String?,
    val floorLevel: Int?,
    val provider: Provider,
) : Parcelable {
    /**
     * Written to the parcel by name and read back with valueOf, so a name that matches no constant
     * makes reading throw.
     */
    enum class Provider { System, Weltalin, }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(timestamp)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        // For example, altitude 12.5 writes 1 and then 12.5, while a null altitude writes only 0.
        if (altitude == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeDouble(altitude) }
        if (speed == null)    parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeFloat(speed) }
        if (bearing == null)  parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeFloat(bearing) }
        // Written directly with no flag, because writeString and readString carry null themselves.
        parcel.writeString(level)
        if (floorLevel == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(floorLevel) }
        parcel.writeString(provider.name)
    }

    class Creator : Parcelable.Creator<ForwardLocation> {
        override fun createFromParcel(parcel: Parcel): ForwardLocation {
            // Reads in exactly the order writeToParcel writes. Each readInt() == 0 consumes the
            // presence flag before the optional value.
            return ForwardLocation(
                parcel.readLong(),
                parcel.readDouble(),
                parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readFloat(),
                if (parcel.readInt() == 0) null else parcel.readFloat(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                Provider.valueOf(parcel.readString()!!),
            )
        }

        override fun newArray(size: Int): Array<ForwardLocation?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ForwardLocation> = Creator()

        /**
         * A system fix has altitude, speed and bearing but no level or floor.
         */
        internal fun fromAndroid(loc: LocationData): ForwardLocation {
            return ForwardLocation(
                loc.timestamp,
                loc.latitude,
                loc.longitude,
                loc.altitude,
                loc.speed,
                loc.bearing,
                null,
                null,
                Provider.System
            )
        }

        /**
         * A predicted point has no altitude, speed or bearing. Its layer becomes level, and it
         * keeps its floorLevel.
         */
        internal fun fromPrediction(loc: TrajectoryPoint): ForwardLocation {
            return ForwardLocation(
                loc.timestamp,
                loc.latitude,
                loc.longitude,
                null,
                null,
                null,
                loc.layer,
                loc.floorLevel,
                Provider.Weltalin
            )
        }
    }
}
