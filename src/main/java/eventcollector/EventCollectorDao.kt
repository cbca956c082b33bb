package eventcollector

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.pelberen.sdk.models.eventCollecting.EventCollectorData

/**
 * Room access to the stored events that wait to be uploaded.
 */
@Dao
interface EventCollectorDao {
    @Insert
    fun insert(eventCollectorData: EventCollectorData)

    @Query("DELETE FROM EventCollectorData")
    fun deleteAll()

    @Query("SELECT * FROM EventCollectorData")
    fun getAll(): List<EventCollectorData>
}
