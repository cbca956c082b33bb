/*
 * Gson-mapped visibility setting whose type field stores an ExposureType name as text, defaulting
 * to all, with an optional list of contact strings.
 */
package com.pelberen.sdk.models.entities.poi

import com.google.gson.annotations.SerializedName

class Exposure {
    @SerializedName("type")
    var type: String = ExposureType.all.toString()

    @SerializedName("contacts")
    var contacts: List<String>? = null

    enum class ExposureType(private val value: Int) {
        me(0),
        my_contacts(1),
        all(2),
        custom(3);

        fun get() = this.value

        companion object {
            /**
             * Returns null when no constant carries the given number.
             */
            fun fromValue(value: Int) = ExposureType.values().find { it.value == value }
        }

        override fun toString(): String {
            return this.name
        }
    }
}
