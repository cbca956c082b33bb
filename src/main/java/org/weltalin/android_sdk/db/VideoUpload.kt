package org.weltalin.android_sdk.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A recorded session video waiting to be uploaded: the session [uuid] and [token], the [env] whose
 * storage it goes to, the device, the video file, its metadata file and the folder of its frames
 * (if any). [uploadId] names an upload already begun. A row is deleted once its upload is done.
 */
@Entity(tableName = "video_upload")
data class VideoUpload(
    @PrimaryKey val uuid: String,
    val token: String,
    val env: String,
    val deviceId: String,
    val filepath: String,
    val metapath: String,
    val imgspath: String? = null,
    val uploadId: String? = null,
)
