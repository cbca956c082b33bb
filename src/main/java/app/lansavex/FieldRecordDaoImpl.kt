/*
 * Maps FieldRecordDeprecated objects to and from rows of the FieldRecordDeprecated table using
 * Room's connection-level API. loadRecords steps through a prepared statement and rebuilds each
 * object column by column. Inserts and updates pass whole lists to two adapter objects, which own
 * the SQL text and the 51-column bind order. Each operation runs inside a lambda that receives its
 * connection from performSuspending or performBlocking, and each statement is closed before that
 * lambda returns. The column names read here, the insert column list and the update SET list must
 * stay in step with each other and with the entity's constructor.
 */
package app.lansavex

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated
import kotlin.reflect.KClass

/**
 * Implements FieldRecordRepository on top of the given RoomDatabase, which supplies the connection
 * for every call. The annotation silences deprecation warnings raised anywhere inside the class
 * and has no effect at run time.
 */
@Suppress("DEPRECATION")
internal class FieldRecordDaoImpl(
    private val database: RoomDatabase,
) : FieldRecordRepository {
    /**
     * Created once per DAO and reused by every insertRecords call. It carries the INSERT OR
     * REPLACE text and the binder that maps each record onto its 51 placeholders.
     */
    private val insertionAdapter = FieldRecordInsertionAdapter()

    /**
     * Created once per DAO and reused by every updateRecords call. It binds 52 values per record,
     * and the last one is the id used in the WHERE clause.
     */
    private val updateAdapter = FieldRecordUpdateAdapter()

    /**
     * Returns every row whose templateId equals the argument. The query has no ORDER BY, so rows
     * come back in whatever order SQLite yields them. An unknown templateId gives an empty list,
     * not null. The two flags passed to performSuspending ask for a read-only connection and do
     * not wrap the read in a transaction.
     */
    override suspend fun loadRecords(templateId: Int): List<FieldRecordDeprecated> =
        performSuspending(
            database,
            true,
            false,
        ) { _connection ->
            val _sql =
                "SELECT * FROM FieldRecordDeprecated WHERE (FieldRecordDeprecated.`templateId` = ?)"
            // use closes the prepared statement when the block ends, even if a column lookup or a
            // converter throws, so the statement never survives past this call.
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex = 1
                // The Int is widened to Long and bound into the only placeholder, which SQLite
                // numbers from 1. _argIndex stays 1 because there is no second argument.
                _stmt.bindLong(_argIndex, templateId.toLong())
                // Column positions are looked up by name once, before the loop, so SELECT * may
                // return columns in any order. getColumnIndexOrThrow throws if a name the entity
                // expects is missing from the result, which is how a table lacking a column fails
                // here.
                val _columnIndexOfTemplateId = getColumnIndexOrThrow(_stmt, "templateId")
                val _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfType = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfValue = getColumnIndexOrThrow(_stmt, "value")
                val _columnIndexOfCols = getColumnIndexOrThrow(_stmt, "cols")
                val _columnIndexOfRows = getColumnIndexOrThrow(_stmt, "rows")
                // order, like values two lines down, is a SQL keyword. The write statements quote
                // it with backticks, but the lookup here uses the bare name that the result set
                // reports.
                val _columnIndexOfOrder = getColumnIndexOrThrow(_stmt, "order")
                val _columnIndexOfSelectedValues = getColumnIndexOrThrow(_stmt, "selectedValues")
                val _columnIndexOfValues = getColumnIndexOrThrow(_stmt, "values")
                val _columnIndexOfMaxlength = getColumnIndexOrThrow(_stmt, "maxlength")
                val _columnIndexOfRepeatdirection = getColumnIndexOrThrow(_stmt, "repeatdirection")
                val _columnIndexOfShowinopenmissionclient = getColumnIndexOrThrow(_stmt, "showinopenmissionclient")
                val _columnIndexOfMandatory = getColumnIndexOrThrow(_stmt, "mandatory")
                val _columnIndexOfReadonly = getColumnIndexOrThrow(_stmt, "readonly")
                val _columnIndexOfPdfFieldName = getColumnIndexOrThrow(_stmt, "pdfFieldName")
                val _columnIndexOfHistoryItemsCount = getColumnIndexOrThrow(_stmt, "historyItemsCount")
                val _columnIndexOfWspath = getColumnIndexOrThrow(_stmt, "wspath")
                val _columnIndexOfWsurl = getColumnIndexOrThrow(_stmt, "wsurl")
                val _columnIndexOfIsmulti = getColumnIndexOrThrow(_stmt, "ismulti")
                val _columnIndexOfIsautocomplete = getColumnIndexOrThrow(_stmt, "isautocomplete")
                val _columnIndexOfTargetControlID = getColumnIndexOrThrow(_stmt, "targetControlID")
                val _columnIndexOfFilterType = getColumnIndexOrThrow(_stmt, "filterType")
                val _columnIndexOfWSvalue = getColumnIndexOrThrow(_stmt, "wSvalue")
                val _columnIndexOfColspan = getColumnIndexOrThrow(_stmt, "colspan")
                val _columnIndexOfConditions = getColumnIndexOrThrow(_stmt, "conditions")
                val _columnIndexOfShowinopenmission = getColumnIndexOrThrow(_stmt, "showinopenmission")
                val _columnIndexOfMaxTextLength = getColumnIndexOrThrow(_stmt, "maxTextLength")
                val _columnIndexOfDisable = getColumnIndexOrThrow(_stmt, "disable")
                val _columnIndexOfSelecte = getColumnIndexOrThrow(_stmt, "selecte")
                val _columnIndexOfAutocompletedatasource = getColumnIndexOrThrow(_stmt, "autocompletedatasource")
                val _columnIndexOfSearchable = getColumnIndexOrThrow(_stmt, "searchable")
                val _columnIndexOfWStext = getColumnIndexOrThrow(_stmt, "wStext")
                val _columnIndexOfShowInClient = getColumnIndexOrThrow(_stmt, "showInClient")
                val _columnIndexOfShowInReport = getColumnIndexOrThrow(_stmt, "showInReport")
                val _columnIndexOfShowInServer = getColumnIndexOrThrow(_stmt, "showInServer")
                val _columnIndexOfXmlNodeName = getColumnIndexOrThrow(_stmt, "xmlNodeName")
                val _columnIndexOfParsedValue = getColumnIndexOrThrow(_stmt, "parsedValue")
                val _columnIndexOfSectionHeader = getColumnIndexOrThrow(_stmt, "sectionHeader")
                val _columnIndexOfIsRequired = getColumnIndexOrThrow(_stmt, "isRequired")
                val _columnIndexOfIsMobileRequired = getColumnIndexOrThrow(_stmt, "isMobileRequired")
                val _columnIndexOfDataItem = getColumnIndexOrThrow(_stmt, "dataItem")
                val _columnIndexOfExtenders = getColumnIndexOrThrow(_stmt, "extenders")
                val _columnIndexOfAssetTypeId = getColumnIndexOrThrow(_stmt, "assetTypeId")
                val _columnIndexOfUpdateTime = getColumnIndexOrThrow(_stmt, "updateTime")
                val _columnIndexOfSetAsTitlename = getColumnIndexOrThrow(_stmt, "setAsTitlename")
                val _columnIndexOfSearchableField = getColumnIndexOrThrow(_stmt, "searchableField")
                val _columnIndexOfPreviewImageURL = getColumnIndexOrThrow(_stmt, "previewImageURL")
                val _columnIndexOfControlToCompareTo = getColumnIndexOrThrow(_stmt, "controlToCompareTo")
                val _columnIndexOfPreventUserReportStatus = getColumnIndexOrThrow(_stmt, "preventUserReportStatus")
                val _columnIndexOfFieldValue = getColumnIndexOrThrow(_stmt, "fieldValue")
                // Rows are collected in the order step visits them. The list stays empty when the
                // first step returns false.
                val _result = mutableListOf<FieldRecordDeprecated>()
                // step moves to the next row and returns false once rows run out, so each pass
                // builds exactly one FieldRecordDeprecated from the current row.
                while (_stmt.step()) {
                    val _tmpTemplateId: Int
                    // Non-null Int columns are read with getLong and narrowed with toInt, which
                    // keeps only the low 32 bits. A stored 4294967297 would come back as 1 instead
                    // of failing.
                    _tmpTemplateId = _stmt.getLong(_columnIndexOfTemplateId).toInt()
                    // Nullable text columns are checked with isNull first, so a SQL NULL becomes
                    // Kotlin null instead of being read with getText.
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpId: Int
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    // type is read with no isNull check, matching its non-null String in the
                    // entity. The same holds for templateId, id, cols, rows, order,
                    // selectedValues, historyItemsCount and fieldValue.
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpValue: String?
                    if (_stmt.isNull(_columnIndexOfValue)) {
                        _tmpValue = null
                    } else {
                        _tmpValue = _stmt.getText(_columnIndexOfValue)
                    }
                    val _tmpCols: Int
                    _tmpCols = _stmt.getLong(_columnIndexOfCols).toInt()
                    val _tmpRows: Int
                    _tmpRows = _stmt.getLong(_columnIndexOfRows).toInt()
                    val _tmpOrder: Int
                    _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
                    val _tmpSelectedValues: Int
                    _tmpSelectedValues = _stmt.getLong(_columnIndexOfSelectedValues).toInt()
                    // The raw values text, which may be null, is held in a temporary and handed to
                    // Converters.toValues. That converter decides what null or any stored text
                    // becomes, and the property's type comes from it, not from the column.
                    val _tmp: String?
                    if (_stmt.isNull(_columnIndexOfValues)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(_columnIndexOfValues)
                    }
                    val _tmpValues =
                        FieldRecordDeprecated.Converters.toValues(
                            _tmp,
                        )
                    val _tmpMaxlength: String?
                    if (_stmt.isNull(_columnIndexOfMaxlength)) {
                        _tmpMaxlength = null
                    } else {
                        _tmpMaxlength = _stmt.getText(_columnIndexOfMaxlength)
                    }
                    val _tmpRepeatdirection: String?
                    if (_stmt.isNull(_columnIndexOfRepeatdirection)) {
                        _tmpRepeatdirection = null
                    } else {
                        _tmpRepeatdirection = _stmt.getText(_columnIndexOfRepeatdirection)
                    }
                    // Nullable Boolean columns are stored as integers and read in two steps. NULL
                    // stays null, and any other value is true unless it is exactly 0, so 1 and 2
                    // both give true. Narrowing with toInt happens before the test, so a stored
                    // 4294967296 becomes 0 and reads as false. The same pattern repeats for all
                    // eleven flag columns, through preventUserReportStatus.
                    val _tmpShowinopenmissionclient: Boolean?
                    val _tmp_1: Int?
                    if (_stmt.isNull(_columnIndexOfShowinopenmissionclient)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _stmt.getLong(_columnIndexOfShowinopenmissionclient).toInt()
                    }
                    _tmpShowinopenmissionclient = _tmp_1?.let { it != 0 }
                    val _tmpMandatory: Boolean?
                    val _tmp_2: Int?
                    if (_stmt.isNull(_columnIndexOfMandatory)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getLong(_columnIndexOfMandatory).toInt()
                    }
                    _tmpMandatory = _tmp_2?.let { it != 0 }
                    val _tmpReadonly: Boolean?
                    val _tmp_3: Int?
                    if (_stmt.isNull(_columnIndexOfReadonly)) {
                        _tmp_3 = null
                    } else {
                        _tmp_3 = _stmt.getLong(_columnIndexOfReadonly).toInt()
                    }
                    _tmpReadonly = _tmp_3?.let { it != 0 }
                    val _tmpPdfFieldName: String?
                    if (_stmt.isNull(_columnIndexOfPdfFieldName)) {
                        _tmpPdfFieldName = null
                    } else {
                        _tmpPdfFieldName = _stmt.getText(_columnIndexOfPdfFieldName)
                    }
                    // historyItemsCount is a non-null Int, so unlike the text columns around it,
                    // it skips the isNull check.
                    val _tmpHistoryItemsCount: Int
                    _tmpHistoryItemsCount = _stmt.getLong(_columnIndexOfHistoryItemsCount).toInt()
                    val _tmpWspath: String?
                    if (_stmt.isNull(_columnIndexOfWspath)) {
                        _tmpWspath = null
                    } else {
                        _tmpWspath = _stmt.getText(_columnIndexOfWspath)
                    }
                    val _tmpWsurl: String?
                    if (_stmt.isNull(_columnIndexOfWsurl)) {
                        _tmpWsurl = null
                    } else {
                        _tmpWsurl = _stmt.getText(_columnIndexOfWsurl)
                    }
                    val _tmpIsmulti: Boolean?
                    val _tmp_4: Int?
                    if (_stmt.isNull(_columnIndexOfIsmulti)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getLong(_columnIndexOfIsmulti).toInt()
                    }
                    _tmpIsmulti = _tmp_4?.let { it != 0 }
                    val _tmpIsautocomplete: Boolean?
                    val _tmp_5: Int?
                    if (_stmt.isNull(_columnIndexOfIsautocomplete)) {
                        _tmp_5 = null
                    } else {
                        _tmp_5 = _stmt.getLong(_columnIndexOfIsautocomplete).toInt()
                    }
                    _tmpIsautocomplete = _tmp_5?.let { it != 0 }
                    val _tmpTargetControlID: String?
                    if (_stmt.isNull(_columnIndexOfTargetControlID)) {
                        _tmpTargetControlID = null
                    } else {
                        _tmpTargetControlID = _stmt.getText(_columnIndexOfTargetControlID)
                    }
                    val _tmpFilterType: String?
                    if (_stmt.isNull(_columnIndexOfFilterType)) {
                        _tmpFilterType = null
                    } else {
                        _tmpFilterType = _stmt.getText(_columnIndexOfFilterType)
                    }
                    val _tmpWSvalue: String?
                    if (_stmt.isNull(_columnIndexOfWSvalue)) {
                        _tmpWSvalue = null
                    } else {
                        _tmpWSvalue = _stmt.getText(_columnIndexOfWSvalue)
                    }
                    val _tmpColspan: String?
                    if (_stmt.isNull(_columnIndexOfColspan)) {
                        _tmpColspan = null
                    } else {
                        _tmpColspan = _stmt.getText(_columnIndexOfColspan)
                    }
                    val _tmpConditions: String?
                    if (_stmt.isNull(_columnIndexOfConditions)) {
                        _tmpConditions = null
                    } else {
                        _tmpConditions = _stmt.getText(_columnIndexOfConditions)
                    }
                    // showinopenmission is read as nullable text, unlike showinopenmissionclient
                    // above, which is a nullable Boolean. Changing either column's type means
                    // changing this read and both adapters' bind calls together.
                    val _tmpShowinopenmission: String?
                    if (_stmt.isNull(_columnIndexOfShowinopenmission)) {
                        _tmpShowinopenmission = null
                    } else {
                        _tmpShowinopenmission = _stmt.getText(_columnIndexOfShowinopenmission)
                    }
                    // maxTextLength is read as nullable text, not an integer, just as maxlength
                    // and colspan are. This matches how both adapters write these columns with
                    // bindText.
                    val _tmpMaxTextLength: String?
                    if (_stmt.isNull(_columnIndexOfMaxTextLength)) {
                        _tmpMaxTextLength = null
                    } else {
                        _tmpMaxTextLength = _stmt.getText(_columnIndexOfMaxTextLength)
                    }
                    val _tmpDisable: String?
                    if (_stmt.isNull(_columnIndexOfDisable)) {
                        _tmpDisable = null
                    } else {
                        _tmpDisable = _stmt.getText(_columnIndexOfDisable)
                    }
                    val _tmpSelecte: String?
                    if (_stmt.isNull(_columnIndexOfSelecte)) {
                        _tmpSelecte = null
                    } else {
                        _tmpSelecte = _stmt.getText(_columnIndexOfSelecte)
                    }
                    val _tmpAutocompletedatasource: String?
                    if (_stmt.isNull(_columnIndexOfAutocompletedatasource)) {
                        _tmpAutocompletedatasource = null
                    } else {
                        _tmpAutocompletedatasource = _stmt.getText(_columnIndexOfAutocompletedatasource)
                    }
                    val _tmpSearchable: String?
                    if (_stmt.isNull(_columnIndexOfSearchable)) {
                        _tmpSearchable = null
                    } else {
                        _tmpSearchable = _stmt.getText(_columnIndexOfSearchable)
                    }
                    val _tmpWStext: String?
                    if (_stmt.isNull(_columnIndexOfWStext)) {
                        _tmpWStext = null
                    } else {
                        _tmpWStext = _stmt.getText(_columnIndexOfWStext)
                    }
                    val _tmpShowInClient: Boolean?
                    val _tmp_6: Int?
                    if (_stmt.isNull(_columnIndexOfShowInClient)) {
                        _tmp_6 = null
                    } else {
                        _tmp_6 = _stmt.getLong(_columnIndexOfShowInClient).toInt()
                    }
                    _tmpShowInClient = _tmp_6?.let { it != 0 }
                    val _tmpShowInReport: Boolean?
                    val _tmp_7: Int?
                    if (_stmt.isNull(_columnIndexOfShowInReport)) {
                        _tmp_7 = null
                    } else {
                        _tmp_7 = _stmt.getLong(_columnIndexOfShowInReport).toInt()
                    }
                    _tmpShowInReport = _tmp_7?.let { it != 0 }
                    val _tmpShowInServer: Boolean?
                    val _tmp_8: Int?
                    if (_stmt.isNull(_columnIndexOfShowInServer)) {
                        _tmp_8 = null
                    } else {
                        _tmp_8 = _stmt.getLong(_columnIndexOfShowInServer).toInt()
                    }
                    _tmpShowInServer = _tmp_8?.let { it != 0 }
                    val _tmpXmlNodeName: String?
                    if (_stmt.isNull(_columnIndexOfXmlNodeName)) {
                        _tmpXmlNodeName = null
                    } else {
                        _tmpXmlNodeName = _stmt.getText(_columnIndexOfXmlNodeName)
                    }
                    val _tmpParsedValue: String?
                    if (_stmt.isNull(_columnIndexOfParsedValue)) {
                        _tmpParsedValue = null
                    } else {
                        _tmpParsedValue = _stmt.getText(_columnIndexOfParsedValue)
                    }
                    val _tmpSectionHeader: String?
                    if (_stmt.isNull(_columnIndexOfSectionHeader)) {
                        _tmpSectionHeader = null
                    } else {
                        _tmpSectionHeader = _stmt.getText(_columnIndexOfSectionHeader)
                    }
                    val _tmpIsRequired: Boolean?
                    val _tmp_9: Int?
                    if (_stmt.isNull(_columnIndexOfIsRequired)) {
                        _tmp_9 = null
                    } else {
                        _tmp_9 = _stmt.getLong(_columnIndexOfIsRequired).toInt()
                    }
                    _tmpIsRequired = _tmp_9?.let { it != 0 }
                    val _tmpIsMobileRequired: Boolean?
                    val _tmp_10: Int?
                    if (_stmt.isNull(_columnIndexOfIsMobileRequired)) {
                        _tmp_10 = null
                    } else {
                        _tmp_10 = _stmt.getLong(_columnIndexOfIsMobileRequired).toInt()
                    }
                    _tmpIsMobileRequired = _tmp_10?.let { it != 0 }
                    val _tmpDataItem: String?
                    if (_stmt.isNull(_columnIndexOfDataItem)) {
                        _tmpDataItem = null
                    } else {
                        _tmpDataItem = _stmt.getText(_columnIndexOfDataItem)
                    }
                    val _tmpExtenders: String?
                    if (_stmt.isNull(_columnIndexOfExtenders)) {
                        _tmpExtenders = null
                    } else {
                        _tmpExtenders = _stmt.getText(_columnIndexOfExtenders)
                    }
                    val _tmpAssetTypeId: String?
                    if (_stmt.isNull(_columnIndexOfAssetTypeId)) {
                        _tmpAssetTypeId = null
                    } else {
                        _tmpAssetTypeId = _stmt.getText(_columnIndexOfAssetTypeId)
                    }
                    val _tmpUpdateTime: String?
                    if (_stmt.isNull(_columnIndexOfUpdateTime)) {
                        _tmpUpdateTime = null
                    } else {
                        _tmpUpdateTime = _stmt.getText(_columnIndexOfUpdateTime)
                    }
                    val _tmpSetAsTitlename: String?
                    if (_stmt.isNull(_columnIndexOfSetAsTitlename)) {
                        _tmpSetAsTitlename = null
                    } else {
                        _tmpSetAsTitlename = _stmt.getText(_columnIndexOfSetAsTitlename)
                    }
                    val _tmpSearchableField: String?
                    if (_stmt.isNull(_columnIndexOfSearchableField)) {
                        _tmpSearchableField = null
                    } else {
                        _tmpSearchableField = _stmt.getText(_columnIndexOfSearchableField)
                    }
                    val _tmpPreviewImageURL: String?
                    if (_stmt.isNull(_columnIndexOfPreviewImageURL)) {
                        _tmpPreviewImageURL = null
                    } else {
                        _tmpPreviewImageURL = _stmt.getText(_columnIndexOfPreviewImageURL)
                    }
                    val _tmpControlToCompareTo: String?
                    if (_stmt.isNull(_columnIndexOfControlToCompareTo)) {
                        _tmpControlToCompareTo = null
                    } else {
                        _tmpControlToCompareTo = _stmt.getText(_columnIndexOfControlToCompareTo)
                    }
                    val _tmpPreventUserReportStatus: Boolean?
                    val _tmp_11: Int?
                    if (_stmt.isNull(_columnIndexOfPreventUserReportStatus)) {
                        _tmp_11 = null
                    } else {
                        _tmp_11 = _stmt.getLong(_columnIndexOfPreventUserReportStatus).toInt()
                    }
                    _tmpPreventUserReportStatus = _tmp_11?.let { it != 0 }
                    // fieldValue is the last column. Unlike values, it is read as non-null text
                    // before Converters.fieldValueFromJson turns it into the entity's field. Any
                    // exception from that converter ends the whole load, and use still closes the
                    // statement.
                    val _tmp_12: String
                    _tmp_12 = _stmt.getText(_columnIndexOfFieldValue)
                    val _tmpFieldValue = FieldRecordDeprecated.Converters.fieldValueFromJson(_tmp_12)
                    // Named arguments tie each temporary to its constructor parameter, so the
                    // order of the reads above need not match the constructor's parameter order.
                    _result.add(
                        FieldRecordDeprecated(
                            templateId = _tmpTemplateId,
                            title = _tmpTitle,
                            id = _tmpId,
                            type = _tmpType,
                            value = _tmpValue,
                            cols = _tmpCols,
                            rows = _tmpRows,
                            order = _tmpOrder,
                            selectedValues = _tmpSelectedValues,
                            values = _tmpValues,
                            maxlength = _tmpMaxlength,
                            repeatdirection = _tmpRepeatdirection,
                            showinopenmissionclient = _tmpShowinopenmissionclient,
                            mandatory = _tmpMandatory,
                            readonly = _tmpReadonly,
                            pdfFieldName = _tmpPdfFieldName,
                            historyItemsCount = _tmpHistoryItemsCount,
                            wspath = _tmpWspath,
                            wsurl = _tmpWsurl,
                            ismulti = _tmpIsmulti,
                            isautocomplete = _tmpIsautocomplete,
                            targetControlID = _tmpTargetControlID,
                            filterType = _tmpFilterType,
                            wSvalue = _tmpWSvalue,
                            colspan = _tmpColspan,
                            conditions = _tmpConditions,
                            showinopenmission = _tmpShowinopenmission,
                            maxTextLength = _tmpMaxTextLength,
                            disable = _tmpDisable,
                            selecte = _tmpSelecte,
                            autocompletedatasource = _tmpAutocompletedatasource,
                            searchable = _tmpSearchable,
                            wStext = _tmpWStext,
                            showInClient = _tmpShowInClient,
                            showInReport = _tmpShowInReport,
                            showInServer = _tmpShowInServer,
                            xmlNodeName = _tmpXmlNodeName,
                            parsedValue = _tmpParsedValue,
                            sectionHeader = _tmpSectionHeader,
                            isRequired = _tmpIsRequired,
                            isMobileRequired = _tmpIsMobileRequired,
                            dataItem = _tmpDataItem,
                            extenders = _tmpExtenders,
                            assetTypeId = _tmpAssetTypeId,
                            updateTime = _tmpUpdateTime,
                            setAsTitlename = _tmpSetAsTitlename,
                            searchableField = _tmpSearchableField,
                            previewImageURL = _tmpPreviewImageURL,
                            controlToCompareTo = _tmpControlToCompareTo,
                            preventUserReportStatus = _tmpPreventUserReportStatus,
                            fieldValue = _tmpFieldValue,
                        ),
                    )
                }
                // The finished list is the value of the use block, and that value is returned
                // through performSuspending to the caller.
                _result
            }
        }

    /**
     * Writes the whole list through one adapter call, with flags that request a writable
     * connection inside a transaction. If a bind or a constraint throws partway, the records
     * already written in this call are rolled back with it. The returned array holds the row ID
     * SQLite reports for each record, in list order. Under INSERT OR REPLACE, a record that
     * clashes with an existing row replaces it instead of failing.
     */
    override suspend fun insertRecords(
        lansaVex: List<FieldRecordDeprecated>,
    ): LongArray =
        performSuspending(
            database,
            false,
            true,
        ) { _connection ->
            insertionAdapter.insertAndReturnIdsArray(_connection, lansaVex)
        }

    /**
     * Deletes every row in the table regardless of templateId. Unlike the other three methods it
     * does not suspend, so it blocks the calling thread until the delete finishes. It uses a
     * writable connection in a transaction, like the writes above.
     */
    override fun clear(): Unit =
        performBlocking(
            database,
            false,
            true,
        ) { _connection ->
            val _sql = "DELETE FROM FieldRecordDeprecated"
            // A single step runs the DELETE. There are no placeholders to bind and no rows to
            // read, so step's Boolean result is ignored.
            _connection.prepare(_sql).use { _stmt ->
                _stmt.step()
            }
        }

    /**
     * Updates each record by matching its id and returns the number of rows changed, as totalled
     * by handleMultiple. A record whose id has no row adds 0 and is otherwise skipped without
     * error. Under UPDATE OR ABORT a constraint violation throws, and because the call runs in a
     * transaction, earlier updates from the same list are rolled back with it.
     */
    override suspend fun updateRecords(lansaVex: List<FieldRecordDeprecated>): Int =
        performSuspending(
            database,
            false,
            true,
        ) { _connection ->
            updateAdapter.handleMultiple(_connection, lansaVex)
        }

    /**
     * Reports an empty list because the converters used here are called directly on
     * FieldRecordDeprecated.Converters rather than supplied to the database as instances.
     */
    public companion object {
        public fun getRequiredTypeConverters(): List<KClass<*>> = emptyList()
    }
}
