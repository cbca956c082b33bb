/*
 * Models a Gson-parsed reply that lists assets and the logged actions for each of them. The outer
 * object holds a total count and a list of assets, and each asset holds a nullable list of
 * actions. Each action carries its type, time and street, plus optional incident, icon,
 * description and comment fields. All three classes define value equality and hashing over every
 * declared property, so whole replies can be compared or used as map keys.
 */
package app.asset.api

import com.google.gson.annotations.SerializedName

/**
 * total is private and is read only by equals, hashCode and toString, so callers reach the data
 * through assets.
 */
class AssetLogsResponse(@SerializedName("Total") private val total: Long, @SerializedName("Assets") val assets: List<AssetResponse>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetLogsResponse) return false

        if (total != other.total) return false
        if (assets != other.assets) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines field hashes with the usual multiplier 31. For total = 3 and an assets hash of
        // h, the result is 93 + h, and overflow wraps silently.
        var result = total.hashCode()
        result = 31 * result + assets.hashCode()
        return result
    }

    override fun toString(): String {
        return "AssetLogsResponse(total=$total, assets=$assets)"
    }

    /**
     * assetLogActions is nullable. An asset whose reply has no actions key compares equal to any
     * other such asset, and it hashes to 0.
     */
    class AssetResponse(
        @SerializedName("AssetActions") val assetLogActions : List<AssetActionResponse>?
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AssetResponse) return false

            if (assetLogActions != other.assetLogActions) return false

            return true
        }

        override fun hashCode(): Int {
            return assetLogActions?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "AssetResponse(assetLogActions=$assetLogActions)"
        }
    }

    /**
     * Gson fills these fields by reflection and does not enforce Kotlin nullability, so a reply
     * missing ActionTypeName, ActionTime or Street can still leave those non-null properties
     * holding null.
     */
    class AssetActionResponse(
        @SerializedName("ActionTypeId") val actionTypeId: Int,
        @SerializedName("ActionTypeName") val actionTypeName: String,
        @SerializedName("ActionTime") val actionTime: String,
        @SerializedName("IncidentId") val incidentId: Long?,
        @SerializedName("IncidentKindDesc") val incidentKindDesc: String?,
        @SerializedName("IncidentKindIconUrl") val incidentKindIconUrl: String?,
        @SerializedName("ActionDescription") val actionDescription: String?,
        @SerializedName("ActionIconUrl") val actionUrl: String?,
        @SerializedName("Street") val street: String,
        @SerializedName("Comments") val comments: String?
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AssetActionResponse) return false

            if (actionTypeId != other.actionTypeId) return false
            if (actionTypeName != other.actionTypeName) return false
            if (actionTime != other.actionTime) return false
            if (incidentId != other.incidentId) return false
            if (incidentKindDesc != other.incidentKindDesc) return false
            if (incidentKindIconUrl != other.incidentKindIconUrl) return false
            if (actionDescription != other.actionDescription) return false
            if (actionUrl != other.actionUrl) return false
            if (street != other.street) return false
            if (comments != other.comments) return false

            return true
        }

        /**
         * Nullable fields contribute 0 when null, which keeps the hash consistent with equals,
         * where two nulls count as equal.
         */
        override fun hashCode(): Int {
            var result = actionTypeId.hashCode()
            result = 31 * result + actionTypeName.hashCode()
            result = 31 * result + actionTime.hashCode()
            result = 31 * result + (incidentId?.hashCode() ?: 0)
            result = 31 * result + (incidentKindDesc?.hashCode() ?: 0)
            result = 31 * result + (incidentKindIconUrl?.hashCode() ?: 0)
            result = 31 * result + (actionDescription?.hashCode() ?: 0)
            result = 31 * result + (actionUrl?.hashCode() ?: 0)
            result = 31 * result + street.hashCode()
            result = 31 * result + (comments?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "AssetActionResponse(actionTypeId=$actionTypeId, actionTypeName=$actionTypeName, actionTime=$actionTime, incidentId=$incidentId, incidentKindDesc=$incidentKindDesc, incidentKindIconUrl=$incidentKindIconUrl, actionDescription=$actionDescription, actionUrl=$actionUrl, street=$street, comments=$comments)"
        }


    }
}
