/*
 * Turns one FieldRecordDeprecated into the 51 bound values of an INSERT OR REPLACE statement for
 * the FieldRecordDeprecated table. Room's EntityInsertAdapter prepares the statement from
 * createQuery. It then calls bind once per record when the DAO's insertRecords passes a list.
 * Placeholder numbers in bind follow the column list in createQuery one to one. Inserting,
 * removing or reordering a column means renumbering every later bind call and updating the DAO's
 * read and the update adapter to match.
 */
package app.lansavex

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

/**
 * Declares no fields of its own. The DAO keeps a single instance and reuses it for every insert.
 */
public class FieldRecordInsertionAdapter :
    EntityInsertAdapter<FieldRecordDeprecated>() {
    /**
     * With INSERT OR REPLACE, a row that clashes with an existing one on a primary-key or unique
     * constraint deletes that row and takes its place, so re-inserting an existing record
     * overwrites it instead of throwing. Column names are quoted with backticks because some, such
     * as order and values, are SQL keywords.
     */
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `FieldRecordDeprecated` (`templateId`,`title`,`id`,`type`,`value`,`cols`,`rows`,`order`,`selectedValues`,`values`,`maxlength`,`repeatdirection`,`showinopenmissionclient`,`mandatory`,`readonly`,`pdfFieldName`,`historyItemsCount`,`wspath`,`wsurl`,`ismulti`,`isautocomplete`,`targetControlID`,`filterType`,`wSvalue`,`colspan`,`conditions`,`showinopenmission`,`maxTextLength`,`disable`,`selecte`,`autocompletedatasource`,`searchable`,`wStext`,`showInClient`,`showInReport`,`showInServer`,`xmlNodeName`,`parsedValue`,`sectionHeader`,`isRequired`,`isMobileRequired`,`dataItem`,`extenders`,`assetTypeId`,`updateTime`,`setAsTitlename`,`searchableField`,`previewImageURL`,`controlToCompareTo`,`preventUserReportStatus`,`fieldValue`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Placeholders are numbered from 1 in column order, so templateId is 1 and fieldValue is 51.
     * Each of the 51 gets either bindNull or a typed bind on every call, so no value from the
     * previous record in a batch is left behind.
     */
    protected override fun bind(statement: SQLiteStatement, entity: FieldRecordDeprecated) {
        // Int properties widen to Long without loss. They read back unchanged through the DAO's
        // getLong and toInt.
        statement.bindLong(1, entity.templateId.toLong())
        val _tmpTitle = entity.title
        if (_tmpTitle == null) {
            statement.bindNull(2)
        } else {
            statement.bindText(2, _tmpTitle)
        }
        statement.bindLong(3, entity.id.toLong())
        // type is bound with bindText and has no null branch, because the property is a non-null
        // String.
        statement.bindText(4, entity.type)
        val _tmpValue = entity.value
        if (_tmpValue == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpValue)
        }
        statement.bindLong(6, entity.cols.toLong())
        statement.bindLong(7, entity.rows.toLong())
        statement.bindLong(8, entity.order.toLong())
        statement.bindLong(9, entity.selectedValues.toLong())
        // values first goes through Converters.valuesToJson. If that returns null, the column gets
        // NULL, and the DAO later passes that null back to Converters.toValues on read.
        val _tmp = FieldRecordDeprecated.Converters.valuesToJson(entity.values)
        if (_tmp == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmp)
        }
        val _tmpMaxlength = entity.maxlength
        if (_tmpMaxlength == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpMaxlength)
        }
        val _tmpRepeatdirection = entity.repeatdirection
        if (_tmpRepeatdirection == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmpRepeatdirection)
        }
        val _tmpShowinopenmissionclient = entity.showinopenmissionclient
        if (_tmpShowinopenmissionclient == null) {
            statement.bindNull(13)
        } else {
            // true is stored as 1, false as 0 and null as SQL NULL. These three states read back
            // in the DAO as true, false and null.
            statement.bindLong(13, if (_tmpShowinopenmissionclient) 1L else 0L)
        }
        val _tmpMandatory = entity.mandatory
        if (_tmpMandatory == null) {
            statement.bindNull(14)
        } else {
            statement.bindLong(14, if (_tmpMandatory) 1L else 0L)
        }
        val _tmpReadonly = entity.readonly
        if (_tmpReadonly == null) {
            statement.bindNull(15)
        } else {
            statement.bindLong(15, if (_tmpReadonly) 1L else 0L)
        }
        val _tmpPdfFieldName = entity.pdfFieldName
        if (_tmpPdfFieldName == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _tmpPdfFieldName)
        }
        // historyItemsCount is a non-null Int, so it is bound without a null branch, between the
        // nullable pdfFieldName and wspath.
        statement.bindLong(17, entity.historyItemsCount.toLong())
        val _tmpWspath = entity.wspath
        if (_tmpWspath == null) {
            statement.bindNull(18)
        } else {
            statement.bindText(18, _tmpWspath)
        }
        val _tmpWsurl = entity.wsurl
        if (_tmpWsurl == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, _tmpWsurl)
        }
        val _tmpIsmulti = entity.ismulti
        if (_tmpIsmulti == null) {
            statement.bindNull(20)
        } else {
            statement.bindLong(20, if (_tmpIsmulti) 1L else 0L)
        }
        val _tmpIsautocomplete = entity.isautocomplete
        if (_tmpIsautocomplete == null) {
            statement.bindNull(21)
        } else {
            statement.bindLong(21, if (_tmpIsautocomplete) 1L else 0L)
        }
        val _tmpTargetControlID = entity.targetControlID
        if (_tmpTargetControlID == null) {
            statement.bindNull(22)
        } else {
            statement.bindText(22, _tmpTargetControlID)
        }
        val _tmpFilterType = entity.filterType
        if (_tmpFilterType == null) {
            statement.bindNull(23)
        } else {
            statement.bindText(23, _tmpFilterType)
        }
        val _tmpWSvalue = entity.wSvalue
        if (_tmpWSvalue == null) {
            statement.bindNull(24)
        } else {
            statement.bindText(24, _tmpWSvalue)
        }
        val _tmpColspan = entity.colspan
        if (_tmpColspan == null) {
            statement.bindNull(25)
        } else {
            statement.bindText(25, _tmpColspan)
        }
        val _tmpConditions = entity.conditions
        if (_tmpConditions == null) {
            statement.bindNull(26)
        } else {
            statement.bindText(26, _tmpConditions)
        }
        // showinopenmission is a nullable String here, not a Boolean, so it is bound with bindText
        // like the other text columns.
        val _tmpShowinopenmission = entity.showinopenmission
        if (_tmpShowinopenmission == null) {
            statement.bindNull(27)
        } else {
            statement.bindText(27, _tmpShowinopenmission)
        }
        val _tmpMaxTextLength = entity.maxTextLength
        if (_tmpMaxTextLength == null) {
            statement.bindNull(28)
        } else {
            statement.bindText(28, _tmpMaxTextLength)
        }
        val _tmpDisable = entity.disable
        if (_tmpDisable == null) {
            statement.bindNull(29)
        } else {
            statement.bindText(29, _tmpDisable)
        }
        val _tmpSelecte = entity.selecte
        if (_tmpSelecte == null) {
            statement.bindNull(30)
        } else {
            statement.bindText(30, _tmpSelecte)
        }
        val _tmpAutocompletedatasource = entity.autocompletedatasource
        if (_tmpAutocompletedatasource == null) {
            statement.bindNull(31)
        } else {
            statement.bindText(31, _tmpAutocompletedatasource)
        }
        val _tmpSearchable = entity.searchable
        if (_tmpSearchable == null) {
            statement.bindNull(32)
        } else {
            statement.bindText(32, _tmpSearchable)
        }
        val _tmpWStext = entity.wStext
        if (_tmpWStext == null) {
            statement.bindNull(33)
        } else {
            statement.bindText(33, _tmpWStext)
        }
        val _tmpShowInClient = entity.showInClient
        if (_tmpShowInClient == null) {
            statement.bindNull(34)
        } else {
            statement.bindLong(34, if (_tmpShowInClient) 1L else 0L)
        }
        val _tmpShowInReport = entity.showInReport
        if (_tmpShowInReport == null) {
            statement.bindNull(35)
        } else {
            statement.bindLong(35, if (_tmpShowInReport) 1L else 0L)
        }
        val _tmpShowInServer = entity.showInServer
        if (_tmpShowInServer == null) {
            statement.bindNull(36)
        } else {
            statement.bindLong(36, if (_tmpShowInServer) 1L else 0L)
        }
        val _tmpXmlNodeName = entity.xmlNodeName
        if (_tmpXmlNodeName == null) {
            statement.bindNull(37)
        } else {
            statement.bindText(37, _tmpXmlNodeName)
        }
        val _tmpParsedValue = entity.parsedValue
        if (_tmpParsedValue == null) {
            statement.bindNull(38)
        } else {
            statement.bindText(38, _tmpParsedValue)
        }
        val _tmpSectionHeader = entity.sectionHeader
        if (_tmpSectionHeader == null) {
            statement.bindNull(39)
        } else {
            statement.bindText(39, _tmpSectionHeader)
        }
        // isRequired at 40 and isMobileRequired at 41 are separate nullable flags, each bound on
        // its own. One can be stored as 1 while the other is NULL.
        val _tmpIsRequired = entity.isRequired
        if (_tmpIsRequired == null) {
            statement.bindNull(40)
        } else {
            statement.bindLong(40, if (_tmpIsRequired) 1L else 0L)
        }
        val _tmpIsMobileRequired = entity.isMobileRequired
        if (_tmpIsMobileRequired == null) {
            statement.bindNull(41)
        } else {
            statement.bindLong(41, if (_tmpIsMobileRequired) 1L else 0L)
        }
        val _tmpDataItem = entity.dataItem
        if (_tmpDataItem == null) {
            statement.bindNull(42)
        } else {
            statement.bindText(42, _tmpDataItem)
        }
        val _tmpExtenders = entity.extenders
        if (_tmpExtenders == null) {
            statement.bindNull(43)
        } else {
            statement.bindText(43, _tmpExtenders)
        }
        val _tmpAssetTypeId = entity.assetTypeId
        if (_tmpAssetTypeId == null) {
            statement.bindNull(44)
        } else {
            statement.bindText(44, _tmpAssetTypeId)
        }
        val _tmpUpdateTime = entity.updateTime
        if (_tmpUpdateTime == null) {
            statement.bindNull(45)
        } else {
            statement.bindText(45, _tmpUpdateTime)
        }
        val _tmpSetAsTitlename = entity.setAsTitlename
        if (_tmpSetAsTitlename == null) {
            statement.bindNull(46)
        } else {
            statement.bindText(46, _tmpSetAsTitlename)
        }
        val _tmpSearchableField = entity.searchableField
        if (_tmpSearchableField == null) {
            statement.bindNull(47)
        } else {
            statement.bindText(47, _tmpSearchableField)
        }
        val _tmpPreviewImageURL = entity.previewImageURL
        if (_tmpPreviewImageURL == null) {
            statement.bindNull(48)
        } else {
            statement.bindText(48, _tmpPreviewImageURL)
        }
        val _tmpControlToCompareTo = entity.controlToCompareTo
        if (_tmpControlToCompareTo == null) {
            statement.bindNull(49)
        } else {
            statement.bindText(49, _tmpControlToCompareTo)
        }
        val _tmpPreventUserReportStatus = entity.preventUserReportStatus
        if (_tmpPreventUserReportStatus == null) {
            statement.bindNull(50)
        } else {
            statement.bindLong(50, if (_tmpPreventUserReportStatus) 1L else 0L)
        }
        // fieldValue is converted with Converters.fieldValueToJson and the result is bound as text
        // with no null branch, so that converter's result type is non-null. The DAO reads the same
        // column back through fieldValueFromJson.
        val _tmp_1 = FieldRecordDeprecated.Converters.fieldValueToJson(entity.fieldValue)
        statement.bindText(51, _tmp_1)
    }
}
