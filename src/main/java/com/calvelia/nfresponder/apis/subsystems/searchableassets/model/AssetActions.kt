/*
 * Gson models for the two kinds of entries in an asset's history: incident actions and user
 * activity log items. Both share a sealed base, so one list can hold either and a `when` over it
 * can be exhaustive. Each field is read from the server JSON key in its SerializedName. Since
 * every parameter has a default, Kotlin emits a no-arg constructor, so keys absent from the JSON
 * keep those defaults. Times arrive as ISO strings and are turned into epoch millis only when
 * read.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.model

import app.date.toEpochMillis
import com.google.gson.annotations.SerializedName

sealed class AssetActions {
    class AssetAction(
        @SerializedName("ActionGenericId")
        val actionTypeId: Int = -1,

        @SerializedName("ActionIconUrl")
        val actionIconUrl: String = "",

        @SerializedName("ActionDescription")
        val actionDescription: String = "",

        @SerializedName("ActionTime")
        private val actionTimeIso: String = "",

        @SerializedName("IncidentKindIconUrl")
        val incidentKindIconUrl: String = "",

        @SerializedName("IncidentKindDesc")
        val incidentKindDesc: String = "",

        @SerializedName("IncidentId")
        private val incidentId: Int = -1,

        @SerializedName("Comments")
        val comments: String = "",

        @SerializedName("Street")
        val street: String = "",
    ) : AssetActions() {
        /**
         * Parsed from actionTimeIso again on every read, with no caching.
         */
        val actionTimeMillis: Long
            get() = actionTimeIso.toEpochMillis()
    }

    /**
     * Unlike AssetAction, most fields here are nullable, and an absent activity type defaults to 2
     * rather than -1.
     */
    class UserLogItem(
        @SerializedName("UserActivityType")
        val userActivityType: Int = 2,

        @SerializedName("StatusId")
        private val statusId: Int = 0,

        @SerializedName("StatusDesc")
        val statusDesc: String? = null,

        @SerializedName("ActivityTime")
        private val activityTimeIso: String? = null,

        @SerializedName("ObjectId")
        private val objectId: String? = null,

        @SerializedName("ObjectName")
        private val objectName: String? = null,

        @SerializedName("UpdatorUserId")
        private val updatorUserId: Long = -1,

        @SerializedName("UpdatorDisplayName")
        val updatorDisplayName: String? = null,

        @SerializedName("IconCodeId")
        private val iconCodeId: String? = null,

        @SerializedName("IconUrl")
        val iconUrl: String? = null,

        @SerializedName("IsActiveStatus")
        private val isActiveStatus: Boolean? = false,
    ) : AssetActions() {
        /**
         * Null when no ActivityTime was sent, so callers must handle a missing time; otherwise it
         * is parsed again on each read.
         */
        val activityTimeMillis: Long?
            get() = activityTimeIso?.toEpochMillis()
    }
}
