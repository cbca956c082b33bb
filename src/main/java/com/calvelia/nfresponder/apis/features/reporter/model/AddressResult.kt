/*
 * Holds one location result: where it came from, what kind of place it is, its coordinates and
 * many optional detail fields, with Gson annotations that map each body property to its JSON key.
 * Constructor parameters only seed the annotated properties, and -1.0 in both coordinates marks
 * "no position". displayText, hasCoordinates and isLocationMissing read the source tag together
 * with those coordinate sentinels. The companion factories build placeholder results that carry
 * empty strings and the -1 sentinels. equals and hashCode cover the same 26 properties, so a new
 * property has to be added to both.
 */
package com.calvelia.nfresponder.apis.features.reporter.model

import android.location.Location
import android.text.TextUtils
import com.google.gson.annotations.SerializedName

class AddressResult(
        var source: AddressResult.Source = AddressResult.Source.Poi,
        var type: Type = Type.Address,
        placeId: String,
        name: String? = null,
        address: String,
        longitude: Double = -1.0,
        latitude: Double = -1.0,
        iconUrl: String? = "",
        iconCodeId: Long = -1,
        notes: String? = null,
        comment: String? = null,
        bearing: Double? = null,
        azimuth: String? = null,
        distance: Double? = null,
        building: String? = null,
        floor: String? = null,
        room: String? = null,
        entrance: String? = null,
        apartment: String? = null,
        intersectionKM: String? = null,
        intersectionNumber: String? = null,
        intersectionBefore: Boolean? = null,
        family: String? = null,
        siteFlank: String? = null,
        roadDirection: String? = null,
        roadName: String? = null
) {

        /**
         * Each type carries a numeric code; the factories always use Undefined, whose code is -1.
         */
        enum class Type(val code: Int) {
                Address(66),
                Road(68),
                POI(67),
                Undefined(-1);
        }

        /**
         * Empty makes displayText return "" and isLocationMissing return true, and Poi, Google and
         * Asset are the only sources hasCoordinates accepts.
         */
        enum class Source {
                Poi,
                Asset,
                Google,
                LatLong,
                Undefined,
                Empty,
                Error
        }

        /**
         * The JSON keys differ from the property names (address is read from "POIComments"), so
         * renaming a key means changing the annotation, not the property.
         */
        @SerializedName("id") var placeId: String = placeId
        @SerializedName("POIName") var name: String? = name
        @SerializedName("POIComments") var address: String = address
        @SerializedName("Longitude") var longitude: Double = longitude
        @SerializedName("Latitude") var latitude: Double = latitude
        @SerializedName("IconURL") var iconUrl: String? = iconUrl
        /**
         * Private and immutable, yet still serialized and still compared in equals and hashCode.
         */
        @SerializedName("IconCodeId") private val iconCodeId: Long = iconCodeId
        /**
         * Outside this class notes can only be set through the constructor or by Gson, which
         * writes fields directly.
         */
        @SerializedName("Notes") var notes: String? = notes
                private set
        @SerializedName("Comment") var comment: String? = comment
        /**
         * bearing, azimuth and distance have no public getter; they matter only for serialization
         * and equality.
         */
        @SerializedName("Bearing") private var bearing: Double? = bearing
        @SerializedName("Azimuth") private var azimuth: String? = azimuth
        @SerializedName("Distance") private var distance: Double? = distance
        @SerializedName("Building") var building: String? = building
        @SerializedName("Floor") var floor: String? = floor
        @SerializedName("Room") var room: String? = room
        @SerializedName("Entrance") var entrance: String? = entrance
        /**
         * The key is spelled "Appartment" as written, and incoming JSON must use that exact
         * spelling to fill this property.
         */
        @SerializedName("Appartment") var apartment: String? = apartment
        @SerializedName("IntersectionKM") var intersectionKM: String? = intersectionKM
        @SerializedName("IntersectionNumber") var intersectionNumber: String? = intersectionNumber
        @SerializedName("IntersectionBefore") var intersectionBefore: Boolean? = intersectionBefore
        /**
         * family and siteFlank, like notes, are publicly readable but settable only from inside
         * the class.
         */
        @SerializedName("Family") var family: String? = family
                private set
        @SerializedName("SiteFlank") var siteFlank: String? = siteFlank
                private set
        @SerializedName("RoadDirection") var roadDirection: String? = roadDirection
        @SerializedName("RoadName") var roadName: String? = roadName

        /**
         * Picks the first matching case: name only, address only, both joined by ", ", or else the
         * coordinates. For example name "Gate 3" and address "Main St" give "Gate 3, Main St", and
         * both empty with latitude 32.1 and longitude 34.8 give "32.1, 34.8".
         */
        val displayText: String
                get() {
                        var displayTxt = ""
                        if (source != Source.Empty) {

                                // TextUtils.isEmpty treats null and "" the same, so a null name
                                // and an empty name take the same branch.
                                if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(address)) {
                                        // only address
                                        displayTxt = address
                                } else if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(address)) {
                                        // name is a mutable nullable property, so Kotlin cannot
                                        // smart-cast it after the check, and let unwraps it
                                        // instead.
                                        name?.let { displayTxt = it }

                                } else if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(address)) {
                                        // combined: name + address
                                        displayTxt = name + ", " + address
                                } else {
                                        // Only the exact -1.0 sentinel is excluded, so if either
                                        // coordinate is -1.0 the text stays "", while 0.0
                                        // coordinates still print as "0.0, 0.0".
                                        if (latitude != -1.0 && longitude != -1.0) {
                                                displayTxt = latitude.toString() + ", " + longitude.toString()
                                        }
                                }
                        }

                        return displayTxt
                }

        /**
         * Requires a Poi, Google or Asset source and rejects -1.0 and 0.0 in either coordinate. A
         * LatLong result at (32.1, 34.8) therefore returns false.
         */
        fun hasCoordinates(): Boolean {
                return (source == Source.Poi || source == Source.Google || source == Source.Asset)
                        && longitude != -1.0
                        && latitude != -1.0
                        && longitude != 0.0
                        && latitude != 0.0
        }

        /**
         * Not the exact negation of hasCoordinates: a LatLong or Undefined result with real
         * coordinates makes both methods return false.
         */
        fun isLocationMissing(): Boolean {
                return source == Source.Empty
                        || longitude == -1.0
                        || latitude == -1.0
                        || longitude == 0.0
                        || latitude == 0.0
        }

        /**
         * All 26 properties take part, including private ones, and the coordinates are compared
         * with compareTo rather than ==.
         */
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is AddressResult) return false

                if (source != other.source) return false
                if (type != other.type) return false
                if (placeId != other.placeId) return false
                if (name != other.name) return false
                if (address != other.address) return false
                if (longitude.compareTo(other.longitude) != 0) return false
                if (latitude.compareTo(other.latitude) != 0) return false
                if (iconUrl != other.iconUrl) return false
                if (iconCodeId != other.iconCodeId) return false
                if (notes != other.notes) return false
                if (comment != other.comment) return false
                if (bearing != other.bearing) return false
                if (azimuth != other.azimuth) return false
                if (distance != other.distance) return false
                if (building != other.building) return false
                if (floor != other.floor) return false
                if (room != other.room) return false
                if (entrance != other.entrance) return false
                if (apartment != other.apartment) return false
                if (intersectionKM != other.intersectionKM) return false
                if (intersectionNumber != other.intersectionNumber) return false
                if (intersectionBefore != other.intersectionBefore) return false
                if (family != other.family) return false
                if (siteFlank != other.siteFlank) return false
                if (roadDirection != other.roadDirection) return false
                if (roadName != other.roadName) return false

                return true
        }

        /**
         * Combines the same properties in the same order as equals, multiplying by 31 at each step
         * and counting a null as 0.
         */
        override fun hashCode(): Int {
                var result = source.hashCode()
                result = 31 * result + type.hashCode()
                result = 31 * result + placeId.hashCode()
                result = 31 * result + (name?.hashCode() ?: 0)
                result = 31 * result + address.hashCode()
                result = 31 * result + longitude.hashCode()
                result = 31 * result + latitude.hashCode()
                result = 31 * result + (iconUrl?.hashCode() ?: 0)
                result = 31 * result + iconCodeId.hashCode()
                result = 31 * result + (notes?.hashCode() ?: 0)
                result = 31 * result + (comment?.hashCode() ?: 0)
                result = 31 * result + (bearing?.hashCode() ?: 0)
                result = 31 * result + (azimuth?.hashCode() ?: 0)
                result = 31 * result + (distance?.hashCode() ?: 0)
                result = 31 * result + (building?.hashCode() ?: 0)
                result = 31 * result + (floor?.hashCode() ?: 0)
                result = 31 * result + (room?.hashCode() ?: 0)
                result = 31 * result + (entrance?.hashCode() ?: 0)
                result = 31 * result + (apartment?.hashCode() ?: 0)
                result = 31 * result + (intersectionKM?.hashCode() ?: 0)
                result = 31 * result + (intersectionNumber?.hashCode() ?: 0)
                result = 31 * result + (intersectionBefore?.hashCode() ?: 0)
                result = 31 * result + (family?.hashCode() ?: 0)
                result = 31 * result + (siteFlank?.hashCode() ?: 0)
                result = 31 * result + (roadDirection?.hashCode() ?: 0)
                result = 31 * result + (roadName?.hashCode() ?: 0)
                return result
        }

        /**
         * Shows only the source, id, name and coordinates, with longitude first, e.g. "{ Poi p1,
         * Gate 3, 34.8, 32.1 }".
         */
        override fun toString(): String {
                return "{ ${source.name} $placeId, $name, $longitude, $latitude }"
        }

        /**
         * The factories set only the core fields; every detail field stays null.
         */
        companion object Factory {

                /**
                 * A null argument falls back to Undefined. Its empty strings and -1.0 coordinates
                 * give an empty displayText, make hasCoordinates false and make isLocationMissing
                 * true.
                 */
                fun createUndefined(source: AddressResult.Source? = Source.Undefined): AddressResult {
                        return AddressResult(
                                source = source ?: Source.Undefined,
                                type = Type.Undefined,
                                placeId = "",
                                name = "",
                                address = "",
                                longitude = -1.0,
                                latitude = -1.0,
                                iconUrl = "",
                                iconCodeId = -1)
                }
                /**
                 * Same placeholder as createUndefined, but a null source falls back to Error
                 * instead.
                 */
                fun createError(source: AddressResult.Source? = Source.Error): AddressResult {
                        return AddressResult(
                                source = source ?: Source.Error,
                                type = Type.Undefined,
                                placeId = "",
                                name = "",
                                address = "",
                                longitude = -1.0,
                                latitude = -1.0,
                                iconUrl = "",
                                iconCodeId = -1)
                }
                /**
                 * The LatLong default applies only when the argument is omitted; an explicit null
                 * becomes Undefined. With no name or address, displayText shows the location's
                 * coordinates, and a 0.0 latitude still counts as missing.
                 */
                fun createFromLocation(source: AddressResult.Source? = Source.LatLong, location: Location) : AddressResult{
                        return AddressResult(
                                source = source ?: Source.Undefined,
                                type = Type.Undefined,
                                placeId = "",
                                name = "",
                                address = "",
                                longitude = location.longitude,
                                latitude = location.latitude,
                                iconUrl = "",
                                iconCodeId = -1)
                }
        }
}
