package org.weltalin.android_sdk.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room DAO for the video_upload table, in the form Room generates it. Writes bind a VideoUpload's
 * fields by 1-based parameter position in column order; reads map each row by column name.
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:max-line-length", "ktlint:standard:property-naming", "ktlint:standard:function-naming", "ktlint:standard:trailing-comma-on-declaration-site", "ktlint:standard:filename")
class VideoUploadDao_Impl(
    __db: RoomDatabase,
) : VideoUploadDao {
    private val db: RoomDatabase

    init {
        this.db = __db
    }

    private val insertAdapter: EntityInsertAdapter<VideoUpload> =
        object : EntityInsertAdapter<VideoUpload>() {
            override fun createQuery(): String =
                "INSERT OR REPLACE INTO `video_upload` (`uuid`,`token`,`env`,`deviceId`,`filepath`,`metapath`,`imgspath`,`uploadId`) VALUES (?,?,?,?,?,?,?,?)"

            override fun bind(
                statement: SQLiteStatement,
                entity: VideoUpload,
            ) {
                statement.bindText(1, entity.uuid)
                statement.bindText(2, entity.token)
                statement.bindText(3, entity.env)
                statement.bindText(4, entity.deviceId)
                statement.bindText(5, entity.filepath)
                statement.bindText(6, entity.metapath)
                val _tmpImgspath: String? = entity.imgspath
                if (_tmpImgspath == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpImgspath)
                }
                val _tmpUploadId: String? = entity.uploadId
                if (_tmpUploadId == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpUploadId)
                }
            }
        }

    private val deleteAdapter: EntityDeleteOrUpdateAdapter<VideoUpload> =
        object : EntityDeleteOrUpdateAdapter<VideoUpload>() {
            override fun createQuery(): String = "DELETE FROM `video_upload` WHERE `uuid` = ?"

            override fun bind(
                statement: SQLiteStatement,
                entity: VideoUpload,
            ) {
                statement.bindText(1, entity.uuid)
            }
        }

    override suspend fun insert(item: VideoUpload) {
        performSuspending(
            db,
            false,
            true,
        ) { _connection: SQLiteConnection ->
            insertAdapter.insert(_connection, item)
        }
    }

    override fun getAll(): Flow<List<VideoUpload>> =
        createFlow(
            db,
            false,
            arrayOf<String>("video_upload"),
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM video_upload")
            try {
                val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfEnv: Int = getColumnIndexOrThrow(_stmt, "env")
                val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                val _columnIndexOfFilepath: Int = getColumnIndexOrThrow(_stmt, "filepath")
                val _columnIndexOfMetapath: Int = getColumnIndexOrThrow(_stmt, "metapath")
                val _columnIndexOfImgspath: Int = getColumnIndexOrThrow(_stmt, "imgspath")
                val _columnIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "uploadId")
                val _result: MutableList<VideoUpload> = mutableListOf()
                while (_stmt.step()) {
                    val _tmpImgspath: String? =
                        if (_stmt.isNull(_columnIndexOfImgspath)) null else _stmt.getText(_columnIndexOfImgspath)
                    val _tmpUploadId: String? =
                        if (_stmt.isNull(_columnIndexOfUploadId)) null else _stmt.getText(_columnIndexOfUploadId)
                    _result.add(
                        VideoUpload(
                            uuid = _stmt.getText(_columnIndexOfUuid),
                            token = _stmt.getText(_columnIndexOfToken),
                            env = _stmt.getText(_columnIndexOfEnv),
                            deviceId = _stmt.getText(_columnIndexOfDeviceId),
                            filepath = _stmt.getText(_columnIndexOfFilepath),
                            metapath = _stmt.getText(_columnIndexOfMetapath),
                            imgspath = _tmpImgspath,
                            uploadId = _tmpUploadId,
                        )
                    )
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    override suspend fun markSynced(item: VideoUpload) {
        performSuspending(
            db,
            false,
            true,
        ) { _connection: SQLiteConnection ->
            deleteAdapter.handle(_connection, item)
        }
    }

    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
