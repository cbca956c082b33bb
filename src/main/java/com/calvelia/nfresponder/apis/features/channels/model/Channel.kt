/*
 * Holds one channel as mapped from JSON by Gson through the serialized names, and carries it
 * between Android components through a hand-written Parcelable implementation. The write order in
 * writeToParcel must match the read order in CREATOR field for field. Nullable numbers and the
 * nested LastMessage are each written after an int presence marker. The typed view of channelType
 * is derived on each read of type through Type.fromValue.
 */
package com.calvelia.nfresponder.apis.features.channels.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.R
import kotlinx.parcelize.parcelableCreator

/**
 * The constructor parameter order matters because createFromParcel passes its values by position.
 * externalId, lastMessageType and lastMessageSender have no defaults, so Kotlin callers must
 * always pass them.
 */
data class Channel(
    @SerializedName(value = "id")
    val calveliaId: String? = null,
    @SerializedName(value = "entityId")
    val entityId: Long = -1L,
    @SerializedName(value = "externalId")
    val externalId: String?,
    @SerializedName(value = "name")
    val channelName: String = "",
    @SerializedName(value = "type")
    val channelType: String = Type.Group.name,
    @SerializedName(value = "icon")
    val channelIcon: String? = null,
    @SerializedName(value = "membersCount")
    val membersCount: Int = 0,
    @SerializedName(value = "lastConversionTime")
    val lastConversionTime: Long? = -1L,
    @SerializedName(value = "location")
    val location: String? = null,
    @SerializedName(value = "status")
    val status: Int? = null,
    @SerializedName(value = "isSelected")
    var isSelected: Boolean = false,
    @SerializedName(value = "lastMessageType")
    var lastMessageType: Int,
    @SerializedName(value = "lastMessageSender")
    var lastMessageSender: String?,
    @SerializedName(value = "lastMessageValue")
    var lastMessageValue: String? = null,
    @SerializedName(value = "lastMessageDate")
    var lastMessageDate: Long? = -1L,
    @SerializedName(value = "unreadMessagesCount")
    var unreadMessagesCount: Long = 0L,
    @SerializedName(value = "isPinned")
    var isPinned: Boolean = false,
    @SerializedName(value = "isMuteNotifications")
    var isMuteNotifications: Boolean = false,
    @SerializedName(value = "isMuteSpeaker")
    var isMuteSpeaker: Boolean = false,
    @SerializedName(value = "canEdit")
    val canEdit: Boolean = false,
    @SerializedName(value = "canRemove")
    val canRemove: Boolean = false,
    @SerializedName(value = "latestMessage")
    var latestMessage: LastMessage? = null,
) : Parcelable {
    // The value is computed again on every access, so a later change to channelType cannot leave
    // it stale. The default channelType is the enum name "Group", not its value "department", so
    // it resolves only through the fallback in fromValue.
    val type: Type
        get() = Type.fromValue(channelType)

    //  not a constructor property, so it is left out of equals, hashCode, toString and the parcel
    var localFlag: Boolean = false

    // value is the wire string that channelType is compared against, and labelRes is a string
    // resource for display.
    enum class Type(
        val value: String,
        val labelRes: Int
    ) {
        Group(value = "department", labelRes = R.string.channelTypeGroup),
        Incident(value = "incident", labelRes = R.string.channelTypeIncident),
        Chat(value = "chat", labelRes = R.string.channelTypeChat),
        AdHoc(value = "adHoc", labelRes = R.string.channelTypeAdHoc),
        AdHocOneOnOne(value = "adHocOneOnOne", labelRes = R.string.channelTypeAdHocOneOnOne)
        ;

        companion object {
            fun fromValue(value: String): Type {
                // The match is exact and case-sensitive. "incident" gives Incident, while
                // "Incident", "Group" or any unknown string falls back to entries[0], which is
                // Group, so this never returns null or throws.
                return entries.firstOrNull { it.value == value } ?: entries[0]
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<Channel> {
        override fun createFromParcel(parcel: Parcel): Channel {
            // Arguments are positional and must follow the constructor order exactly. Each readX
            // call consumes the next value written by writeToParcel, so adding, removing or
            // reordering a field means changing both sides the same way. The !! on name and type
            // relies on those two fields being non-null Strings when written.
            return Channel(
                parcel.readString(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcelableCreator<LastMessage>().createFromParcel(parcel)
            )
        }

        /**
         * The platform uses this to allocate typed arrays when unparcelling lists of channels.
         */
        override fun newArray(size: Int): Array<Channel?> {
            return arrayOfNulls(size)
        }
    }

    // Zero means the parcel carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(calveliaId)
        dest.writeLong(entityId)
        dest.writeString(externalId)
        dest.writeString(channelName)
        dest.writeString(channelType)
        dest.writeString(channelIcon)
        dest.writeInt(membersCount)
        // A null value is written as a single 0. A present value, such as 5000, is written as 1
        // then 5000, and the reader pulls the long only after it sees 1. The same marker scheme is
        // used for status and lastMessageDate.
        lastConversionTime?.let {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: run {
            dest.writeInt(0)
        }
        dest.writeString(location)
        status?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: run {
            dest.writeInt(0)
        }
        // Booleans travel as ints, 1 for true and 0 for false, and are read back with a != 0 test.
        dest.writeInt(if (isSelected) 1 else 0)
        dest.writeInt(lastMessageType)
        dest.writeString(lastMessageSender)
        dest.writeString(lastMessageValue)
        lastMessageDate?.let {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: run {
            dest.writeInt(0)
        }
        dest.writeLong(unreadMessagesCount)
        dest.writeInt(if (isPinned) 1 else 0)
        dest.writeInt(if (isMuteNotifications) 1 else 0)
        dest.writeInt(if (isMuteSpeaker) 1 else 0)
        dest.writeInt(if (canEdit) 1 else 0)
        dest.writeInt(if (canRemove) 1 else 0)
        // The nested message is written through its own Parcelize-generated writer, right after
        // its marker. This must stay the last write, because the reader hands the rest of the
        // parcel to the LastMessage creator at this point.
        latestMessage?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: run {
            dest.writeInt(0)
        }
    }
}
