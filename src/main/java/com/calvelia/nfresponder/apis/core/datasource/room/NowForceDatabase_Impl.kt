/*
 * Implements the Room database for two tables, user_details and app_state_policy, at schema
 * version 3. Room works through the open delegate. For a new database, createAllTables builds both
 * tables and records the identity hash. When an existing schema must be verified, onValidateSchema
 * compares each live table with its expected column set and reports the first mismatch. onOpen
 * starts change tracking. The invalidation tracker and clearAllTables name the same two tables,
 * and the policy DAO is built on first request and then shared.
 */
package com.calvelia.nfresponder.apis.core.datasource.room

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.calvelia.nfresponder.apis.features.policies.database.dao.AppStatePolicyDao
import com.calvelia.nfresponder.apis.features.policies.database.dao.AppStatePolicyDao_Impl
import kotlin.reflect.KClass

@Suppress("CanBeParameter", "KotlinRedundantDiagnosticSuppress", "RemoveRedundantBackticks",
    "LocalVariableName", "DEPRECATION")
/**
 * The table names user_details and app_state_policy recur in createAllTables, dropAllTables,
 * onValidateSchema, the invalidation tracker and clearAllTables, so adding or renaming a table
 * means updating all of them together.
 */
class NowForceDatabase_Impl : NowForceDatabase() {
  /**
   * Built on the first call to appStatePolicyDao() and reused afterwards, so every caller shares
   * one DAO bound to this database; Kotlin's default lazy mode is synchronized, so concurrent
   * first calls still create a single instance.
   */
  private val _appStatePolicyDao: Lazy<AppStatePolicyDao> = lazy {
    AppStatePolicyDao_Impl(this)
  }

  @Suppress("UNCHECKED_CAST")
  override fun createOpenDelegate(): RoomOpenDelegate {
    // Room checks the on-disk database against version 3 and the two hash strings; the first
    // string is the same value createAllTables writes into room_master_table, so the two must stay
    // identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "58b263f00edd1204e51c68c86fceeef8", "f38e412ccb07ae921f451861ef465475") {
      // Room calls this to build a new database; IF NOT EXISTS leaves a table alone if it is
      // already present.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Nullability here must match onValidateSchema: pttPassword, pttUserId, pttUserEmail,
        // userPolicyId, email and primaryAddress are the only columns without NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_details` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isPttActiveUser` INTEGER NOT NULL, `mobilityId` INTEGER NOT NULL, `mobility` INTEGER NOT NULL, `availabilityId` INTEGER NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `userName` TEXT NOT NULL, `pictureUrl` TEXT NOT NULL, `userId` INTEGER NOT NULL, `orgId` INTEGER NOT NULL, `organizationName` TEXT NOT NULL, `isUserInSos` INTEGER NOT NULL, `token` TEXT NOT NULL, `shift` TEXT NOT NULL, `unitId` INTEGER NOT NULL, `unitName` TEXT NOT NULL, `unitTypeIconCodeId` INTEGER NOT NULL, `unitTypeIconUrl` TEXT NOT NULL, `unitUserId` INTEGER NOT NULL, `locationLongitude` REAL NOT NULL, `locationLatitude` REAL NOT NULL, `lastLocationDateTime` TEXT NOT NULL, `profileName` TEXT NOT NULL, `pttPassword` TEXT, `pttUserId` TEXT, `pttUserEmail` TEXT, `userPolicyId` TEXT, `email` TEXT, `profileId` INTEGER NOT NULL, `primaryAddress` TEXT, `primaryLatitude` REAL NOT NULL, `primaryLongitude` REAL NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_state_policy` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `identifier` TEXT NOT NULL, `rate` INTEGER NOT NULL, `accuracy` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row, so running this again overwrites
        // the stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '58b263f00edd1204e51c68c86fceeef8')")
      }

