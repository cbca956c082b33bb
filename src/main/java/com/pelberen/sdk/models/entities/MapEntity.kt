/*
 * Entity subtype adding organization, severity, location text and color, with a copy constructor
 * chained to Entity's.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName

open class MapEntity : Entity {
    @SerializedName("organizationId")
    open var organizationId: String? = null

    @SerializedName("severity")
    var severity = 0

    open var locationText: String? = null

    @SerializedName("color")
    var color: String? = null

    constructor() : super()

    constructor(entity: MapEntity) : super(entity) {
        organizationId = entity.organizationId
        severity = entity.severity
        locationText = entity.locationText
        color = entity.color
    }
}
