package org.weltalin.android_sdk.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoUploadDao {
    /**
     * A video queued again for the same session replaces the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: VideoUpload)

    @Query("SELECT * FROM video_upload")
    fun getAll(): Flow<List<VideoUpload>>

    /**
     * An uploaded video is done with, so its row is deleted.
     */
    @Delete
    suspend fun markSynced(item: VideoUpload)
}
