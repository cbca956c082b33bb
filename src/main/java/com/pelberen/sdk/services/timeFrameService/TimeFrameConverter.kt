/*
 * Lets Room store time-frame fields in plain columns. Day lists are saved as text and read back
 * with Gson. FrameType is saved as its enum ordinal.
 */
package com.pelberen.sdk.services.timeFrameService

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelberen.sdk.models.FrameType

class TimeFrameConverter {
    @TypeConverter
    fun dayListToString(selectedDays: List<Int>?): String? {
        // List.toString gives text such as "[1, 2, 3]", which is also a valid JSON array, so
        // getDayListFromString can parse it. A null list is stored as null.
        return selectedDays?.toString()
    }

    @TypeConverter
    fun frameTypeToInt(frameType: FrameType): Int {
        // The ordinal depends on declaration order, so reordering FrameType constants changes the
        // meaning of stored rows.
        return frameType.ordinal
    }

    @TypeConverter
    fun getDayListFromString(dayListString: String?): List<Int>? {
        val gson = Gson()
        val listType = object : TypeToken<List<Int>>() {}.type
        // Gson returns null for null input.
        return gson.fromJson(dayListString, listType)
    }

    @TypeConverter
    fun frameTypeFromValue(frameTypeValue: Int): FrameType {
        return FrameType.fromValue(frameTypeValue)
    }
}
