/*
 * Extra point-of-interest data that Gson maps on top of MapEntity, including a nested Exposure and
 * an edit permission. The nested enums turn numbers or strings into symbols and permissions: a
 * PoiSymbol lookup returns null on a miss, while EditPermission lookups fall back to all.
 */
package com.pelberen.sdk.models.entities.poi

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.entities.MapEntity

class PoiExtendedData : MapEntity() {

    @SerializedName("location")
    var location: List<Double>? = listOf()

    @SerializedName("geofenceId")
    var geofenceId: String? = null

    /**
     * A fresh Exposure gives type all whenever nothing replaces this default.
     */
    @SerializedName("exposure")
    var exposure: Exposure? = Exposure()

    @SerializedName("symbol")
    var symbol: String? = null

    @SerializedName("perimeter")
    var perimeter: Int = 0

    @SerializedName("editPermission")
    var editPermission: EditPermission? = null

    enum class PoiSymbol(private val value: Int) {
        map(0),
        building(1),
        exclamation(2),
        stop(3),
        accident(4),
        fire(5),
        information(6),
        heart(7),
        man(8),
        truck(9),
        plane(10),
        car(11),
        motorcycle(12),
        zero(13),
        one(14),
        two(15),
        three(16),
        Four(17),
        five(18),
        six(19),
        seven(20),
        eight(21),
        nine(22),
        emptyIcon(23),
        onlyText(24);

        fun get() = this.value

        companion object {
            /**
             * Matches on the constructor number, not the declaration index; for example,
             * fromValue(17) yields Four and fromValue(25) yields null.
             */
            fun fromValue(value: Int) = PoiSymbol.values().find { it.value == value }
        }

        override fun toString(): String {
            return this.name
        }

    }

    enum class EditPermission(private val stringValue: String) {
        all("all"),
        dispatchers("dispatchers"),
        owner("owner");

        fun getStringValue() = this.stringValue

        companion object {
            /**
             * Indexes by declaration order, so fromInt(1) is dispatchers, while fromInt(5) or
             * fromInt(null), which becomes index -1, falls back to all.
             */
            fun fromInt(index: Int?) = values().getOrNull(index ?: -1) ?: all
            /**
             * Null or unmatched text also falls back to all.
             */
            fun fromString(value: String?) = values().find { it.stringValue == value } ?: all
        }

        override fun toString(): String {
            return this.stringValue
        }
    }

}
