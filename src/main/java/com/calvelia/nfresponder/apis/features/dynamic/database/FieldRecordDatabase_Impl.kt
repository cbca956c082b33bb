/*
 * Supplies the concrete Room database for FieldRecordDatabase. It hands out one lazily built DAO,
 * tells Room which table to track and clear, and provides the open delegate that creates, drops
 * and checks the FieldRecord schema. Room calls the delegate when the database opens:
 * createAllTables on a new file, onValidateSchema to compare the real table with the expected one,
 * and onOpen to start invalidation tracking. The column list appears twice, in the CREATE TABLE
 * statement and in the validation map. Both copies must agree with each other, with version 10 and
 * with the identity hash, or opening fails validation.
 */
package com.calvelia.nfresponder.apis.features.dynamic.database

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
import app.dynamic.template.FieldRecordDaoImpl
import app.dynamic.template.FieldRecordSource
import kotlin.reflect.KClass

class FieldRecordDatabase_Impl : FieldRecordDatabase() {

    /**
     * Built once per database instance on first access of fieldRecordDao, so every caller of that
     * property shares one FieldRecordDaoImpl bound to this database.
     */
    private val dao: FieldRecordSource by lazy {
        FieldRecordDaoImpl(this)
    }

    /**
     * No shadow tables or views exist, so both maps stay empty and only FieldRecord is watched for
     * changes.
     */
    override fun createInvalidationTracker(): InvalidationTracker {
        val shadowTablesMap = mutableMapOf<String, String>()
        val viewTables = mutableMapOf<String, Set<String>>()
        return InvalidationTracker(this, shadowTablesMap, viewTables, "FieldRecord")
    }

