package com.calvelia.nfresponder.apis.features.updates.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import app.updates.db.UserUpdateDao
import app.updates.db.UserUpdateDaoImpl
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
internal class UserUpdateDatabase_Impl : UserUpdateDatabase() {
    private val userUpdateDao: Lazy<UserUpdateDao> = lazy {
        UserUpdateDaoImpl(this@UserUpdateDatabase_Impl)
    }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "99264cd71681a34731cc0c8c2f943699", "389130f9ec43ed824db7632b20cb6ea5") {
            public override fun createAllTables(connection: SQLiteConnection) {
                connection.execSQL("CREATE TABLE IF NOT EXISTS `UserUpdate` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `iconUrl` TEXT, `allowText` INTEGER NOT NULL, `sendLocation` INTEGER NOT NULL, `statusAction` INTEGER NOT NULL, `actionObjectId` TEXT, `templateId` INTEGER NOT NULL, `categoryDesc` TEXT, `userText` TEXT, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '99264cd71681a34731cc0c8c2f943699')")
            }

            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `UserUpdate`")
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsUserUpdate: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsUserUpdate.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUserUpdate.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUserUpdate.put("iconUrl", TableInfo.Column("iconUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUserUpdate.put("allowText", TableInfo.Column("allowText", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUserUpdate.put("sendLocation", TableInfo.Column("sendLocation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUserUpdate.put("statusAction", TableInfo.Column("statusAction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUserUpdate.put("actionObjectId", TableInfo.Column("actionObjectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUserUpdate.put("templateId", TableInfo.Column("templateId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUserUpdate.put("categoryDesc", TableInfo.Column("categoryDesc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUserUpdate.put("userText", TableInfo.Column("userText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysUserUpdate: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesUserUpdate: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoUserUpdate: TableInfo = TableInfo("UserUpdate", _columnsUserUpdate, _foreignKeysUserUpdate, _indicesUserUpdate)
                val _existingUserUpdate: TableInfo = TableInfo.read(connection, "UserUpdate")
                if (!_infoUserUpdate.equals(_existingUserUpdate)) {
                    return RoomOpenDelegate.ValidationResult(false,
                        "UserUpdate(com.calvelia.nfresponder.apis.features.updates.model.UserUpdates.UserUpdate).\n Expected:\n" +
                            _infoUserUpdate + "\n Found:\n" + _existingUserUpdate)
                }
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "UserUpdate")
    }

    public override fun clearAllTables() {
        super.performClear(false, "UserUpdate")
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(UserUpdateDao::class, UserUpdateDaoImpl.getRequiredConverters())
        return _typeConvertersMap
    }

    public override fun userUpdateDao(): UserUpdateDao = userUpdateDao.value
}
