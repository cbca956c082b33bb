/*
 * Gives each kind of map item a lowercase string value, with Unknown as the fallback.
 */
package com.calvelia.nfresponder.apis.features.map.model

enum class ClassType(val value: String) {
    Mission("mission"),
    Incident("incident"),
    Responder("responder"),
    User("user"),
    Unit("unit"),
    Asset("asset"),
    POI("poi"),
    Unknown("unknown");

    companion object {
        /**
         * The match is exact and case-sensitive, so "mission" gives Mission, while "Mission", null
         * or any unlisted string gives Unknown.
         */
        fun fromValue(value: String?): ClassType =
            values().find { it.value == value } ?: Unknown
    }
}
