/*
 * Stores FieldRecord objects as rows of one SQLite table through Room: a list is written with a
 * single reusable INSERT OR REPLACE statement, every row for a template id is read back into
 * FieldRecord objects, and the table can be emptied in one statement. The init block builds two
 * adapter objects. Each holds an SQL text and a bind routine that copies every FieldRecord
 * property to a numbered placeholder. The reader goes the other way and looks up columns by name.
 * Writers and the reader share encodeStatus/decodeStatus and the FieldRecord.Converters functions,
 * so any new column has to be added to both SQL texts, both bind routines and the reader, in
 * matching positions.
 */
package app.dynamic.template

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView.Status
import androidx.room.util.getColumnIndexOrThrow
import kotlin.reflect.KClass

/**
 * NAME_SHADOWING covers the constructor parameter __db, which has the same name as the private
 * field that the init block assigns from it.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "DEPRECATION")
public class FieldRecordDaoImpl(
  __db: RoomDatabase,
) : FieldRecordSource {
  /**
   * Every query in this class opens its connection through this database handle. The handle is
   * passed to performSuspending or performBlocking, so no connection is stored between calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init. Its SQL text and bind routine are reused for every list given to
   * insertFields, and the bind routine runs once per record in that list.
   */
  private val __insertAdapterOfFieldRecord: EntityInsertAdapter<FieldRecord>

  /**
   * Carries the same 54 column bindings as the insert adapter, plus a 55th placeholder that
   * selects the row by id in the WHERE clause.
   */
  private val __updateAdapterOfFieldRecord: EntityDeleteOrUpdateAdapter<FieldRecord>

  public companion object {
    // Returns an empty list because the property conversions in this class call
    // FieldRecord.Converters and the two status functions directly, so the database needs no
    // converter instances for this class.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }

  init {
    // These fields are vals with no initializer, so the init block must assign each of them
    // exactly once. The adapters capture nothing from __db, so the order of the assignments here
    // does not matter.
    this.__db = __db
    this.__insertAdapterOfFieldRecord = object : EntityInsertAdapter<FieldRecord>() {
      // Lists 54 columns and 54 placeholders. Placeholder n is filled by bind index n, so a
      // column's position here must match its index in bind; for example `title` is 4th and is
      // bound with index 4. OR REPLACE means a row that clashes with a uniqueness constraint is
      // deleted and replaced instead of failing the insert. The backticks let names such as
      // `order` and `values` be used as columns.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `FieldRecord` (`isHidden`,`isMandatoryPresented`,`templateId`,`title`,`id`,`type`,`value`,`cols`,`rows`,`order`,`selectedValues`,`values`,`maxlength`,`repeatdirection`,`showinopenmissionclient`,`mandatory`,`readonly`,`pdfFieldName`,`historyItemsCount`,`wspath`,`wsurl`,`ismulti`,`isautocomplete`,`targetControlID`,`filterType`,`wSvalue`,`colspan`,`conditions`,`showinopenmission`,`maxTextLength`,`disable`,`selecte`,`autocompletedatasource`,`searchable`,`wStext`,`showInClient`,`showInReport`,`showInServer`,`xmlNodeName`,`parsedValue`,`sectionHeader`,`isRequired`,`isMobileRequired`,`dataItem`,`extenders`,`assetTypeId`,`updateTime`,`setAsTitlename`,`searchableField`,`previewImageURL`,`controlToCompareTo`,`preventUserReportStatus`,`fieldValue`,`lastStatus`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills all 54 placeholders in column order. Each nullable property is checked first and
      // bound as SQL NULL when absent, each Boolean is stored as 1 or 0, and structured values are
      // turned into text by FieldRecord.Converters first.
      protected override fun bind(statement: SQLiteStatement, entity: FieldRecord) {
        // SQLite has no boolean type, so a non-null Boolean is stored as 1 for true and 0 for
        // false; the reader turns any non-zero value back into true.
        val _tmp: Int = if (entity.isHidden) 1 else 0
        statement.bindLong(1, _tmp.toLong())
        val _tmp_1: Int = if (entity.isMandatoryPresented) 1 else 0
        statement.bindLong(2, _tmp_1.toLong())
        // The Int is widened to Long because SQLiteStatement binds integers only as Long. Widening
        // loses nothing, so templateId 42 is stored as 42.
        statement.bindLong(3, entity.templateId.toLong())
        val _tmpTitle: String? = entity.title
        // A null title is bound with bindNull so the column holds SQL NULL. The reader's isNull
        // check then turns it back into Kotlin null instead of text.
        if (_tmpTitle == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTitle)
        }
        // The id goes into column 5 here. The update adapter binds the same value a second time at
        // position 55 to find the row.
        statement.bindLong(5, entity.id.toLong())
        // type is non-nullable, so it is bound with no null branch, and the reader reads it back
        // with getText and no isNull check.
        statement.bindText(6, entity.type)
        val _tmpValue: String? = entity.`value`
        if (_tmpValue == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpValue)
        }
        // cols and rows are nullable Ints, so each keeps three states: NULL, or the number widened
        // to Long.
        val _tmpCols: Int? = entity.cols
        if (_tmpCols == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpCols.toLong())
        }
        val _tmpRows: Int? = entity.rows
        if (_tmpRows == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpRows.toLong())
        }
        // order is a non-null Int and always gets a number. Nothing in this class sorts by it; the
        // select has no ORDER BY.
        statement.bindLong(10, entity.order.toLong())
        val _tmpSelectedValues: String? = entity.selectedValues
        if (_tmpSelectedValues == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSelectedValues)
        }
        // The list of options is stored as one text column. serializeValues gives the text, a null
        // result is stored as NULL, and the reader passes that text or null to parseValues to
        // rebuild the list.
        val _tmp_2: String? = FieldRecord.Converters.serializeValues(entity.values)
        if (_tmp_2 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmp_2)
        }
        val _tmpMaxlength: String? = entity.maxlength
        if (_tmpMaxlength == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpMaxlength)
        }
        val _tmpRepeatdirection: String? = entity.repeatdirection
        if (_tmpRepeatdirection == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpRepeatdirection)
        }
        // The property showInReporter is written to the column showinopenmissionclient at
        // placeholder 15. The reader looks up that same column name, so the pairing holds in both
        // directions. The nullable Boolean becomes NULL, 1 or 0.
        val _tmpShowInReporter: Boolean? = entity.showInReporter
        if (_tmpShowInReporter == null) {
          statement.bindNull(15)
        } else {
          val _tmp_3: Int = if (_tmpShowInReporter) 1 else 0
          statement.bindLong(15, _tmp_3.toLong())
        }
        val _tmpMandatory: Boolean? = entity.mandatory
        if (_tmpMandatory == null) {
          statement.bindNull(16)
        } else {
          val _tmp_4: Int = if (_tmpMandatory) 1 else 0
          statement.bindLong(16, _tmp_4.toLong())
        }
        val _tmpReadonly: Boolean? = entity.readonly
        if (_tmpReadonly == null) {
          statement.bindNull(17)
        } else {
          val _tmp_5: Int = if (_tmpReadonly) 1 else 0
          statement.bindLong(17, _tmp_5.toLong())
        }
        val _tmpPdfFieldName: String? = entity.pdfFieldName
        if (_tmpPdfFieldName == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpPdfFieldName)
        }
        // historyItemsCount is a nullable count. A null is stored as NULL, not as 0, so the reader
        // can tell "unknown" apart from zero.
        val _tmpHistoryItemsCount: Int? = entity.historyItemsCount
        if (_tmpHistoryItemsCount == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpHistoryItemsCount.toLong())
        }
        val _tmpWspath: String? = entity.wspath
        if (_tmpWspath == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpWspath)
        }
        val _tmpWsurl: String? = entity.wsurl
        if (_tmpWsurl == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpWsurl)
        }
        // Nullable Booleans such as ismulti keep three states in the column: NULL, 1 or 0. The
        // reader maps them back to null, true or false.
        val _tmpIsmulti: Boolean? = entity.ismulti
        if (_tmpIsmulti == null) {
          statement.bindNull(22)
        } else {
          val _tmp_6: Int = if (_tmpIsmulti) 1 else 0
          statement.bindLong(22, _tmp_6.toLong())
        }
        val _tmpIsautocomplete: Boolean? = entity.isautocomplete
        if (_tmpIsautocomplete == null) {
          statement.bindNull(23)
        } else {
          val _tmp_7: Int = if (_tmpIsautocomplete) 1 else 0
          statement.bindLong(23, _tmp_7.toLong())
        }
        val _tmpTargetControlID: String? = entity.targetControlID
        if (_tmpTargetControlID == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpTargetControlID)
        }
        val _tmpFilterType: String? = entity.filterType
        if (_tmpFilterType == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpFilterType)
        }
        val _tmpWSvalue: String? = entity.wSvalue
        if (_tmpWSvalue == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpWSvalue)
        }
        val _tmpColspan: String? = entity.colspan
        if (_tmpColspan == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpColspan)
        }
        val _tmpConditions: String? = entity.conditions
        if (_tmpConditions == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpConditions)
        }
        val _tmpShowinopenmission: String? = entity.showinopenmission
        if (_tmpShowinopenmission == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpShowinopenmission)
        }
        val _tmpMaxTextLength: String? = entity.maxTextLength
        if (_tmpMaxTextLength == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpMaxTextLength)
        }
        val _tmpDisable: String? = entity.disable
        if (_tmpDisable == null) {
          statement.bindNull(31)
        } else {
          statement.bindText(31, _tmpDisable)
        }
        val _tmpSelecte: String? = entity.selecte
        if (_tmpSelecte == null) {
          statement.bindNull(32)
        } else {
          statement.bindText(32, _tmpSelecte)
        }
        val _tmpAutocompletedatasource: String? = entity.autocompletedatasource
        if (_tmpAutocompletedatasource == null) {
          statement.bindNull(33)
        } else {
          statement.bindText(33, _tmpAutocompletedatasource)
        }
        val _tmpSearchable: String? = entity.searchable
        if (_tmpSearchable == null) {
          statement.bindNull(34)
        } else {
          statement.bindText(34, _tmpSearchable)
        }
        val _tmpWStext: String? = entity.wStext
        if (_tmpWStext == null) {
          statement.bindNull(35)
        } else {
          statement.bindText(35, _tmpWStext)
        }
        // showInClient, showInReport and showInServer sit at positions 36, 37 and 38. They are
        // separate nullable flags, each stored independently as NULL, 1 or 0.
        val _tmpShowInClient: Boolean? = entity.showInClient
        if (_tmpShowInClient == null) {
          statement.bindNull(36)
        } else {
          val _tmp_8: Int = if (_tmpShowInClient) 1 else 0
          statement.bindLong(36, _tmp_8.toLong())
        }
        val _tmpShowInReport: Boolean? = entity.showInReport
        if (_tmpShowInReport == null) {
          statement.bindNull(37)
        } else {
          val _tmp_9: Int = if (_tmpShowInReport) 1 else 0
          statement.bindLong(37, _tmp_9.toLong())
        }
        val _tmpShowInServer: Boolean? = entity.showInServer
        if (_tmpShowInServer == null) {
          statement.bindNull(38)
        } else {
          val _tmp_10: Int = if (_tmpShowInServer) 1 else 0
          statement.bindLong(38, _tmp_10.toLong())
        }
        val _tmpXmlNodeName: String? = entity.xmlNodeName
        if (_tmpXmlNodeName == null) {
          statement.bindNull(39)
        } else {
          statement.bindText(39, _tmpXmlNodeName)
        }
        val _tmpParsedValue: String? = entity.parsedValue
        if (_tmpParsedValue == null) {
          statement.bindNull(40)
        } else {
          statement.bindText(40, _tmpParsedValue)
        }
        val _tmpSectionHeader: String? = entity.sectionHeader
        if (_tmpSectionHeader == null) {
          statement.bindNull(41)
        } else {
          statement.bindText(41, _tmpSectionHeader)
        }
        val _tmpIsRequired: Boolean? = entity.isRequired
        if (_tmpIsRequired == null) {
          statement.bindNull(42)
        } else {
          val _tmp_11: Int = if (_tmpIsRequired) 1 else 0
          statement.bindLong(42, _tmp_11.toLong())
        }
        val _tmpIsMobileRequired: Boolean? = entity.isMobileRequired
        if (_tmpIsMobileRequired == null) {
          statement.bindNull(43)
        } else {
          val _tmp_12: Int = if (_tmpIsMobileRequired) 1 else 0
          statement.bindLong(43, _tmp_12.toLong())
        }
        val _tmpDataItem: String? = entity.dataItem
        if (_tmpDataItem == null) {
          statement.bindNull(44)
        } else {
          statement.bindText(44, _tmpDataItem)
        }
        // The extenders list is turned into text by serializeExtenders. A null result becomes NULL
        // in column 45, and the reader hands the stored text or null to parseExtenders.
        val _tmp_13: String? = FieldRecord.Converters.serializeExtenders(entity.extenders)
        if (_tmp_13 == null) {
          statement.bindNull(45)
        } else {
          statement.bindText(45, _tmp_13)
        }
        val _tmpAssetTypeId: String? = entity.assetTypeId
        if (_tmpAssetTypeId == null) {
          statement.bindNull(46)
        } else {
          statement.bindText(46, _tmpAssetTypeId)
        }
        val _tmpUpdateTime: String? = entity.updateTime
        if (_tmpUpdateTime == null) {
          statement.bindNull(47)
        } else {
          statement.bindText(47, _tmpUpdateTime)
        }
        val _tmpSetAsTitlename: String? = entity.setAsTitlename
        if (_tmpSetAsTitlename == null) {
          statement.bindNull(48)
        } else {
          statement.bindText(48, _tmpSetAsTitlename)
        }
        val _tmpSearchableField: String? = entity.searchableField
        if (_tmpSearchableField == null) {
          statement.bindNull(49)
        } else {
          statement.bindText(49, _tmpSearchableField)
        }
        val _tmpPreviewImageURL: String? = entity.previewImageURL
        if (_tmpPreviewImageURL == null) {
          statement.bindNull(50)
        } else {
          statement.bindText(50, _tmpPreviewImageURL)
        }
        // controlToCompareTo is an object value, stored as the text that
        // serializeControlToCompareTo returns, or as NULL when that text is null.
        // parseControlToCompareTo rebuilds it on read.
        val _tmp_14: String? = FieldRecord.Converters.serializeControlToCompareTo(entity.controlToCompareTo)
        if (_tmp_14 == null) {
          statement.bindNull(51)
        } else {
          statement.bindText(51, _tmp_14)
        }
        // preventUserReportStatus is the last nullable flag before the two columns that get
        // special handling, fieldValue and lastStatus.
        val _tmpPreventUserReportStatus: Boolean? = entity.preventUserReportStatus
        if (_tmpPreventUserReportStatus == null) {
          statement.bindNull(52)
        } else {
          val _tmp_15: Int = if (_tmpPreventUserReportStatus) 1 else 0
          statement.bindLong(52, _tmp_15.toLong())
        }
        // serializeFieldValue's result goes straight to bindText with no null branch, so this
        // column always receives text on insert. The reader also reads it with getText and no
        // isNull check before calling parseFieldValue.
        statement.bindText(53, FieldRecord.Converters.serializeFieldValue(entity.fieldValue))
        // status is not passed to the FieldRecord constructor on read. It is stored in the column
        // lastStatus as the text that encodeStatus gives, so Status.Pending is stored as
        // "Pending", and a null status is stored as NULL.
        val _tmpStatus: AbstractDynamicFieldView.Status? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(54)
        } else {
          statement.bindText(54, encodeStatus(_tmpStatus))
        }
      }
    }
    // UPDATE OR ABORT stops the statement and undoes its changes if any constraint is violated.
    // The WHERE clause matches on `id` with a 55th placeholder, after the 54 SET placeholders that
    // come in the same order as the insert columns.
    this.__updateAdapterOfFieldRecord = object : EntityDeleteOrUpdateAdapter<FieldRecord>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `FieldRecord` SET `isHidden` = ?,`isMandatoryPresented` = ?,`templateId` = ?,`title` = ?,`id` = ?,`type` = ?,`value` = ?,`cols` = ?,`rows` = ?,`order` = ?,`selectedValues` = ?,`values` = ?,`maxlength` = ?,`repeatdirection` = ?,`showinopenmissionclient` = ?,`mandatory` = ?,`readonly` = ?,`pdfFieldName` = ?,`historyItemsCount` = ?,`wspath` = ?,`wsurl` = ?,`ismulti` = ?,`isautocomplete` = ?,`targetControlID` = ?,`filterType` = ?,`wSvalue` = ?,`colspan` = ?,`conditions` = ?,`showinopenmission` = ?,`maxTextLength` = ?,`disable` = ?,`selecte` = ?,`autocompletedatasource` = ?,`searchable` = ?,`wStext` = ?,`showInClient` = ?,`showInReport` = ?,`showInServer` = ?,`xmlNodeName` = ?,`parsedValue` = ?,`sectionHeader` = ?,`isRequired` = ?,`isMobileRequired` = ?,`dataItem` = ?,`extenders` = ?,`assetTypeId` = ?,`updateTime` = ?,`setAsTitlename` = ?,`searchableField` = ?,`previewImageURL` = ?,`controlToCompareTo` = ?,`preventUserReportStatus` = ?,`fieldValue` = ?,`lastStatus` = ? WHERE `id` = ?"

      // Binds indices 1 to 54 exactly as the insert adapter's bind does, then binds the id once
      // more for the WHERE clause. Any change to one bind routine must be made in the other.
      protected override fun bind(statement: SQLiteStatement, entity: FieldRecord) {
        val _tmp: Int = if (entity.isHidden) 1 else 0
        statement.bindLong(1, _tmp.toLong())
        val _tmp_1: Int = if (entity.isMandatoryPresented) 1 else 0
        statement.bindLong(2, _tmp_1.toLong())
        statement.bindLong(3, entity.templateId.toLong())
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTitle)
        }
        // The id written back into the `id` column is the same value that index 55 matches, so the
        // row keeps its key. For id 7 the statement sets id = 7 WHERE id = 7.
        statement.bindLong(5, entity.id.toLong())
        statement.bindText(6, entity.type)
        val _tmpValue: String? = entity.`value`
        if (_tmpValue == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpValue)
        }
        val _tmpCols: Int? = entity.cols
        if (_tmpCols == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpCols.toLong())
        }
        val _tmpRows: Int? = entity.rows
        if (_tmpRows == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpRows.toLong())
        }
        statement.bindLong(10, entity.order.toLong())
        val _tmpSelectedValues: String? = entity.selectedValues
        if (_tmpSelectedValues == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSelectedValues)
        }
        // The same serializeValues conversion as on insert, so the stored text for the options
        // list is identical whichever statement writes the row.
        val _tmp_2: String? = FieldRecord.Converters.serializeValues(entity.values)
        if (_tmp_2 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmp_2)
        }
        val _tmpMaxlength: String? = entity.maxlength
        if (_tmpMaxlength == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpMaxlength)
        }
        val _tmpRepeatdirection: String? = entity.repeatdirection
        if (_tmpRepeatdirection == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpRepeatdirection)
        }
        // showInReporter is again written to the showinopenmissionclient column, at the same
        // position 15 that the insert statement uses.
        val _tmpShowInReporter: Boolean? = entity.showInReporter
        if (_tmpShowInReporter == null) {
          statement.bindNull(15)
        } else {
          val _tmp_3: Int = if (_tmpShowInReporter) 1 else 0
          statement.bindLong(15, _tmp_3.toLong())
        }
        val _tmpMandatory: Boolean? = entity.mandatory
        if (_tmpMandatory == null) {
          statement.bindNull(16)
        } else {
          val _tmp_4: Int = if (_tmpMandatory) 1 else 0
          statement.bindLong(16, _tmp_4.toLong())
        }
        val _tmpReadonly: Boolean? = entity.readonly
        if (_tmpReadonly == null) {
          statement.bindNull(17)
        } else {
          val _tmp_5: Int = if (_tmpReadonly) 1 else 0
          statement.bindLong(17, _tmp_5.toLong())
        }
        val _tmpPdfFieldName: String? = entity.pdfFieldName
        if (_tmpPdfFieldName == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpPdfFieldName)
        }
        val _tmpHistoryItemsCount: Int? = entity.historyItemsCount
        if (_tmpHistoryItemsCount == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpHistoryItemsCount.toLong())
        }
        val _tmpWspath: String? = entity.wspath
        if (_tmpWspath == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpWspath)
        }
        val _tmpWsurl: String? = entity.wsurl
        if (_tmpWsurl == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpWsurl)
        }
        val _tmpIsmulti: Boolean? = entity.ismulti
        if (_tmpIsmulti == null) {
          statement.bindNull(22)
        } else {
          val _tmp_6: Int = if (_tmpIsmulti) 1 else 0
          statement.bindLong(22, _tmp_6.toLong())
        }
        val _tmpIsautocomplete: Boolean? = entity.isautocomplete
        if (_tmpIsautocomplete == null) {
          statement.bindNull(23)
        } else {
          val _tmp_7: Int = if (_tmpIsautocomplete) 1 else 0
          statement.bindLong(23, _tmp_7.toLong())
        }
        val _tmpTargetControlID: String? = entity.targetControlID
        if (_tmpTargetControlID == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpTargetControlID)
        }
        val _tmpFilterType: String? = entity.filterType
        if (_tmpFilterType == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpFilterType)
        }
        val _tmpWSvalue: String? = entity.wSvalue
        if (_tmpWSvalue == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpWSvalue)
        }
        val _tmpColspan: String? = entity.colspan
        if (_tmpColspan == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpColspan)
        }
        val _tmpConditions: String? = entity.conditions
        if (_tmpConditions == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpConditions)
        }
        val _tmpShowinopenmission: String? = entity.showinopenmission
        if (_tmpShowinopenmission == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpShowinopenmission)
        }
        val _tmpMaxTextLength: String? = entity.maxTextLength
        if (_tmpMaxTextLength == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpMaxTextLength)
        }
        val _tmpDisable: String? = entity.disable
        if (_tmpDisable == null) {
          statement.bindNull(31)
        } else {
          statement.bindText(31, _tmpDisable)
        }
        val _tmpSelecte: String? = entity.selecte
        if (_tmpSelecte == null) {
          statement.bindNull(32)
        } else {
          statement.bindText(32, _tmpSelecte)
        }
        val _tmpAutocompletedatasource: String? = entity.autocompletedatasource
        if (_tmpAutocompletedatasource == null) {
          statement.bindNull(33)
        } else {
          statement.bindText(33, _tmpAutocompletedatasource)
        }
        val _tmpSearchable: String? = entity.searchable
        if (_tmpSearchable == null) {
          statement.bindNull(34)
        } else {
          statement.bindText(34, _tmpSearchable)
        }
        val _tmpWStext: String? = entity.wStext
        if (_tmpWStext == null) {
          statement.bindNull(35)
        } else {
          statement.bindText(35, _tmpWStext)
        }
        val _tmpShowInClient: Boolean? = entity.showInClient
        if (_tmpShowInClient == null) {
          statement.bindNull(36)
        } else {
          val _tmp_8: Int = if (_tmpShowInClient) 1 else 0
          statement.bindLong(36, _tmp_8.toLong())
        }
        val _tmpShowInReport: Boolean? = entity.showInReport
        if (_tmpShowInReport == null) {
          statement.bindNull(37)
        } else {
          val _tmp_9: Int = if (_tmpShowInReport) 1 else 0
          statement.bindLong(37, _tmp_9.toLong())
        }
        val _tmpShowInServer: Boolean? = entity.showInServer
        if (_tmpShowInServer == null) {
          statement.bindNull(38)
        } else {
          val _tmp_10: Int = if (_tmpShowInServer) 1 else 0
          statement.bindLong(38, _tmp_10.toLong())
        }
        val _tmpXmlNodeName: String? = entity.xmlNodeName
        if (_tmpXmlNodeName == null) {
          statement.bindNull(39)
        } else {
          statement.bindText(39, _tmpXmlNodeName)
        }
        val _tmpParsedValue: String? = entity.parsedValue
        if (_tmpParsedValue == null) {
          statement.bindNull(40)
        } else {
          statement.bindText(40, _tmpParsedValue)
        }
        val _tmpSectionHeader: String? = entity.sectionHeader
        if (_tmpSectionHeader == null) {
          statement.bindNull(41)
        } else {
          statement.bindText(41, _tmpSectionHeader)
        }
        val _tmpIsRequired: Boolean? = entity.isRequired
        if (_tmpIsRequired == null) {
          statement.bindNull(42)
        } else {
          val _tmp_11: Int = if (_tmpIsRequired) 1 else 0
          statement.bindLong(42, _tmp_11.toLong())
        }
        val _tmpIsMobileRequired: Boolean? = entity.isMobileRequired
        if (_tmpIsMobileRequired == null) {
          statement.bindNull(43)
        } else {
          val _tmp_12: Int = if (_tmpIsMobileRequired) 1 else 0
          statement.bindLong(43, _tmp_12.toLong())
        }
        val _tmpDataItem: String? = entity.dataItem
        if (_tmpDataItem == null) {
          statement.bindNull(44)
        } else {
          statement.bindText(44, _tmpDataItem)
        }
        // The extenders text here comes from the same converter as on insert, so a row that is
        // updated reads back the same way as one that is inserted.
        val _tmp_13: String? = FieldRecord.Converters.serializeExtenders(entity.extenders)
        if (_tmp_13 == null) {
          statement.bindNull(45)
        } else {
          statement.bindText(45, _tmp_13)
        }
        val _tmpAssetTypeId: String? = entity.assetTypeId
        if (_tmpAssetTypeId == null) {
          statement.bindNull(46)
        } else {
          statement.bindText(46, _tmpAssetTypeId)
        }
        val _tmpUpdateTime: String? = entity.updateTime
        if (_tmpUpdateTime == null) {
          statement.bindNull(47)
        } else {
          statement.bindText(47, _tmpUpdateTime)
        }
        val _tmpSetAsTitlename: String? = entity.setAsTitlename
        if (_tmpSetAsTitlename == null) {
          statement.bindNull(48)
        } else {
          statement.bindText(48, _tmpSetAsTitlename)
        }
        val _tmpSearchableField: String? = entity.searchableField
        if (_tmpSearchableField == null) {
          statement.bindNull(49)
        } else {
          statement.bindText(49, _tmpSearchableField)
        }
        val _tmpPreviewImageURL: String? = entity.previewImageURL
        if (_tmpPreviewImageURL == null) {
          statement.bindNull(50)
        } else {
          statement.bindText(50, _tmpPreviewImageURL)
        }
        val _tmp_14: String? = FieldRecord.Converters.serializeControlToCompareTo(entity.controlToCompareTo)
        if (_tmp_14 == null) {
          statement.bindNull(51)
        } else {
          statement.bindText(51, _tmp_14)
        }
        val _tmpPreventUserReportStatus: Boolean? = entity.preventUserReportStatus
        if (_tmpPreventUserReportStatus == null) {
          statement.bindNull(52)
        } else {
          val _tmp_15: Int = if (_tmpPreventUserReportStatus) 1 else 0
          statement.bindLong(52, _tmp_15.toLong())
        }
        // As on insert, the fieldValue text is bound with no null branch.
        statement.bindText(53, FieldRecord.Converters.serializeFieldValue(entity.fieldValue))
        val _tmpStatus: AbstractDynamicFieldView.Status? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(54)
        } else {
          // The status is stored with the same enum-name text as on insert, so decodeStatus
          // accepts rows written by either statement.
          statement.bindText(54, encodeStatus(_tmpStatus))
        }
        // Fills the 55th placeholder, the WHERE `id` = ? filter, so the statement changes only
        // rows whose id equals this record's id. If no row has that id, no row is changed.
        statement.bindLong(55, entity.id.toLong())
      }
    }
  }

  /**
   * Maps each of the eight Status constants to its own name as text. The when has no else branch,
   * so adding a constant to Status stops compilation here until a mapping is added, and
   * decodeStatus then needs the matching text.
   */
  private fun encodeStatus(_value: AbstractDynamicFieldView.Status): String = when (_value) {
      Status.None -> "None"
      Status.Progress -> "Progress"
      Status.Pending -> "Pending"
      Status.Success -> "Success"
      Status.Fail -> "Fail"
      Status.Invalid -> "Invalid"
      Status.Abort -> "Abort"
      Status.Mandatory -> "Mandatory"
    }

  /**
   * The inverse of encodeStatus. Matching is exact and case-sensitive, so "pending" or any other
   * unlisted text throws IllegalArgumentException. Because it runs inside the read loop, one bad
   * lastStatus value makes getFieldsForTemplate fail with no partial list.
   */
  private fun decodeStatus(_value: String): AbstractDynamicFieldView.Status = when (_value) {
      "None" -> Status.None
      "Progress" -> Status.Progress
      "Pending" -> Status.Pending
      "Success" -> Status.Success
      "Fail" -> Status.Fail
      "Invalid" -> Status.Invalid
      "Abort" -> Status.Abort
      "Mandatory" -> Status.Mandatory
      else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " +
          _value)
    }

  /**
   * Runs as a suspend call on a writable connection inside a transaction, so the whole list is
   * committed together, or none of it is if one insert throws. It returns one row id per record,
   * in list order; an empty list gives an empty array.
   */
  public override suspend fun insertFields(lansaVex: List<FieldRecord>): LongArray = performSuspending(__db, false, true) { _connection ->
    val _result: LongArray = __insertAdapterOfFieldRecord.insertAndReturnIdsArray(_connection,
        lansaVex)
    // The array is the lambda's value, which performSuspending returns to the caller.
    _result
  }

  /**
   * Blocking, unlike the other two operations: it runs on the caller's thread as a write in a
   * transaction and returns only after the delete has finished.
   */
  public override  fun clear(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM fieldRecord"
    // use closes the prepared statement even when step throws. A single step is enough to run a
    // DELETE, which returns no rows.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Returns every stored FieldRecord whose templateId matches, each with its status restored from
   * lastStatus. A template with no rows gives an empty list.
   */
  public override suspend fun getFieldsForTemplate(templateId: Int): List<FieldRecord> {
    // Selects all columns, so the reader looks each column up by name instead of relying on its
    // position in the table.
    val _sql: String = "SELECT * FROM fieldRecord WHERE (fieldRecord.`templateId` = ?)"
    // Opens a read-only connection with no transaction, because this query only reads.
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // The single placeholder takes the template id at index 1; _argIndex is never advanced
        // because there is no second argument.
        _stmt.bindLong(_argIndex, templateId.toLong())
        // All 54 column indices are found once, before the first row, and then reused for every
        // row. getColumnIndexOrThrow throws if a name is missing from the result, for example if
        // the table has no lastStatus column.
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _columnIndexOfIsMandatoryPresented: Int = getColumnIndexOrThrow(_stmt, "isMandatoryPresented")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfCols: Int = getColumnIndexOrThrow(_stmt, "cols")
        val _columnIndexOfRows: Int = getColumnIndexOrThrow(_stmt, "rows")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfSelectedValues: Int = getColumnIndexOrThrow(_stmt, "selectedValues")
        val _columnIndexOfValues: Int = getColumnIndexOrThrow(_stmt, "values")
        val _columnIndexOfMaxlength: Int = getColumnIndexOrThrow(_stmt, "maxlength")
        val _columnIndexOfRepeatdirection: Int = getColumnIndexOrThrow(_stmt, "repeatdirection")
        // The property showInReporter is read from the column showinopenmissionclient, the same
        // column that both write statements fill at position 15.
        val _columnIndexOfShowInReporter: Int = getColumnIndexOrThrow(_stmt,
            "showinopenmissionclient")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfReadonly: Int = getColumnIndexOrThrow(_stmt, "readonly")
        val _columnIndexOfPdfFieldName: Int = getColumnIndexOrThrow(_stmt, "pdfFieldName")
        val _columnIndexOfHistoryItemsCount: Int = getColumnIndexOrThrow(_stmt, "historyItemsCount")
        val _columnIndexOfWspath: Int = getColumnIndexOrThrow(_stmt, "wspath")
        val _columnIndexOfWsurl: Int = getColumnIndexOrThrow(_stmt, "wsurl")
        val _columnIndexOfIsmulti: Int = getColumnIndexOrThrow(_stmt, "ismulti")
        val _columnIndexOfIsautocomplete: Int = getColumnIndexOrThrow(_stmt, "isautocomplete")
        val _columnIndexOfTargetControlID: Int = getColumnIndexOrThrow(_stmt, "targetControlID")
        val _columnIndexOfFilterType: Int = getColumnIndexOrThrow(_stmt, "filterType")
        val _columnIndexOfWSvalue: Int = getColumnIndexOrThrow(_stmt, "wSvalue")
        val _columnIndexOfColspan: Int = getColumnIndexOrThrow(_stmt, "colspan")
        val _columnIndexOfConditions: Int = getColumnIndexOrThrow(_stmt, "conditions")
        val _columnIndexOfShowinopenmission: Int = getColumnIndexOrThrow(_stmt, "showinopenmission")
        val _columnIndexOfMaxTextLength: Int = getColumnIndexOrThrow(_stmt, "maxTextLength")
        val _columnIndexOfDisable: Int = getColumnIndexOrThrow(_stmt, "disable")
        val _columnIndexOfSelecte: Int = getColumnIndexOrThrow(_stmt, "selecte")
        val _columnIndexOfAutocompletedatasource: Int = getColumnIndexOrThrow(_stmt,
            "autocompletedatasource")
        val _columnIndexOfSearchable: Int = getColumnIndexOrThrow(_stmt, "searchable")
        val _columnIndexOfWStext: Int = getColumnIndexOrThrow(_stmt, "wStext")
        val _columnIndexOfShowInClient: Int = getColumnIndexOrThrow(_stmt, "showInClient")
        val _columnIndexOfShowInReport: Int = getColumnIndexOrThrow(_stmt, "showInReport")
        val _columnIndexOfShowInServer: Int = getColumnIndexOrThrow(_stmt, "showInServer")
        val _columnIndexOfXmlNodeName: Int = getColumnIndexOrThrow(_stmt, "xmlNodeName")
        val _columnIndexOfParsedValue: Int = getColumnIndexOrThrow(_stmt, "parsedValue")
        val _columnIndexOfSectionHeader: Int = getColumnIndexOrThrow(_stmt, "sectionHeader")
        val _columnIndexOfIsRequired: Int = getColumnIndexOrThrow(_stmt, "isRequired")
        val _columnIndexOfIsMobileRequired: Int = getColumnIndexOrThrow(_stmt, "isMobileRequired")
        val _columnIndexOfDataItem: Int = getColumnIndexOrThrow(_stmt, "dataItem")
        val _columnIndexOfExtenders: Int = getColumnIndexOrThrow(_stmt, "extenders")
        val _columnIndexOfAssetTypeId: Int = getColumnIndexOrThrow(_stmt, "assetTypeId")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _columnIndexOfSetAsTitlename: Int = getColumnIndexOrThrow(_stmt, "setAsTitlename")
        val _columnIndexOfSearchableField: Int = getColumnIndexOrThrow(_stmt, "searchableField")
        val _columnIndexOfPreviewImageURL: Int = getColumnIndexOrThrow(_stmt, "previewImageURL")
        val _columnIndexOfControlToCompareTo: Int = getColumnIndexOrThrow(_stmt, "controlToCompareTo")
        val _columnIndexOfPreventUserReportStatus: Int = getColumnIndexOrThrow(_stmt,
            "preventUserReportStatus")
        val _columnIndexOfFieldValue: Int = getColumnIndexOrThrow(_stmt, "fieldValue")
        // The index of the column lastStatus is kept for setting status after each FieldRecord is
        // built, because status is not a constructor argument.
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        // Starts empty, so a template with no matching rows returns an empty list, not null.
        val _result: MutableList<FieldRecord> = mutableListOf()
        // step returns true while another row is available, and each pass builds one FieldRecord.
        // With no ORDER BY, rows come back in whatever order SQLite produces; the order column
        // does not set it.
        while (_stmt.step()) {
          val _item: FieldRecord
          val _tmpIsHidden: Boolean
          val _tmp: Int
          // A stored integer is read as Long, narrowed to Int, and treated as true when it is
          // non-zero. For example, 2 reads as true and 0 as false.
          _tmp = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp != 0
          val _tmpIsMandatoryPresented: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsMandatoryPresented).toInt()
          _tmpIsMandatoryPresented = _tmp_1 != 0
          val _tmpTemplateId: Int
          // toInt keeps only the low 32 bits, so a stored 4294967297 would read back as 1; values
          // written from Int properties always fit.
          _tmpTemplateId = _stmt.getLong(_columnIndexOfTemplateId).toInt()
          // isNull is checked before getText, so a NULL title becomes Kotlin null instead of being
          // read as text.
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpType: String
          // type is read with no isNull check, which matches the insert side always binding it as
          // text.
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpValue: String?
          if (_stmt.isNull(_columnIndexOfValue)) {
            _tmpValue = null
          } else {
            _tmpValue = _stmt.getText(_columnIndexOfValue)
          }
          val _tmpCols: Int?
          if (_stmt.isNull(_columnIndexOfCols)) {
            _tmpCols = null
          } else {
            _tmpCols = _stmt.getLong(_columnIndexOfCols).toInt()
          }
          val _tmpRows: Int?
          if (_stmt.isNull(_columnIndexOfRows)) {
            _tmpRows = null
          } else {
            _tmpRows = _stmt.getLong(_columnIndexOfRows).toInt()
          }
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpSelectedValues: String?
          if (_stmt.isNull(_columnIndexOfSelectedValues)) {
            _tmpSelectedValues = null
          } else {
            _tmpSelectedValues = _stmt.getText(_columnIndexOfSelectedValues)
          }
          val _tmpValues: List<FieldRecord.FieldOption>?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfValues)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfValues)
          }
          // parseValues is called even when the column is NULL and then gets null; what it returns
          // in that case is up to the converter.
          _tmpValues = FieldRecord.Converters.parseValues(_tmp_2)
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
          // Nullable flags are read in two steps: the column becomes a nullable Int, and then let
          // maps 0 to false, any other value to true, and leaves null as null.
          val _tmpShowInReporter: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfShowInReporter)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfShowInReporter).toInt()
          }
          // For example, a stored 1 gives true, a stored 0 gives false, and NULL gives null. The
          // null case is not turned into false.
          _tmpShowInReporter = _tmp_3?.let { it != 0 }
          val _tmpMandatory: Boolean?
          val _tmp_4: Int?
          if (_stmt.isNull(_columnIndexOfMandatory)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfMandatory).toInt()
          }
          _tmpMandatory = _tmp_4?.let { it != 0 }
          val _tmpReadonly: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfReadonly)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfReadonly).toInt()
          }
          _tmpReadonly = _tmp_5?.let { it != 0 }
          val _tmpPdfFieldName: String?
          if (_stmt.isNull(_columnIndexOfPdfFieldName)) {
            _tmpPdfFieldName = null
          } else {
            _tmpPdfFieldName = _stmt.getText(_columnIndexOfPdfFieldName)
          }
          val _tmpHistoryItemsCount: Int?
          if (_stmt.isNull(_columnIndexOfHistoryItemsCount)) {
            _tmpHistoryItemsCount = null
          } else {
            _tmpHistoryItemsCount = _stmt.getLong(_columnIndexOfHistoryItemsCount).toInt()
          }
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
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfIsmulti)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfIsmulti).toInt()
          }
          _tmpIsmulti = _tmp_6?.let { it != 0 }
          val _tmpIsautocomplete: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfIsautocomplete)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfIsautocomplete).toInt()
          }
          _tmpIsautocomplete = _tmp_7?.let { it != 0 }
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
          val _tmpShowinopenmission: String?
          if (_stmt.isNull(_columnIndexOfShowinopenmission)) {
            _tmpShowinopenmission = null
          } else {
            _tmpShowinopenmission = _stmt.getText(_columnIndexOfShowinopenmission)
          }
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
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfShowInClient)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfShowInClient).toInt()
          }
          _tmpShowInClient = _tmp_8?.let { it != 0 }
          val _tmpShowInReport: Boolean?
          val _tmp_9: Int?
          if (_stmt.isNull(_columnIndexOfShowInReport)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getLong(_columnIndexOfShowInReport).toInt()
          }
          _tmpShowInReport = _tmp_9?.let { it != 0 }
          val _tmpShowInServer: Boolean?
          val _tmp_10: Int?
          if (_stmt.isNull(_columnIndexOfShowInServer)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getLong(_columnIndexOfShowInServer).toInt()
          }
          _tmpShowInServer = _tmp_10?.let { it != 0 }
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
          val _tmp_11: Int?
          if (_stmt.isNull(_columnIndexOfIsRequired)) {
            _tmp_11 = null
          } else {
            _tmp_11 = _stmt.getLong(_columnIndexOfIsRequired).toInt()
          }
          _tmpIsRequired = _tmp_11?.let { it != 0 }
          val _tmpIsMobileRequired: Boolean?
          val _tmp_12: Int?
          if (_stmt.isNull(_columnIndexOfIsMobileRequired)) {
            _tmp_12 = null
          } else {
            _tmp_12 = _stmt.getLong(_columnIndexOfIsMobileRequired).toInt()
          }
          _tmpIsMobileRequired = _tmp_12?.let { it != 0 }
          val _tmpDataItem: String?
          if (_stmt.isNull(_columnIndexOfDataItem)) {
            _tmpDataItem = null
          } else {
            _tmpDataItem = _stmt.getText(_columnIndexOfDataItem)
          }
          // The extenders text is read as null or text first and then passed to parseExtenders,
          // which mirrors serializeExtenders on the write side.
          val _tmpExtenders: List<FieldRecord.DynamicFieldExtenderType>?
          val _tmpExtendersText: String?
          if (_stmt.isNull(_columnIndexOfExtenders)) {
            _tmpExtendersText = null
          } else {
            _tmpExtendersText = _stmt.getText(_columnIndexOfExtenders)
          }
          _tmpExtenders = FieldRecord.Converters.parseExtenders(_tmpExtendersText)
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
          val _tmpControlToCompareTo: FieldRecord.ControlToCompareTo?
          val _tmp_13: String?
          if (_stmt.isNull(_columnIndexOfControlToCompareTo)) {
            _tmp_13 = null
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfControlToCompareTo)
          }
          // The same read-then-parse order rebuilds controlToCompareTo from its stored text or
          // from null.
          _tmpControlToCompareTo = FieldRecord.Converters.parseControlToCompareTo(_tmp_13)
          val _tmpPreventUserReportStatus: Boolean?
          val _tmp_14: Int?
          if (_stmt.isNull(_columnIndexOfPreventUserReportStatus)) {
            _tmp_14 = null
          } else {
            _tmp_14 = _stmt.getLong(_columnIndexOfPreventUserReportStatus).toInt()
          }
          _tmpPreventUserReportStatus = _tmp_14?.let { it != 0 }
          val _tmpFieldValue: FieldRecord.FieldValue
          val _tmp_15: String
          // fieldValue is read with getText and no isNull check, which matches both write routines
          // always binding text in this column.
          _tmp_15 = _stmt.getText(_columnIndexOfFieldValue)
          _tmpFieldValue = FieldRecord.Converters.parseFieldValue(_tmp_15)
          // The 53 values are passed by position, in the same order as the insert columns without
          // lastStatus. They must follow FieldRecord's constructor parameter order, because a swap
          // between two values of the same type would still compile.
          _item = FieldRecord(_tmpIsHidden,_tmpIsMandatoryPresented,_tmpTemplateId,_tmpTitle,_tmpId,_tmpType,_tmpValue,_tmpCols,_tmpRows,_tmpOrder,_tmpSelectedValues,_tmpValues,_tmpMaxlength,_tmpRepeatdirection,_tmpShowInReporter,_tmpMandatory,_tmpReadonly,_tmpPdfFieldName,_tmpHistoryItemsCount,_tmpWspath,_tmpWsurl,_tmpIsmulti,_tmpIsautocomplete,_tmpTargetControlID,_tmpFilterType,_tmpWSvalue,_tmpColspan,_tmpConditions,_tmpShowinopenmission,_tmpMaxTextLength,_tmpDisable,_tmpSelecte,_tmpAutocompletedatasource,_tmpSearchable,_tmpWStext,_tmpShowInClient,_tmpShowInReport,_tmpShowInServer,_tmpXmlNodeName,_tmpParsedValue,_tmpSectionHeader,_tmpIsRequired,_tmpIsMobileRequired,_tmpDataItem,_tmpExtenders,_tmpAssetTypeId,_tmpUpdateTime,_tmpSetAsTitlename,_tmpSearchableField,_tmpPreviewImageURL,_tmpControlToCompareTo,_tmpPreventUserReportStatus,_tmpFieldValue)
          val _tmpStatus: AbstractDynamicFieldView.Status?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            val _tmp_16: String
            _tmp_16 = _stmt.getText(_columnIndexOfStatus)
            // Unknown text makes decodeStatus throw here, which ends the loop and the whole query.
            _tmpStatus = decodeStatus(_tmp_16)
          }
          // status is assigned after construction, so a NULL lastStatus leaves it null. A row
          // written with any Status constant gets that same constant back.
          _item.status = _tmpStatus
          _result.add(_item)
        }
        // The list is the value of use, so the statement is closed before performSuspending
        // returns the list to the caller.
        _result
      }
    }
  }
}
