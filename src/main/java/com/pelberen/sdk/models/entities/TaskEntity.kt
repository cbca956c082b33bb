/*
 * Holds one task as received from the server, with each JSON key bound to a property through
 * Gson's SerializedName so the data can be read straight into this class. It meets the shared
 * MapEntity contract partly by overriding properties directly, with the server's title used as
 * displayName, and partly through getters that derive creator, updater and location text from
 * nested objects.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.interactionData.Location
import com.pelberen.sdk.models.interactionData.MediaItem

/***
 * Entity data class that represent task entity from the server
 *
 */

data class TaskEntity(

    @SerializedName("geoloc")
    var geoloc: Location? = null,
    @SerializedName("resolved_timestamp")
    var resolvedTimestamp: Int,
    @SerializedName("start_timestamp")
    var startTimestamp: Int? = null,
    @SerializedName("assignees")
    var assignees: List<AssigneeItem>? = null,
    @SerializedName("media")
    var media: List<MediaItem>? = null,
    @SerializedName("organization_id")
    override var organizationId: String? = null,
    @SerializedName("title")
    override var displayName: String?,
    @SerializedName("updated_by")
    var updateUser: User? = null,
    @SerializedName("creation_timestamp")
    override var creationTimestamp: Int = 0,
    @SerializedName("last_update_timestamp")
    override var updateTimestamp: Int = 0,
    @SerializedName("created_by")
    var createdByUser: User? = null,
    @SerializedName("status")
    var status: String? = null,
    @SerializedName("serial_id")
    var serialId: Int? = null,
    @SerializedName("splash_text")
    var splashText: String? = null,
    @SerializedName("splash_type")
    var splashType: String? = null,
    @SerializedName("department_id")
    var departmentId: String? = null,
    @SerializedName("reporter_info")
    var reporterInfo: String? = null,
    @SerializedName("additional_info")
    var additionalInfo: String? = null,
    @SerializedName("metadata")
    var metadata: String? = null,
    @SerializedName("location")
    var location: TaskLocation? = null,
    @SerializedName("communication_type")
    var communicationType: Int? = CommunicationType.chat_only.mask,
    @SerializedName("dispatchers")
    var dispatchers: List<User>? = null,
    @SerializedName("log")
    val log: List<TaskLogEntry>?,
    @SerializedName("resolve_reason")
    var resolveReason: String? = null
) : MapEntity() {

    // Derived from the nested creator and null while createdByUser is null; the setter ignores its
    // value, so assigning createdBy changes nothing.
    override var createdBy: String?
        get() = createdByUser?.displayName
        set(value) {}
    // Same pattern as createdBy, but yields the creator's user id.
    override var creatorId: String?
        get() = createdByUser?.userId
        set(value) {}

    // Reads the updater's display name; writes are discarded, so set updateUser instead.
    override var updateBy: String?
        get() = updateUser?.displayName
        set(value) {}

    // Formats the nested task location on every read, is null when location is null, and drops
    // assignments.
    override var locationText: String?
        get() = location?.getFormatedTaskLocation()
        set(value) {}

}
