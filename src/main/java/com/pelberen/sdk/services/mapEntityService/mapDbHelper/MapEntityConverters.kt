/*
 * Converts the map entities' nested fields to and from text columns for Room, which picks each
 * function by its parameter and return types. Most pairs use Gson JSON in both directions. The
 * area and coordinate lists are instead written with Kotlin's list toString, whose bracketed,
 * comma-separated output Gson can read back as JSON arrays. Each call builds a fresh Gson, so the
 * functions share no state.
 */
package com.pelberen.sdk.services.mapEntityService.mapDbHelper

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelberen.sdk.models.entities.AlertStyle
import com.pelberen.sdk.models.entities.AssigneeItem
import com.pelberen.sdk.models.entities.TaskLocation
import com.pelberen.sdk.models.entities.TaskLogEntry
import com.pelberen.sdk.models.entities.User
import com.pelberen.sdk.models.entities.poi.Exposure
import com.pelberen.sdk.models.interactionData.Location
import com.pelberen.sdk.models.interactionData.MediaItem
import java.lang.reflect.Type

/**
 * A set of type converters used by the Room database for various data types.
 *
 * The Room database uses these converters to serialize and deserialize complex data types to and from strings.
 */
class MapEntityConverters {
    /**
     * Gson returns null for a null string, so a null column reads back as a null style.
     */
    @TypeConverter fun parseAlertStyle(alertStyleString: String?): AlertStyle?
    {
        return Gson().fromJson(alertStyleString, AlertStyle::class.java);
    }
    /**
     * Gson writes a null style as the JSON text null, which parseAlertStyle turns back into null.
     */
    @TypeConverter fun alertStyleToString(alertStyle: AlertStyle?): String?
    {
        return Gson().toJson(alertStyle)
    }
    /**
     * Kotlin list formatting gives JSON-compatible text, e.g. [[[1.0, 2.0], [3.0, 4.0]]], which
     * getAreaFromString parses back into the same nesting.
     */
    @TypeConverter fun areaToString(area: List<List<List<Double>>>): String
    {
        return area.toString();
    }
    @TypeConverter fun assigneesFromString(assigneesString: String?): List<AssigneeItem>?
    {
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic element type that erasure would
        // otherwise drop, so Gson builds AssigneeItem objects rather than untyped maps.
        val assigneeListType: Type = object : TypeToken<List<AssigneeItem>>(){}.type
        return gson.fromJson(assigneesString, assigneeListType) as List<AssigneeItem>?;
    }
    @TypeConverter fun assigneesToString(assignees: List<AssigneeItem>?): String?
    {
        return Gson().toJson(assignees)
    }
    /**
     * Unlike the other writers, this one declares a non-null String, and a null list still comes
     * back from Gson as the text null.
     */
    @TypeConverter fun contactsToString(contacts: List<String>?): String
    {
        return Gson().toJson(contacts)
    }
    @TypeConverter fun contactsStringToList(contactsString: String?): List<String>?
    {
        val gson = Gson()
        val assigneeListType: Type = object : TypeToken<List<String>>(){}.type
        return gson.fromJson(contactsString, assigneeListType) as List<String>?;
    }
    @TypeConverter fun exposureFromString(exposureString: String): Exposure
    {
        return Gson().fromJson(exposureString, Exposure::class.java);
    }
    @TypeConverter fun exposureToString(exposure: Exposure): String
    {
        return Gson().toJson(exposure)
    }
    /**
     * Reads both Gson JSON and the toString output of areaToString; e.g. "[[[1.0, 2.0]]]" yields a
     * three-level list holding a single pair.
     */
    @TypeConverter fun getAreaFromString(areaString: String): List<List<List<Double>>>
    {
        val gson = Gson()
        val assigneeListType : Type = object : TypeToken<List<List<List<Double>>>> () {}.type
        return gson.fromJson(areaString, assigneeListType);
    }
    /**
     * Counterpart of coordinatesToString; e.g. "[12.5, 41.9]" parses to a two-element list of
     * doubles.
     */
    @TypeConverter fun getLocationFromString(locationString: String): List<Double>
    {
        val gson = Gson()
        val locationListType : Type = object : TypeToken<List<Double>> () {}.type
        return gson.fromJson(locationString, locationListType);
    }
    /**
     * Location and TaskLocation are stored as single JSON objects, and null on either side maps to
     * null on the other.
     */
    @TypeConverter fun locationFromString(locationString: String?): Location?
    {
        return Gson().fromJson(locationString, Location::class.java);
    }
    @TypeConverter fun locationToString(location: Location?): String?
    {
        return Gson().toJson(location)
    }
    @TypeConverter fun coordinatesToString(location: List<Double>): String
    {
        return location.toString();
    }
    @TypeConverter fun logListFromString(historyString: String?): List<TaskLogEntry>?
    {
        val gson = Gson()
        val historyListType : Type = object : TypeToken<List<TaskLogEntry>> () {}.type
        return gson.fromJson(historyString, historyListType) as List<TaskLogEntry>?;
    }
    @TypeConverter fun historyToString(history: List<TaskLogEntry>?): String?
    {
        return Gson().toJson(history)
    }
    @TypeConverter fun mediaFromString(mediaString: String?): List<MediaItem>?
    {
        val gson = Gson()
        val mediaListType : Type = object : TypeToken<List<MediaItem>>(){}.type
        return gson.fromJson(mediaString, mediaListType) as List<MediaItem>?;
    }
    @TypeConverter fun mediaToString(media: List<MediaItem>?): String?
    {
        return Gson().toJson(media)
    }
    @TypeConverter fun taskLocationFromString(taskLocationString: String?): TaskLocation?
    {
        return Gson().fromJson(taskLocationString, TaskLocation::class.java);
    }
    @TypeConverter fun taskLocationToString(taskLocation: TaskLocation?): String?
    {
        return Gson().toJson(taskLocation)
    }
    /**
     * A single user and a list of users are separate converter pairs, and Room chooses between
     * them from the field's declared type.
     */
    @TypeConverter fun userFromString(userString: String?): User?
    {
        return Gson().fromJson(userString, User::class.java);
    }
    @TypeConverter fun userListFromString(userString: String?): List<User>?
    {
        val gson = Gson()
        val userListType : Type = object : TypeToken<List<User>>(){}.type
        return gson.fromJson(userString, userListType) as List<User>?;
    }
    @TypeConverter fun usersToString(users: List<User>?): String?
    {
        return Gson().toJson(users)
    }
    @TypeConverter fun userToString(user: User?): String?
    {
        return Gson().toJson(user)
    }
}
