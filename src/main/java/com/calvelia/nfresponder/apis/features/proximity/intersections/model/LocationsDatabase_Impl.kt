/*
 * Implements the abstract database: it creates, drops and checks the SQL schema for the Locations,
 * LocationSending and Almanac tables, and it hands out one lazily built data-access object per
 * accessor. Room calls createOpenDelegate when it opens the file. The returned delegate runs
 * createAllTables for a new file and wraps any migration in onPreMigrate and onPostMigrate. It
 * then uses onValidateSchema to compare the live schema with the entity definitions, and onOpen to
 * start the invalidation tracker. The SQL, the validation, the invalidation tracker and
 * clearAllTables each list the same three tables, so adding or renaming an entity means changing
 * all of these places together.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import intersections.EncounterFinder
import intersections.LocationDao
import intersections.LocationSentStore
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class LocationsDatabase_Impl : LocationsDatabase() {
  /**
   * Each DAO is built on the first call to its accessor and then reused; the default lazy mode
   * synchronizes, so concurrent first calls still get a single instance.
   */
  private val locationDaoLazy: Lazy<LocationDao> = lazy {
    // The fully qualified name picks the class from the model package, while the declared type is
    // the imported LocationDao interface.
    com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationDao(this)
  }

  private val locationSendingDaoLazy: Lazy<LocationSentStore> = lazy {
    com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationSentDao(this)
  }

  private val almanacDaoLazy: Lazy<AlmanacDao> = lazy {
    AlmanacDao_Impl(this)
  }

  private val locationQueryDaoLazy: Lazy<EncounterFinder> = lazy {
    com.calvelia.nfresponder.apis.features.proximity.intersections.model.RoomEncounterDao(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version and must equal the @Database version; the first
    // hash string is also written into room_master_table by createAllTables, so the two strings
    // must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "5b6aa0143758c341f7c0c3e327d6fa4a", "b7f73b25693035e3062426f71551fbce") {
      // Every statement uses IF NOT EXISTS, so running this on a file that already has these
      // tables leaves them and their rows untouched.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and NOT NULL flags here must match the TableInfo built in onValidateSchema,
        // or validation fails on the next open.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Locations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ts` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `provider` TEXT NOT NULL, `accuracy` REAL NOT NULL, `outsidePerimeter` INTEGER NOT NULL, `stateColour` INTEGER NOT NULL)")
        // The index name follows the index_<table>_<columns> pattern and must equal the name
        // checked in onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Locations_ts_lat_lon` ON `Locations` (`ts`, `lat`, `lon`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `LocationSending` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ts` INTEGER NOT NULL, `firstLocationTs` INTEGER NOT NULL, `quantity` INTEGER NOT NULL, `success` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_LocationSending_ts` ON `LocationSending` (`ts`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Almanac` (`sid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `almanacId` TEXT NOT NULL, `fromTs` INTEGER NOT NULL, `toTs` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `notes` TEXT NOT NULL, `address` TEXT NOT NULL, `locationType` TEXT NOT NULL, `name` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Almanac_fromTs_toTs_lat_lon` ON `Almanac` (`fromTs`, `toTs`, `lat`, `lon`)")
        // The identity hash is kept in one fixed row, and INSERT OR REPLACE keeps that table at a
        // single row when this runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b6aa0143758c341f7c0c3e327d6fa4a')")
      }

      // Only the three entity tables are dropped; SQLite removes their indices with them, and
      // room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `Locations`")
        connection.execSQL("DROP TABLE IF EXISTS `LocationSending`")
        connection.execSQL("DROP TABLE IF EXISTS `Almanac`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on this connection, so observers of the three tables are told about
      // writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Drops Room's FTS content-sync triggers before any migration step runs; none of these three
      // tables is FTS, as the empty shadow-table map in createInvalidationTracker shows.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables one at a time, in the order Locations, LocationSending, Almanac, and
      // returns at the first mismatch, so a report names only one table even if several differ.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsLocations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary-key position and default
        // value; position 1 marks id as the only key column, and 0 means not part of the key.
        _columnsLocations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocations.put("ts", TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocations.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocations.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocations.put("provider", TableInfo.Column("provider", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocations.put("accuracy", TableInfo.Column("accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The Boolean entity field is stored as an INTEGER holding 0 or 1.
        _columnsLocations.put("outsidePerimeter", TableInfo.Column("outsidePerimeter", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocations.put("stateColour", TableInfo.Column("stateColour", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocations: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique flag is false and every column sorts ascending, matching the CREATE INDEX
        // statement in createAllTables.
        _indicesLocations.add(TableInfo.Index("index_Locations_ts_lat_lon", false,
            listOf("ts", "lat", "lon"), listOf("ASC", "ASC", "ASC")))
        val _infoLocations: TableInfo = TableInfo("Locations", _columnsLocations, _foreignKeysLocations,
            _indicesLocations)
        // read builds the same structure from the table as it actually exists in the file, so the
        // equality below compares expected against found.
        val _existingLocations: TableInfo = read(connection, "Locations")
        // Equality covers the table name, columns, foreign keys and indices, so an extra or
        // renamed index fails the check just as a column change would.
        if (!_infoLocations.equals(_existingLocations)) {
          // Room treats a false result as a failed open and reports this text, which shows the
          // expected schema followed by the found one.
          return RoomOpenDelegate.ValidationResult(false, """
              |Locations(com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationEntry).
              | Expected:
              |""".trimMargin() + _infoLocations + """
              |
              | Found:
              |""".trimMargin() + _existingLocations)
        }
        // The same check runs for LocationSending, whose only index is on ts.
        val _columnsLocationSending: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocationSending.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationSending.put("ts", TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationSending.put("firstLocationTs", TableInfo.Column("firstLocationTs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationSending.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationSending.put("success", TableInfo.Column("success", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocationSending: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocationSending: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLocationSending.add(TableInfo.Index("index_LocationSending_ts", false, listOf("ts"),
            listOf("ASC")))
        val _infoLocationSending: TableInfo = TableInfo("LocationSending", _columnsLocationSending,
            _foreignKeysLocationSending, _indicesLocationSending)
        val _existingLocationSending: TableInfo = read(connection, "LocationSending")
        if (!_infoLocationSending.equals(_existingLocationSending)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |LocationSending(com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationSentEntry).
              | Expected:
              |""".trimMargin() + _infoLocationSending + """
              |
              | Found:
              |""".trimMargin() + _existingLocationSending)
        }
        val _columnsAlmanac: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Almanac's key column is sid, not id as in the other two tables.
        _columnsAlmanac.put("sid", TableInfo.Column("sid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlmanac.put("almanacId", TableInfo.Column("almanacId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlmanac.put("fromTs", TableInfo.Column("fromTs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlmanac.put("toTs", TableInfo.Column("toTs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlmanac.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlmanac.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlmanac.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlmanac.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlmanac.put("locationType", TableInfo.Column("locationType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlmanac.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlmanac: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlmanac: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index column order is fromTs, toTs, lat, lon, and it must stay in that order to match
        // the statement in createAllTables.
        _indicesAlmanac.add(TableInfo.Index("index_Almanac_fromTs_toTs_lat_lon", false,
            listOf("fromTs", "toTs", "lat", "lon"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoAlmanac: TableInfo = TableInfo("Almanac", _columnsAlmanac, _foreignKeysAlmanac,
            _indicesAlmanac)
        val _existingAlmanac: TableInfo = read(connection, "Almanac")
        if (!_infoAlmanac.equals(_existingAlmanac)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Almanac(com.calvelia.nfresponder.apis.features.proximity.intersections.model.AlmanacEntry).
              | Expected:
              |""".trimMargin() + _infoAlmanac + """
              |
              | Found:
              |""".trimMargin() + _existingAlmanac)
        }
        // Reached only when all three tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // The empty shadow-table and view maps mean change notifications come only from direct writes
    // to the three named tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "Locations", "LocationSending", "Almanac")
  }

  public override fun clearAllTables() {
    // Passes false for the foreign-key flag, which matches the empty foreign-key sets declared for
    // every table in onValidateSchema.
    super.performClear(false, "Locations", "LocationSending", "Almanac")
  }

  /**
   * Maps each DAO interface to the type converters its implementation needs; Room matches these
   * lists against converter instances supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
      LocationDao::class to com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationDao.getRequiredTypeConverters(),
      LocationSentStore::class to com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationSentDao.getRequiredTypeConverters(),
      AlmanacDao::class to AlmanacDao_Impl.getRequiredConverters(),
      EncounterFinder::class to com.calvelia.nfresponder.apis.features.proximity.intersections.model.RoomEncounterDao.typeConverters)

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Returns an empty set, so the builder is not expected to supply any AutoMigrationSpec.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Returns an empty list, so no version step is covered by automatic migration here.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns its lazily built instance, so repeated calls share one object for the
   * life of this database.
   */
  internal override fun locationDao(): LocationDao = locationDaoLazy.value

  internal override fun locationSendingDao(): LocationSentStore = locationSendingDaoLazy.value

  public override fun almanacDao(): AlmanacDao = almanacDaoLazy.value

  internal override fun locationQueryDao(): EncounterFinder = locationQueryDaoLazy.value
}
