/*
 * Room DAO for the userUpdate table: a suspending lookup by id, a blocking bulk insert that
 * replaces rows on key conflict, and a blocking delete of every row.
 */
package app.updates.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates.UserUpdate

@Dao
interface UserUpdateDao {

    @Query("SELECT * FROM userUpdate WHERE (userUpdate.`id` = :id)")
    suspend fun findById(id: Int): UserUpdate?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(userUpdates: List<UserUpdate>): LongArray

    @Query("DELETE FROM userUpdate")
    fun deleteAll()
}
