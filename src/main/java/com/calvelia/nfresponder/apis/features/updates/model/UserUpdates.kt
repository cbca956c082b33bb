/*
 * Models a titled list of user updates read from JSON by Gson, where each item is also a Room row
 * in the UserUpdate table. UserUpdates wraps a title and a nullable item list. UserUpdate holds
 * one item's settings and stores its status as an integer, and the StatusAction enum is derived
 * from that integer each time it is read. Both classes define value equality by hand, and each
 * offers a shared empty instance as a placeholder.
 */
package com.calvelia.nfresponder.apis.features.updates.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * Title and list of user updates, as read by Gson.
 */
public class UserUpdates @JvmOverloads constructor(
    @SerializedName("Title") private val title: String = "Updates",
    @SerializedName("Items") val items: List<UserUpdate>? = null
) {
    public companion object {
        /**
         * The title here is the empty string, not the constructor default "Updates", so this
         * instance is not equal to UserUpdates().
         */
        private val EMPTY = UserUpdates("", null)

        /**
         * Returns the same object on every call.
         */
        public fun getEmpty(): UserUpdates = EMPTY
    }

    //Member Functions
    public val isValid: Boolean
        get() = true

    /**
     * Equal when both title and items match; items compares element by element with
     * UserUpdate.equals, and two null lists count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserUpdates) return false

        if (title != other.title) return false
        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        // A null list adds 0, which keeps this consistent with equals when both lists are null.
        result = 31 * result + (items?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "UserUpdates(title=$title, items=$items)"

    //Model
    @Entity(tableName = "UserUpdate")
    public class UserUpdate(
        @PrimaryKey @SerializedName("ID") public val id: Int, //Unique ID for the user's update
        @SerializedName("Name") public val name: String, //Name of the item
        @SerializedName("IconUrl") public val iconUrl : String? = null, //Icon for the item
        @SerializedName("AllowText") public var allowText: Boolean = false, //Allow the user to type a custom message
        @SerializedName("SendLocation") public val sendLocation: Boolean = false, //Request location from the user, and send it
        @ColumnInfo(name = "statusAction") @SerializedName("StatusAction") public val statusActionAsInt: Int = 0, //Id of the StatusAction, see statusAction
        @SerializedName("ActionObjectId") public val actionObjectId: String? = null,
        @SerializedName("TemplateId") public val templateId: Int = -1,
        @SerializedName("CategoryDesc") public var categoryDesc: String?
    ) {
        public companion object {
            /**
             * The -1 id and templateId mark this placeholder, and iconUrl is "" rather than null.
             */
            private val EMPTY = UserUpdate(-1, "", "", false, false, 0, null, -1, null)

            public fun getEmpty(): UserUpdate = EMPTY
        }

        /**
         * Kept out of the constructor, so equals, hashCode and toString all ignore it; two items
         * that differ only in userText compare equal.
         */
        @SerializedName("UserText") public var userText: String? = null

        //Equality Overrides
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UserUpdate) return false

            // Compares all nine constructor fields in declaration order.
            if (id != other.id) return false
            if (name != other.name) return false
            if (iconUrl != other.iconUrl) return false
            if (allowText != other.allowText) return false
            if (sendLocation != other.sendLocation) return false
            if (statusActionAsInt != other.statusActionAsInt) return false
            if (actionObjectId != other.actionObjectId) return false
            if (templateId != other.templateId) return false
            if (categoryDesc != other.categoryDesc) return false

            return true
        }

        override fun hashCode(): Int {
            // Folds the same nine fields as equals, multiplying by 31 at each step; a null field
            // adds 0.
            var result = id.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + (iconUrl?.hashCode() ?: 0)
            result = 31 * result + allowText.hashCode()
            result = 31 * result + sendLocation.hashCode()
            result = 31 * result + statusActionAsInt.hashCode()
            result = 31 * result + (actionObjectId?.hashCode() ?: 0)
            result = 31 * result + templateId.hashCode()
            result = 31 * result + (categoryDesc?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String = "UserUpdate(id=$id, name=$name, iconUrl=$iconUrl, " +
            "allowText=$allowText, sendLocation=$sendLocation, statusActionAsInt=$statusActionAsInt, " +
            "actionObjectId=$actionObjectId, templateId=$templateId, categoryDesc=$categoryDesc)"

        //Member Functions
        public val statusAction: StatusAction
            get() = StatusAction.values().firstOrNull { it.statusId == statusActionAsInt }
                ?: StatusAction.None

        /**
         * The statusAction getter maps an id with no match, such as the default 0, to None, while
         * fromId returns null for that id; an id of 2 gives Exposed either way.
         */
        public enum class StatusAction(public val statusId: Int) {
            None(-3),
            Quarantined(1),
            Exposed(2),
            Infected(3);

            public companion object {
                /**
                 * Scans the four constants in order and returns the first one whose statusId
                 * equals id.
                 */
                public fun fromId(id: Int): StatusAction? = values().firstOrNull { id == it.statusId }
            }
        }
    }//UserUpdate
}//UserUpdates
