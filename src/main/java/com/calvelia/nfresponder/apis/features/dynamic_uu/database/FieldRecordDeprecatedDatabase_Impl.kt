/*
 * Provides the Room database behind FieldRecordDeprecatedDatabase, which has a single table,
 * FieldRecordDeprecated. On open, Room uses the delegate from createOpenDelegate. createAllTables
 * builds the table and stores the schema identity hash in room_master_table, onValidateSchema
 * compares the expected column layout with the one on disk, and onOpen starts the invalidation
 * tracker from createInvalidationTracker. The DAO is created once, on first access, and every
 * later call to fieldRecordDao returns that same instance. The type converters come from the DAO,
 * and no auto-migrations are declared.
 */
package com.calvelia.nfresponder.apis.features.dynamic_uu.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.ForeignKey
import androidx.room.util.TableInfo.Index
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import app.lansavex.FieldRecordRepository
import app.lansavex.FieldRecordDaoImpl
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
class FieldRecordDeprecatedDatabase_Impl : FieldRecordDeprecatedDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so even when several threads read fieldRecordDao first
   * at the same moment, only one FieldRecordDaoImpl is built and shared.
   */
  private val daoLazy: Lazy<FieldRecordRepository> = lazy {
    FieldRecordDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 3 is the schema version. The first hash is the identity hash that createAllTables writes
    // into room_master_table, and Room compares the stored value with it when opening an existing
    // file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "1d67caead0cd226c058259c0c0ae68eb", "d63ed684518c92d60cc362a554f7276b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // id is the only primary key column. templateId, id, type, cols, rows, order,
        // selectedValues, historyItemsCount and fieldValue are NOT NULL, so inserts must supply
        // them. Names such as order and values are backtick-quoted because they are SQL keywords.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `FieldRecordDeprecated` (`templateId` INTEGER NOT NULL, `title` TEXT, `id` INTEGER NOT NULL, `type` TEXT NOT NULL, `value` TEXT, `cols` INTEGER NOT NULL, `rows` INTEGER NOT NULL, `order` INTEGER NOT NULL, `selectedValues` INTEGER NOT NULL, `values` TEXT, `maxlength` TEXT, `repeatdirection` TEXT, `showinopenmissionclient` INTEGER, `mandatory` INTEGER, `readonly` INTEGER, `pdfFieldName` TEXT, `historyItemsCount` INTEGER NOT NULL, `wspath` TEXT, `wsurl` TEXT, `ismulti` INTEGER, `isautocomplete` INTEGER, `targetControlID` TEXT, `filterType` TEXT, `wSvalue` TEXT, `colspan` TEXT, `conditions` TEXT, `showinopenmission` TEXT, `maxTextLength` TEXT, `disable` TEXT, `selecte` TEXT, `autocompletedatasource` TEXT, `searchable` TEXT, `wStext` TEXT, `showInClient` INTEGER, `showInReport` INTEGER, `showInServer` INTEGER, `xmlNodeName` TEXT, `parsedValue` TEXT, `sectionHeader` TEXT, `isRequired` INTEGER, `isMobileRequired` INTEGER, `dataItem` TEXT, `extenders` TEXT, `assetTypeId` TEXT, `updateTime` TEXT, `setAsTitlename` TEXT, `searchableField` TEXT, `previewImageURL` TEXT, `controlToCompareTo` TEXT, `preventUserReportStatus` INTEGER, `fieldValue` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed row id 42 means rerunning this overwrites the stored hash
        // instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1d67caead0cd226c058259c0c0ae68eb')")
      }

      // Only the data table is dropped and room_master_table is kept. Room calls this when it
      // recreates the schema destructively, and every stored record is lost.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `FieldRecordDeprecated`")
      }

      // Nothing extra needs to happen after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this step, the invalidation tracker would not watch this connection, and
        // observers of FieldRecordDeprecated would not be told about writes.
        this@FieldRecordDeprecatedDatabase_Impl.internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's FTS sync triggers before a migration runs. The empty shadow-table map
        // below shows this database has no FTS tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo from the column list below and compares it with
      // TableInfo.read of the live table. Any difference in column names, types, nullability or
      // primary-key position fails validation.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsFieldRecordDeprecated: MutableMap<String, Column> = LinkedHashMap()
        // Column arguments are name, type affinity, notNull, primary-key position (0 means not
        // part of the key), default value, and origin. Here templateId is NOT NULL and not in the
        // key.
        _columnsFieldRecordDeprecated.put("templateId", Column("templateId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("title", Column("title", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is true and the position is 1, so id is the first and only primary key column,
        // which matches PRIMARY KEY(`id`) in createAllTables.
        _columnsFieldRecordDeprecated.put("id", Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("type", Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("value", Column("value", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("cols", Column("cols", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("rows", Column("rows", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("order", Column("order", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // selectedValues is expected as INTEGER NOT NULL, so changing its type here without
        // changing createAllTables makes validation fail.
        _columnsFieldRecordDeprecated.put("selectedValues", Column("selectedValues", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("values", Column("values", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("maxlength", Column("maxlength", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("repeatdirection", Column("repeatdirection", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("showinopenmissionclient", Column("showinopenmissionclient",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("mandatory", Column("mandatory", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("readonly", Column("readonly", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("pdfFieldName", Column("pdfFieldName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("historyItemsCount", Column("historyItemsCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("wspath", Column("wspath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("wsurl", Column("wsurl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("ismulti", Column("ismulti", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("isautocomplete", Column("isautocomplete", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("targetControlID", Column("targetControlID", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("filterType", Column("filterType", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("wSvalue", Column("wSvalue", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("colspan", Column("colspan", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("conditions", Column("conditions", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("showinopenmission", Column("showinopenmission", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("maxTextLength", Column("maxTextLength", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("disable", Column("disable", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("selecte", Column("selecte", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("autocompletedatasource", Column("autocompletedatasource",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("searchable", Column("searchable", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("wStext", Column("wStext", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("showInClient", Column("showInClient", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("showInReport", Column("showInReport", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("showInServer", Column("showInServer", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("xmlNodeName", Column("xmlNodeName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("parsedValue", Column("parsedValue", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("sectionHeader", Column("sectionHeader", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("isRequired", Column("isRequired", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("isMobileRequired", Column("isMobileRequired",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("dataItem", Column("dataItem", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("extenders", Column("extenders", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("assetTypeId", Column("assetTypeId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("updateTime", Column("updateTime", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("setAsTitlename", Column("setAsTitlename", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("searchableField", Column("searchableField", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("previewImageURL", Column("previewImageURL", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("controlToCompareTo", Column("controlToCompareTo", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldRecordDeprecated.put("preventUserReportStatus",
            Column("preventUserReportStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // fieldValue is the last column and is NOT NULL TEXT, the same as in the CREATE statement.
        // Both places must change together.
        _columnsFieldRecordDeprecated.put("fieldValue", Column("fieldValue", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty foreign-key and index sets mean the table is expected to have neither.
        val _foreignKeysFieldRecordDeprecated: MutableSet<ForeignKey> = LinkedHashSet()
        val _indicesFieldRecordDeprecated: MutableSet<Index> = LinkedHashSet()
        val _infoFieldRecordDeprecated: TableInfo = TableInfo("FieldRecordDeprecated",
            _columnsFieldRecordDeprecated, _foreignKeysFieldRecordDeprecated,
            _indicesFieldRecordDeprecated)
        val _existingFieldRecordDeprecated: TableInfo = TableInfo.read(connection,
            "FieldRecordDeprecated")
        // On a mismatch, the result is false and the message prints both layouts, so a developer
        // can see which column differs. Room then refuses to open the database.
        if (!_infoFieldRecordDeprecated.equals(_existingFieldRecordDeprecated)) {
          return RoomOpenDelegate.ValidationResult(false, ("FieldRecordDeprecated(com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated).\n"
              + " Expected:\n" + _infoFieldRecordDeprecated + "\n" + " Found:\n" +
              _existingFieldRecordDeprecated))
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Empty shadow-table and view maps leave the tracker watching only the FieldRecordDeprecated
   * table.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap()
    val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "FieldRecordDeprecated")
  }

  public override fun clearAllTables() {
    // The false tells performClear that no foreign keys need handling while it deletes every row
    // from the listed table.
    super.performClear(false, "FieldRecordDeprecated")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    // Room uses this map to check that each converter class the DAO needs has been supplied to the
    // database before it hands out the DAO.
    _typeConvertersMap.put(FieldRecordRepository::class, FieldRecordDaoImpl.getRequiredTypeConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, so the set is empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // The list is empty, so moving away from version 3 depends on migrations supplied to the
    // builder instead.
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  /**
   * FieldRecordDeprecatedDatabase.getInstance calls clear on this DAO right after building the
   * database, so the lazy DAO is created at that point.
   */
  public override val fieldRecordDao: FieldRecordRepository
    get() = daoLazy.value
}
