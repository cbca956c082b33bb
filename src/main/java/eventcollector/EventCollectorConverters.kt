package eventcollector

import androidx.room.TypeConverter
import com.pelberen.sdk.models.eventCollecting.EventCollectorReason
import com.pelberen.sdk.models.eventCollecting.EventCollectorType

/**
 * Room converters for the stored events: the reason and the type are kept as their wire values.
 */
class EventCollectorConverters {
    @TypeConverter
    fun fromReason(reason: EventCollectorReason?): String? = reason?.value

    @TypeConverter
    fun toReason(value: String?): EventCollectorReason? = EventCollectorReason.fromValue(value)

    @TypeConverter
    fun fromType(type: EventCollectorType?): String? = type?.value

    @TypeConverter
    fun toType(value: String?): EventCollectorType? = EventCollectorType.fromValue(value)
}