    /**
     * false tells Room the table has no foreign keys, which matches the empty foreignKeys set in
     * validation; only FieldRecord is emptied.
     */
    override fun clearAllTables() {
        super.performClear(false, "FieldRecord")
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        buildMap {
            // Keyed by the DAO interface, with the converter classes that FieldRecordDaoImpl
            // reports it requires.
            put(FieldRecordSource::class, FieldRecordDaoImpl.getRequiredConverters())
        }

    /**
     * No auto-migrations are declared: both the spec set and the migration list are empty.
     */
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> =
        mutableSetOf()

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> =
        mutableListOf()

    /**
     * Returns the lazily built dao, so repeated reads give the same object.
     */
    override val fieldRecordDao: FieldRecordSource
        get() = this.dao

    override fun createOpenDelegate(): RoomOpenDelegate {

        // version must equal the @Database version. identityHash is the value that createAllTables
        // writes into room_master_table, and Room compares the stored value with it on open.
        return object : RoomOpenDelegate(
            version = 10,
            identityHash = "78bf3b9df83ad3aa8f8dfa04fd9fd459",
            legacyIdentityHash = "ea86f76b6ca949730307ae1ba032c065"
        ) {

            /**
             * Runs when the database file has no schema yet; IF NOT EXISTS keeps a repeat run from
             * failing.
             */
            override fun createAllTables(connection: SQLiteConnection) {
                // Column order, types and NOT NULL flags here must match the map in
                // onValidateSchema. order and values are quoted with backticks because ORDER and
                // VALUES are SQL keywords, and id alone is the primary key.
                connection.execSQL(
                    "CREATE TABLE IF NOT EXISTS `FieldRecord` (`isHidden` INTEGER NOT NULL, `isMandatoryPresented` INTEGER NOT NULL, `templateId` INTEGER NOT NULL, `title` TEXT, `id` INTEGER NOT NULL, `type` TEXT NOT NULL, `value` TEXT, `cols` INTEGER, `rows` INTEGER, `order` INTEGER NOT NULL, `selectedValues` TEXT, `values` TEXT, `maxlength` TEXT, `repeatdirection` TEXT, `showinopenmissionclient` INTEGER, `mandatory` INTEGER, `readonly` INTEGER, `pdfFieldName` TEXT, `historyItemsCount` INTEGER, `wspath` TEXT, `wsurl` TEXT, `ismulti` INTEGER, `isautocomplete` INTEGER, `targetControlID` TEXT, `filterType` TEXT, `wSvalue` TEXT, `colspan` TEXT, `conditions` TEXT, `showinopenmission` TEXT, `maxTextLength` TEXT, `disable` TEXT, `selecte` TEXT, `autocompletedatasource` TEXT, `searchable` TEXT, `wStext` TEXT, `showInClient` INTEGER, `showInReport` INTEGER, `showInServer` INTEGER, `xmlNodeName` TEXT, `parsedValue` TEXT, `sectionHeader` TEXT, `isRequired` INTEGER, `isMobileRequired` INTEGER, `dataItem` TEXT, `extenders` TEXT, `assetTypeId` TEXT, `updateTime` TEXT, `setAsTitlename` TEXT, `searchableField` TEXT, `previewImageURL` TEXT, `controlToCompareTo` TEXT, `preventUserReportStatus` INTEGER, `fieldValue` TEXT NOT NULL, `lastStatus` TEXT, PRIMARY KEY(`id`))"
                )
                // Room's bookkeeping table that holds the schema identity hash.
                connection.execSQL(
                    "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)"
                )
                // The row id is fixed, so INSERT OR REPLACE overwrites the same row rather than
                // adding one; the hash must equal identityHash above.
                connection.execSQL(
                    "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '78bf3b9df83ad3aa8f8dfa04fd9fd459')"
                )
            }

            /**
             * Drops only FieldRecord and leaves room_master_table in place.
             */
            override fun dropAllTables(connection: SQLiteConnection) {
                val _stmtList = buildList {
                    add("DROP TABLE IF EXISTS `FieldRecord`")
                }

                // Executes each drop statement in list order on the given connection.
                _stmtList.forEach {
                    connection.execSQL(it)
                }
            }

            /**
             * Nothing extra runs after the table is first created.
             */
            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onOpen(connection: SQLiteConnection) {
                // Starts the invalidation tracker on the open connection so that observers of
                // FieldRecord learn of writes.
                internalInitInvalidationTracker(connection)
            }


            override fun onPreMigrate(connection: SQLiteConnection) {
                // Removes any FTS sync triggers before a migration runs; nothing is done after it.
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {}

            /**
             * Builds the expected shape of FieldRecord, reads the actual one from the connection
             * and reports whether they match. A mismatch carries both descriptions in its message.
             */
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {

                val columns = buildMap {
                    // Column arguments are name, SQL type, not-null flag, primary-key position,
                    // default value and a source marker. isHidden is INTEGER NOT NULL with no
                    // default and no key position.
                    put("isHidden", Column("isHidden", "INTEGER", true, 0, null, 1))
                    put(
                        "isMandatoryPresented",
                        Column("isMandatoryPresented", "INTEGER", true, 0, null, 1)
                    )
                    put("templateId", Column("templateId", "INTEGER", true, 0, null, 1))
                    put("title", Column("title", "TEXT", false, 0, null, 1))
                    // id is the only column with primary-key position 1; every other column has 0,
                    // matching PRIMARY KEY(`id`).
                    put("id", Column("id", "INTEGER", true, 1, null, 1))
                    put("type", Column("type", "TEXT", true, 0, null, 1))
                    put("value", Column("value", "TEXT", false, 0, null, 1))
                    put("cols", Column("cols", "INTEGER", false, 0, null, 1))
                    put("rows", Column("rows", "INTEGER", false, 0, null, 1))
                    // The not-null flag must follow the CREATE TABLE statement: order is NOT NULL
                    // there, so it is true here, while a nullable column such as title takes
                    // false.
                    put("order", Column("order", "INTEGER", true, 0, null, 1))
                    put("selectedValues", Column("selectedValues", "TEXT", false, 0, null, 1))
                    put("values", Column("values", "TEXT", false, 0, null, 1))
                    put("maxlength", Column("maxlength", "TEXT", false, 0, null, 1))
                    put("repeatdirection", Column("repeatdirection", "TEXT", false, 0, null, 1))
                    put(
                        "showinopenmissionclient",
                        Column(
                            "showinopenmissionclient",
                            "INTEGER",
                            false,
                            0,
                            null,
                            1
                        )
                    )
                    put("mandatory", Column("mandatory", "INTEGER", false, 0, null, 1))
                    put("readonly", Column("readonly", "INTEGER", false, 0, null, 1))
                    put("pdfFieldName", Column("pdfFieldName", "TEXT", false, 0, null, 1))
                    put(
                        "historyItemsCount",
                        Column(
                            "historyItemsCount",
                            "INTEGER",
                            false,
                            0,
                            null,
                            1
                        )
                    )
                    put("wspath", Column("wspath", "TEXT", false, 0, null, 1))
                    put("wsurl", Column("wsurl", "TEXT", false, 0, null, 1))
                    put("ismulti", Column("ismulti", "INTEGER", false, 0, null, 1))
                    put(
                        "isautocomplete",
                        Column(
                            "isautocomplete",
                            "INTEGER",
                            false,
                            0,
                            null,
                            1
                        )
                    )
                    put(
                        "targetControlID",
                        Column(
                            "targetControlID",
                            "TEXT",
                            false,
                            0,
                            null,
                            1
                        )
                    )
                    put("filterType", Column("filterType", "TEXT", false, 0, null, 1))
                    put("wSvalue", Column("wSvalue", "TEXT", false, 0, null, 1))
                    put("colspan", Column("colspan", "TEXT", false, 0, null, 1))
                    put("conditions", Column("conditions", "TEXT", false, 0, null, 1))
                    put(
                        "showinopenmission",
                        Column(
                            "showinopenmission",
                            "TEXT",
                            false,
                            0,
                            null,
                            1
                        )
                    )
                    put("maxTextLength", Column("maxTextLength", "TEXT", false, 0, null, 1))
                    put("disable", Column("disable", "TEXT", false, 0, null, 1))
                    put("selecte", Column("selecte", "TEXT", false, 0, null, 1))
                    put(
                        "autocompletedatasource",
                        Column(
                            "autocompletedatasource",
                            "TEXT",
                            false,
                            0,
                            null,
                            1
                        )
                    )
                    put("searchable", Column("searchable", "TEXT", false, 0, null, 1))
                    put("wStext", Column("wStext", "TEXT", false, 0, null, 1))
                    put("showInClient", Column("showInClient", "INTEGER", false, 0, null, 1))
                    put("showInReport", Column("showInReport", "INTEGER", false, 0, null, 1))
                    put("showInServer", Column("showInServer", "INTEGER", false, 0, null, 1))
                    put("xmlNodeName", Column("xmlNodeName", "TEXT", false, 0, null, 1))
                    put("parsedValue", Column("parsedValue", "TEXT", false, 0, null, 1))
                    put("sectionHeader", Column("sectionHeader", "TEXT", false, 0, null, 1))
                    put("isRequired", Column("isRequired", "INTEGER", false, 0, null, 1))
                    put("isMobileRequired", Column("isMobileRequired", "INTEGER", false, 0, null, 1))
                    put("dataItem", Column("dataItem", "TEXT", false, 0, null, 1))
                    put("extenders", Column("extenders", "TEXT", false, 0, null, 1))
                    put("assetTypeId", Column("assetTypeId", "TEXT", false, 0, null, 1))
                    put("updateTime", Column("updateTime", "TEXT", false, 0, null, 1))
                    put("setAsTitlename", Column("setAsTitlename", "TEXT", false, 0, null, 1))
                    put("searchableField", Column("searchableField", "TEXT", false, 0, null, 1))
                    put("previewImageURL", Column("previewImageURL", "TEXT", false, 0, null, 1))
                    put(
                        "controlToCompareTo",
                        Column(
                            "controlToCompareTo",
                            "TEXT",
                            false,
                            0,
                            null,
                            1
                        )
                    )
                    put(
                        "preventUserReportStatus",
                        Column(
                            "preventUserReportStatus",
                            "INTEGER",
                            false,
                            0,
                            null,
                            1
                        )
                    )
                    // fieldValue is one of the NOT NULL text columns, like type; if a device's
                    // table had it nullable, the comparison below would fail.
                    put("fieldValue", Column("fieldValue", "TEXT", true, 0, null, 1))
                    put("lastStatus", Column("lastStatus", "TEXT", false, 0, null, 1))
                }

                // Empty because the CREATE TABLE statement declares no foreign keys and no
                // indices.
                val foreignKeys = mutableSetOf<ForeignKey>()
                val indices = mutableSetOf<Index>()
                val expectedInfo = TableInfo(
                    "FieldRecord",
                    columns,
                    foreignKeys,
                    indices
                )

                // Reads the live table's columns, keys and indices through the same connection
                // Room is opening.
                val existing = TableInfo.read(
                    connection,
                    "FieldRecord"
                )

                // For example, a stored table missing lastStatus yields a different column map, so
                // this returns false with the expected and found descriptions in the message.
                if (!expectedInfo.equals(existing)) {
                    return RoomOpenDelegate.ValidationResult(
                        false,
                        "FieldRecord(com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord).\n Expected:\n$expectedInfo\n Found:\n$existing"
                    )
                }

                // A true result with no message lets Room finish opening.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
    }
}
