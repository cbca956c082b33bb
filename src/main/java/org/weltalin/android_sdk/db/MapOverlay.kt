/*
 * Describes a map overlay placed between two corner points that can be decoded from JSON by
 * kotlinx.serialization (SerialName maps the snake_case keys) and passed between Android
 * components as a Parcelable. writeToParcel and Creator.createFromParcel must handle the fields in
 * the same order, because a Parcel stores no field names. CREATOR exposes the Creator under the
 * static name the Parcelable mechanism looks up.
 */
package org.weltalin.android_sdk.db

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.weltalin.android_sdk.ServerLocation.Point

@Serializable
data class MapOverlay(
    val id: Int,
    val name: String,
    @SerialName("floor_level")
    val levelNumber: Int,
    val url: String? = null,
    val ne: Point,
    val sw: Point,
    val default: Boolean = false,
    val options: MapOptions? = null,
    val type: String? = null,
    @SerialName("presigned_url")
    val presignedUrl: String? = null,
    @SerialName("presigned_floorplan_url")
    val presignedFloorplanUrl: String? = null,
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeInt(levelNumber)
        dest.writeString(url)
        ne.writeToParcel(dest, flags)
        sw.writeToParcel(dest, flags)
        dest.writeInt(if (default) 1 else 0)
        // A presence flag comes before options so the reader knows whether a MapOptions body
        // follows; when options is null only 0 is written, and the reader goes straight on to
        // type.
        dest.writeInt(if (options == null) 0 else 1)
        options?.let {
            it.writeToParcel(dest, flags)
        }
        dest.writeString(type)
        dest.writeString(presignedUrl)
        dest.writeString(presignedFloorplanUrl)
    }

    class Creator : Parcelable.Creator<MapOverlay> {
        override fun createFromParcel(parcel: Parcel): MapOverlay {
            // Reads the fields in exactly the order writeToParcel wrote them; writeToParcel always
            // writes a non-null name, so the !! holds for parcels it produced.
            return MapOverlay(
                id = parcel.readInt(),
                name = parcel.readString()!!,
                levelNumber = parcel.readInt(),
                url = parcel.readString(),
                ne = Point.CREATOR.createFromParcel(parcel),
                sw = Point.CREATOR.createFromParcel(parcel),
                default = parcel.readInt() != 0,
                options = if (parcel.readInt() == 0) null else MapOptions.CREATOR.createFromParcel(parcel),
                type = parcel.readString(),
                presignedUrl = parcel.readString(),
                presignedFloorplanUrl = parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<MapOverlay?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MapOverlay> = Creator()
    }
}
