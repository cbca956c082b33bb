/*
 * Room type converters for chat entity columns. Sets of message bodies and marker statuses are
 * stored as Gson JSON. State types become ints, attachment types and affiliations become text, and
 * locations go through LocationUtils. Dates become text in the form yyyy-MM-dd HH:mm:ss.SSS. Room
 * calls the matching pair for each column type, so every write converter needs a read converter
 * that accepts its output. Both date formats are shared companion instances that are locked while
 * in use, because SimpleDateFormat keeps mutable parsing state.
 */
package com.pelberen.sdk.services.chatService.chatDbHelper

import android.location.Location
import androidx.room.TypeConverter
import app.helpers.LocationUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelberen.sdk.models.chat.ChatAttachmentState
import com.pelberen.sdk.models.chat.ChatAttachmentType
import com.pelberen.sdk.models.chat.ChatConversationMessageState
import com.pelberen.sdk.models.chat.ChatMarkerStatuses
import com.pelberen.sdk.models.chat.SplashMessageState
import com.pelberen.sdk.models.contacts.MucAffiliation
import org.jivesoftware.smack.packet.Message
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class ChatConverters {
    // Set<Message.Body>
    @TypeConverter
    fun bodiesToString(bodies: Set<Message.Body>?): String =
        Gson().toJson(bodies)

    @TypeConverter
    fun toBodies(bodiesString: String?): Set<Message.Body>? {
        // The TypeToken keeps the generic type, so Gson builds Message.Body elements rather than
        // plain maps. A null string yields null.
        val type = object : TypeToken<Set<Message.Body>>() {}.type
        return Gson().fromJson(bodiesString, type)
    }

    // ChatConversationMessageState
    @TypeConverter
    fun conversationStateToInt(chatConversationState: ChatConversationMessageState?): Int? =
        chatConversationState?.get()

    /**
     * A null column stays null. Mapping an unknown number is left to fromValue.
     */
    @TypeConverter
    fun intToConversationState(chatConversationStateInt: Int?): ChatConversationMessageState? =
        chatConversationStateInt?.let { ChatConversationMessageState.fromValue(it) }

    // ChatAttachmentType
    @TypeConverter
    fun attachmentTypeToString(attachmentType: ChatAttachmentType?): String =
        attachmentType.toString()

    @TypeConverter
    fun stringToAttachmentType(attachmentTypeString: String?): ChatAttachmentType? =
        ChatAttachmentType.fromString(attachmentTypeString)

    // ChatAttachmentState
    @TypeConverter
    fun attachmentStateToInt(chatAttachmentState: ChatAttachmentState?): Int? =
        chatAttachmentState?.get()

    @TypeConverter
    fun intToAttachmentState(chatAttachmentStateInt: Int?): ChatAttachmentState? =
        chatAttachmentStateInt?.let { ChatAttachmentState.fromValue(it) }

    // Location
    @TypeConverter
    fun locationToString(location: Location?): String =
        LocationUtils.formatLocation(location)

    @TypeConverter
    fun stringToLocation(locationString: String?): Location? =
        LocationUtils.parseLocation(locationString)

    /**
     * As with bodies, a null status object is stored as the JSON text null.
     */
    @TypeConverter
    fun groupChatMarkersToString(groupChatMarkerStatus: ChatMarkerStatuses?): String? =
        Gson().toJson(groupChatMarkerStatus)

    @TypeConverter
    fun toGroupChatMarkersList(groupChatMarkerString: String?): ChatMarkerStatuses? =
        Gson().fromJson(groupChatMarkerString, object : TypeToken<ChatMarkerStatuses>() {}.type)

    // Date
    @TypeConverter
    fun dateToString(date: Date?): String? {
        // The lock stops two threads from sharing the format's internal calendar at once.
        return date?.let {
            synchronized(dateTimeMillisFormat) { dateTimeMillisFormat.format(it) }
        }
    }

    /**
     * Text in the millisecond form parses in the first attempt. Text without a fractional part
     * throws ParseException there and is parsed by the seconds format. Any other failure, in
     * either attempt, returns null instead of failing the row read.
     */
    @TypeConverter
    fun stringToDate(dateString: String?): Date? {
        if (dateString != null) {
            try {
                try {
                    // First try millisecond format
                    return synchronized(dateTimeMillisFormat) { dateTimeMillisFormat.parse(dateString) }
                } catch (ex: ParseException) {
                    // Fall back to seconds format
                    return synchronized(dateTimeFormat) { dateTimeFormat.parse(dateString) }
                }
            } catch (ex: Exception) {
                // Neither format matched
                return null
            }
        }
        return null
    }

    /**
     * The enum name is stored. Reading it back depends on MucAffiliation.fromString.
     */
    @TypeConverter
    fun mucAffiliationToString(mucAffiliation: MucAffiliation?): String? =
        mucAffiliation?.name

    @TypeConverter
    fun stringToMucAffiliation(mucAffiliationString: String?): MucAffiliation? =
        MucAffiliation.fromString(mucAffiliationString)

    @TypeConverter
    fun splashStateToInt(splashMessageState: SplashMessageState?): Int? =
        splashMessageState?.get()

    @TypeConverter
    fun intToSplashState(splashMessageStateInt: Int?): SplashMessageState? =
        splashMessageStateInt?.let { SplashMessageState.fromValue(it) }

    companion object {
        /**
         * Both formats use the default locale and time zone. The stored text carries no zone, so
         * it is read back in the device's zone at the time of reading.
         */
        private val dateTimeMillisFormat: DateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        private val dateTimeFormat: DateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }
}
