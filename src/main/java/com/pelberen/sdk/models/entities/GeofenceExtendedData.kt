/*
 * Gson-mapped geofence: a coordinate area, proximity, active and alarm flags, contact lists, and
 * alert switches and styles for entering and leaving, on top of MapEntity's map fields. The copy
 * constructor lets MapEntity and Entity copy the shared fields first, then copies the geofence
 * fields, assigning list and style references from the source rather than cloning them.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.entities.poi.PoiExtendedData

class GeofenceExtendedData : MapEntity {
    /**
     * Three nested levels: collections of coordinates, each holding coordinate lists of Doubles.
     */
    @SerializedName("coordinates")
    var area: List<List<List<Double>>>? =
        emptyList()

    @SerializedName("proximity")
    var proximity = 0

    @SerializedName("active")
    var active = false

    @SerializedName("dynamicGroups")
    var dynamicGroup = false

    @SerializedName("effected_users")
    var affectedContacts: List<String>? = null

    @SerializedName("alerted_contacts")
    var alertedContacts: List<String>? = null

    @SerializedName("receivers")
    var receivers: List<String>? = null

    @SerializedName("alert_on_enter")
    var alertOnEnter = false

    @SerializedName("alert_on_leave")
    var alertOnLeave = false

    @SerializedName("alert_on_enter_style")
    var alertOnEnterStyle: AlertStyle? = null

    @SerializedName("alert_on_leave_style")
    var alertOnLeaveStyle: AlertStyle? = null

    @SerializedName("alarm")
    var alarm = false

    @SerializedName("editPermission")
    var editable: PoiExtendedData.EditPermission? = null

    constructor() : super()

    constructor(entity: GeofenceExtendedData) : super(entity) {
        // keep only the first collection of coordinates from the area
        if (!entity.area.isNullOrEmpty()) {
            // The new outer list shares the source's first inner list; with [[a],[b]] the copy
            // gets [[a]]. A null or empty source area keeps the empty default.
            val listOfCoordinates =
                mutableListOf(entity.area!!.get(0))

            area =
                listOfCoordinates
        }

        proximity = entity.proximity

        active = entity.active
        dynamicGroup = entity.dynamicGroup

        affectedContacts = entity.affectedContacts
        alertedContacts = entity.alertedContacts
        receivers = entity.receivers

        alertOnEnter = entity.alertOnEnter
        alertOnLeave = entity.alertOnLeave

        alertOnEnterStyle = entity.alertOnEnterStyle
        alertOnLeaveStyle = entity.alertOnLeaveStyle

        alarm = entity.alarm
        editable = entity.editable
    }
}
