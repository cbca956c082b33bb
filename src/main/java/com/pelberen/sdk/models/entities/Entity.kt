/*
 * Base model for Gson-mapped entities, holding id, type, description, creator, updater and
 * timestamp fields. Subclasses chain their copy constructors to the one here, which copies each of
 * these fields, so a derived copy starts from the source's values before adding its own.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName

abstract class Entity {
    @SerializedName("id")
    var id: String

    @SerializedName("type")
    var type: String? = null
    @SerializedName("description")
    var description: String? = null

    @SerializedName("createdBy")
    open var createdBy: String? = null

    @SerializedName("creatorId")
    open var creatorId: String? = null
    @SerializedName("displayName")
    open var displayName: String? = null

    @SerializedName("updatedBy")
    open var updateBy: String? = null

    @SerializedName("creationTimestamp")
    open var creationTimestamp = 0

    @SerializedName("updatedAt")
    open var updateTimestamp = 0

    /**
     * Gives id an empty-string default; the no-argument constructor sets the same value again.
     */
    init {
        id = ""
    }

    constructor() {
        id = ""
    }

    constructor(entity: Entity) {
        id = entity.id

        type = entity.type

        displayName = entity.displayName
        description = entity.description

        createdBy = entity.createdBy
        creatorId = entity.creatorId

        updateBy = entity.updateBy

        creationTimestamp = entity.creationTimestamp
        updateTimestamp = entity.updateTimestamp
    }
}
