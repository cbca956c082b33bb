package sensor;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.pelberen.sdk.models.Sensor;

import java.util.List;

/**
 * Room access to the Sensor table.
 */
@Dao
public interface SensorStore {
    @Query("DELETE FROM Sensor WHERE id IN (:ids)")
    void deleteByIds(List<String> ids);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Sensor sensor);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<? extends Sensor> sensors);

    @Delete
    int delete(Sensor sensor);

    @Update
    int update(Sensor sensor);

    @Update
    void updateAll(List<? extends Sensor> sensors);

    @Query("DELETE FROM Sensor")
    void clear();

    @Query("SELECT * FROM Sensor")
    List<Sensor> getSensors();
}
