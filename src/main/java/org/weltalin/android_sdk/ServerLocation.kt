/*
 * Holds a location's id, name, coordinates, customer id and optional lists of map overlays and
 * pors. It can be built from a stored SessionLocation, whose two lists are kept as JSON text and
 * decoded here. It is both kotlinx-serializable and Parcelable, so writeToParcel and CREATOR must
 * handle the fields in the same order, with a 0/1 presence flag and then a count before each
 * optional list. A fixed placeholder stands for having no location.
 */
package org.weltalin.android_sdk

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.weltalin.android_sdk.db.MapOverlay
import org.weltalin.android_sdk.db.SessionLocation

@Serializable
data class ServerLocation(val id: String, val name: String, val point: Point,
                          @SerializedName("customer_id")
                          @SerialName("customer_id")
                          val customerId: String,
                          val maps: List<MapOverlay>? = null,
                          val pors: List<Por>? = null) : Parcelable {

  // The stored location keeps its maps and pors as JSON strings
  constructor(loc: SessionLocation) : this(loc.id, loc.name,
      Point(loc.latitude, loc.longitude), loc.customerId,
      loc.maps?.let { Json.decodeFromString(ListSerializer(MapOverlay.serializer()).nullable, it) },
      loc.por?.let { Json.decodeFromString(ListSerializer(Por.serializer()).nullable, it) })

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ServerLocation> {
      override fun createFromParcel(parcel: Parcel) = ServerLocation(
          parcel.readString()!!,
          parcel.readString()!!,
          Point.CREATOR.createFromParcel(parcel),
          parcel.readString()!!,
          if (parcel.readInt() == 0) null else arrayListOf<MapOverlay>().apply {
            // Reached only after a presence flag of 1; the count is the list size that
            // writeToParcel wrote just after that flag.
            val count = parcel.readInt()
            repeat(count) { add(MapOverlay.CREATOR.createFromParcel(parcel)) }
          },
          if (parcel.readInt() == 0) null else arrayListOf<Por>().apply {
            val count = parcel.readInt()
            repeat(count) { add(Por.CREATOR.createFromParcel(parcel)) }
          })

      override fun newArray(size: Int) = arrayOfNulls<ServerLocation>(size)
    }

    // Empty id and zero coordinates are exactly what isNoLocation tests for, so this placeholder
    // always satisfies it.
    fun noLocation() = ServerLocation("", "No Location", Point(0.0, 0.0), "")
  }

  /**
   * Name and customer id are not checked, so any location with an empty id at 0,0 counts as none.
   */
  val isNoLocation: Boolean
    get() = id.isEmpty() && point.latitude == 0.0 && point.longitude == 0.0

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(id)
    dest.writeString(name)
    // The point is written inline without a presence flag, because it can never be null.
    point.writeToParcel(dest, flags)
    dest.writeString(customerId)
    // Flag 0 tells createFromParcel to skip the maps entirely; with two overlays the parcel holds
    // 1, then 2, then both overlays.
    if (maps == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      dest.writeInt(maps.size)
      for (overlay in maps) {
        overlay.writeToParcel(dest, flags)
      }
    }
    if (pors == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      dest.writeInt(pors.size)
      for (por in pors) {
        por.writeToParcel(dest, flags)
      }
    }
  }

  @Serializable
  data class Point(val latitude: Double, val longitude: Double) : Parcelable {
    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<Point> {
        // Latitude is read before longitude, the same order that writeToParcel writes them.
        override fun createFromParcel(parcel: Parcel) = Point(parcel.readDouble(), parcel.readDouble())
        override fun newArray(size: Int) = arrayOfNulls<Point>(size)
      }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeDouble(latitude)
      dest.writeDouble(longitude)
    }
  }
}
