/*
 * Room type converters that store contact lists and string lists as Gson JSON text in one column
 * and parse that text back into lists.
 */
package com.pelberen.sdk.services.teamService

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelberen.sdk.models.contacts.Contact

class TeamConverter {
    @TypeConverter
    fun contactsToJson(contacts: List<Contact>?): String? {
        // A null list is written as the JSON text null.
        return Gson().toJson(contacts)
    }

    @TypeConverter
    fun listToString(list: List<String>?): String {
        // Written as Gson output, for example ["a","b"], and read back
        // by stringToList.
        return Gson().toJson(list)
    }

    @TypeConverter
    fun stringToList(string: String?): List<String> {
        return Gson().fromJson<List<String>>(
            string,
            object : TypeToken<List<String>?>() {
            }.type
        )
    }

    @TypeConverter
    fun stringToListContact(string: String?): List<Contact> {
        // Contact fields are filled by Gson from JSON keys that match their names.
        return Gson().fromJson<List<Contact>>(
            string,
            object : TypeToken<List<Contact>?>() {
            }.type
        )
    }
}