      // Drops only the two entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `user_details`")
        connection.execSQL("DROP TABLE IF EXISTS `app_state_policy`")
      }

      // Left empty: no seed rows or extra setup follow table creation.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on this connection so that writes to the two tables
        // reach observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears any full-text-search sync triggers before migrations run; neither table declared
        // here is a full-text table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected shape of each table, reads the live shape with read(), and returns a
      // failure naming the entity class at the first table that differs, so app_state_policy is
      // not examined when user_details already fails.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUserDetails: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary-key position and default
        // value; id has position 1 and every other column has 0, so id is the only primary-key
        // column.
        _columnsUserDetails.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("isPttActiveUser", TableInfo.Column("isPttActiveUser", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("mobilityId", TableInfo.Column("mobilityId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("mobility", TableInfo.Column("mobility", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("availabilityId", TableInfo.Column("availabilityId", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("firstName", TableInfo.Column("firstName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("lastName", TableInfo.Column("lastName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("userName", TableInfo.Column("userName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("pictureUrl", TableInfo.Column("pictureUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("userId", TableInfo.Column("userId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("orgId", TableInfo.Column("orgId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("organizationName", TableInfo.Column("organizationName", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("isUserInSos", TableInfo.Column("isUserInSos", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("token", TableInfo.Column("token", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("shift", TableInfo.Column("shift", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("unitId", TableInfo.Column("unitId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("unitName", TableInfo.Column("unitName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("unitTypeIconCodeId", TableInfo.Column("unitTypeIconCodeId",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("unitTypeIconUrl", TableInfo.Column("unitTypeIconUrl", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("unitUserId", TableInfo.Column("unitUserId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("locationLongitude", TableInfo.Column("locationLongitude", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("locationLatitude", TableInfo.Column("locationLatitude", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("lastLocationDateTime", TableInfo.Column("lastLocationDateTime",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("profileName", TableInfo.Column("profileName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The not-null flag is false for pttPassword, pttUserId, pttUserEmail, userPolicyId, email
        // and primaryAddress; profileId and the two primary coordinates keep true, matching the
        // CREATE TABLE statement.
        _columnsUserDetails.put("pttPassword", TableInfo.Column("pttPassword", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("pttUserId", TableInfo.Column("pttUserId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("pttUserEmail", TableInfo.Column("pttUserEmail", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("userPolicyId", TableInfo.Column("userPolicyId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("email", TableInfo.Column("email", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("profileId", TableInfo.Column("profileId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("primaryAddress", TableInfo.Column("primaryAddress", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("primaryLatitude", TableInfo.Column("primaryLatitude", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserDetails.put("primaryLongitude", TableInfo.Column("primaryLongitude", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys or indices are expected, so any index or key found on the live table
        // makes the comparison below fail.
        val _foreignKeysUserDetails: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserDetails: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserDetails: TableInfo = TableInfo("user_details", _columnsUserDetails,
            _foreignKeysUserDetails, _indicesUserDetails)
        val _existingUserDetails: TableInfo = read(connection, "user_details")
        // TableInfo equality covers name, columns, foreign keys and indices, so one difference in
        // any of them, such as email stored as NOT NULL, rejects the schema.
        if (!_infoUserDetails.equals(_existingUserDetails)) {
          // The message gives the entity class name and both shapes, expected and then found, so a
          // failed open shows which columns differ.
          return RoomOpenDelegate.ValidationResult(false, """
              |user_details(com.calvelia.nfresponder.apis.core.datasource.room.user.model.UserDetailEntity).
              | Expected:
              |""".trimMargin() + _infoUserDetails + """
              |
              | Found:
              |""".trimMargin() + _existingUserDetails)
        }
        // The same check for app_state_policy, which runs only after user_details has passed.
        val _columnsAppStatePolicy: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppStatePolicy.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppStatePolicy.put("identifier", TableInfo.Column("identifier", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppStatePolicy.put("rate", TableInfo.Column("rate", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppStatePolicy.put("accuracy", TableInfo.Column("accuracy", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppStatePolicy: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppStatePolicy: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppStatePolicy: TableInfo = TableInfo("app_state_policy", _columnsAppStatePolicy,
            _foreignKeysAppStatePolicy, _indicesAppStatePolicy)
        val _existingAppStatePolicy: TableInfo = read(connection, "app_state_policy")
        if (!_infoAppStatePolicy.equals(_existingAppStatePolicy)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_state_policy(com.calvelia.nfresponder.apis.features.policies.database.model.AppStatePolicyEntity).
              | Expected:
              |""".trimMargin() + _infoAppStatePolicy + """
              |
              | Found:
              |""".trimMargin() + _existingAppStatePolicy)
        }
        // Reached only when both tables match their expected shapes.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose writes notify observers; the empty maps mean no table has a shadow
   * table and no view depends on these tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "user_details", "app_state_policy")
  }

  public override fun clearAllTables() {
    // The false argument tells Room there are no foreign keys to handle, matching the empty
    // foreign-key sets in onValidateSchema; rows are deleted from the two named tables.
    super.performClear(false, "user_details", "app_state_policy")
  }

  /**
   * Room uses this map to check that the type converters each DAO declares have been supplied; the
   * policy DAO maps to an empty list, so nothing has to be registered.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AppStatePolicyDao::class, emptyList()) // the DAO uses no type converters
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so Room requires no auto-migration spec instances.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Produces no automatic migrations and ignores the specs map passed in.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the instance held in _appStatePolicyDao, which is the same object on every call.
   */
  public override fun appStatePolicyDao(): AppStatePolicyDao = _appStatePolicyDao.value
}
