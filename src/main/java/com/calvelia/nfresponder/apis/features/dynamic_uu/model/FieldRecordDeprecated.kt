/*
 * Models one form field from a server payload as a Gson-mapped, Serializable record, and nests a
 * mutable FieldValue that holds the answer given for it. The init block copies the field id into
 * that FieldValue, which ties the answer to its field. fieldType turns the raw type string into a
 * FieldType constant. Converters turns FieldValue objects and option lists into JSON strings and
 * back. Hand-written equals and hashCode cover every constructor property, including the nested
 * FieldValue.
 */
package com.calvelia.nfresponder.apis.features.dynamic_uu.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

class FieldRecordDeprecated(
    @Expose var templateId: Int = -1,
    @Expose @SerializedName("Title") val title: String? = null,
    @Expose @SerializedName("Id") val id: Int = -1,
    @Expose @SerializedName("Type") val type: String = "",
    @Expose @SerializedName("Value") val value: String? = null,
    @Expose @SerializedName("Cols") val cols: Int = 0,
    @Expose @SerializedName("Rows") val rows: Int = 0,
    @Expose @SerializedName("Order") val order: Int = 0,
    @Expose @SerializedName("SelectedValues") val selectedValues: Int = -1,
    @Expose @SerializedName("Values") val values: List<FieldOption>? = null,
    @Expose @SerializedName("Maxlength") val maxlength: String? = "0",
    @Expose @SerializedName("Repeatdirection") val repeatdirection: String? = null,
    @Expose @SerializedName("Showinopenmissionclient") val showinopenmissionclient: Boolean? = null,
    @Expose @SerializedName("Mandatory") val mandatory: Boolean? = false,
    @Expose @SerializedName("Readonly") val readonly: Boolean? = false,
    @Expose @SerializedName("PDFFieldName") val pdfFieldName: String? = "",
    @Expose @SerializedName("HistoryItemsCount") val historyItemsCount: Int = 0,
    @Expose @SerializedName("Wspath") val wspath: String? = null,
    @Expose @SerializedName("Wsurl") val wsurl: String? = null,
    @Expose @SerializedName("Ismulti") val ismulti: Boolean? = false,
    @Expose @SerializedName("Isautocomplete") val isautocomplete: Boolean? = false,
    @Expose @SerializedName("TargetControlID") val targetControlID: String? = null,
    @Expose @SerializedName("FilterType") val filterType: String? = null,
    @Expose @SerializedName("WSvalue") val wSvalue: String? = null,
    @Expose @SerializedName("colspan") val colspan: String? = null,
    @Expose @SerializedName("conditions") val conditions: String? = null,
    @Expose @SerializedName("showinopenmission") val showinopenmission: String? = null,
    @Expose @SerializedName("maxTextLength") val maxTextLength: String? = null,
    @Expose @SerializedName("disable") val disable: String? = null,
    @Expose @SerializedName("Selected") val selecte: String? = null,
    @Expose @SerializedName("autocompletedatasource") val autocompletedatasource: String? = null,
    @Expose @SerializedName("searchable") val searchable: String? = null,
    @Expose @SerializedName("WStext") val wStext: String? = null,
    @Expose @SerializedName("ShowInClient") val showInClient: Boolean? = false,
    @Expose @SerializedName("ShowInReport") val showInReport: Boolean? = false,
    @Expose @SerializedName("ShowInServer") val showInServer: Boolean? = false,
    @Expose @SerializedName("XmlNodeName") val xmlNodeName: String? = null,
    @Expose @SerializedName("ParsedValue") val parsedValue: String? = null,
    @Expose @SerializedName("SectionHeader") val sectionHeader: String? = null,
    @Expose @SerializedName("IsRequired") val isRequired: Boolean? = false,
    @Expose @SerializedName("IsMobileRequired") val isMobileRequired: Boolean? = false,
    @Expose @SerializedName("DataItem") val dataItem: String? = null,
    @Expose @SerializedName("Extenders") val extenders: String? = null,
    @Expose @SerializedName("AssetTypeId") val assetTypeId: String? = null,
    @Expose @SerializedName("UpdateTime") val updateTime: String? = null,
    @Expose @SerializedName("SetAsTitlename") val setAsTitlename: String? = null,
    @Expose @SerializedName("SearchableField") val searchableField: String? = null,
    @Expose @SerializedName("PreviewImageURL") val previewImageURL: String? = null,
    @Expose @SerializedName("ControlToCompareTo") val controlToCompareTo: String? = null,
    @Expose @SerializedName("PreventUserReportStatus") val preventUserReportStatus: Boolean? = false,
    @Expose
    val fieldValue: FieldValue = FieldValue()

) : Serializable {

    // Runs after the constructor properties are assigned, so the nested answer takes this record's
    // id. A FieldValue passed in by the caller has its own id overwritten here.
    init {
        fieldValue.id = id
    }

    // Unknown type names fall back to Label
    val fieldType: FieldType
        get() = FieldType.values().find { this.type.contentEquals(it.typeName) } ?: FieldType.Label

    // One selectable choice from the Values list. As a data class, its equality covers all four
    // properties, and the outer equals relies on that when it compares option lists.
    data class FieldOption(
        @SerializedName("ID") val id: Int = 0,
        @SerializedName("Value") val value: String? = null,
        @SerializedName("OrderId") val orderId: Int = 0,
        @SerializedName("OptionKey") val optionsKey: Int = -1,
    ) : Serializable {
        /**
         * Returns only the option's text, so printing an option shows its label. A null value
         * prints as an empty string rather than "null".
         */
        override fun toString(): String {
            return value ?: ""
        }
    }

    // The mutable answer part of a field. Its JSON keys are Value, SelectedValues, SetAsTitleName
    // and Id. selectedValues is a String here, while the outer record's selectedValues is an Int.
    class FieldValue : Serializable {
        @SerializedName("Value")
        var value: String? = null

        @SerializedName("SelectedValues")
        var selectedValues: String? = null

        @SerializedName("SetAsTitleName")
        var setAsTitleName:Boolean=false

        @SerializedName("Id")
        var id:Int = -1

        /**
         * Two answers are equal when all four properties match; null values match only each other.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FieldValue) return false
            return value == other.value && selectedValues == other.selectedValues &&
                setAsTitleName == other.setAsTitleName && id == other.id
        }

        /**
         * Follows the same 31-multiplier scheme as the outer hashCode and uses the same properties
         * as equals. For example, null value, null selectedValues, false and id 5 give 0, then 0,
         * then 1237 (the JVM hash of false), then 31*1237+5 = 38352.
         */
        override fun hashCode(): Int {
            var result = value?.hashCode() ?: 0
            result = 31 * result + (selectedValues?.hashCode() ?: 0)
            result = 31 * result + setAsTitleName.hashCode()
            result = 31 * result + id
            return result
        }
    }

    // Static JSON helpers; @JvmStatic lets Java callers use them without going through the
    // companion object.
    class Converters {
        companion object {
            /**
             * The shared Gson is created on first use and reused by the first three helpers.
             */
            private val gsonLazy = lazy { Gson() }
            private val gson: Gson by gsonLazy

            @JvmStatic
            fun fieldValueToJson(fieldValue: FieldValue): String {
                return gson.toJson(fieldValue)
            }

            @JvmStatic
            fun valuesToJson(values: List<FieldOption>?): String {
                // Each option is serialized by Gson, parsed back into an org.json JSONObject and
                // added to the array. A null or empty list yields "[]". Option keys come out as
                // ID, Value, OrderId and OptionKey.
                val jsonArray = JSONArray()
                values?.forEach {
                    jsonArray.put(JSONObject(gson.toJson(it)))
                }
                return jsonArray.toString()
            }

            @JvmStatic
            fun fieldValueFromJson(fieldValue: String): FieldValue {
                return gson.fromJson(fieldValue, FieldValue::class.java)
            }

            @JvmStatic
            fun toValues(value: String?): List<FieldOption> {
                // The anonymous TypeToken subclass keeps the List<FieldOption> type argument,
                // which a plain class literal would lose to erasure; without it Gson would not
                // know the element type.
                val listType = object : TypeToken<List<FieldOption>>() {}.type
                return Gson().fromJson(value, listType)
            }
        }
    }

    // The typeName values must match the raw type string exactly, because the lookup uses
    // case-sensitive contentEquals. For example, "TextBox" matches nothing and so falls back to
    // Label.
    enum class FieldType(val typeName: String) {
        Checkbox("checkbox"), TextBox("textbox"), Radio("radio"), Dropdown("dropdown"), Label("label")
    }

    // Lists every property in declaration order. FieldValue does not override toString, so it
    // prints in the default class-and-hash form.
    override fun toString(): String {
        return "FieldRecordDeprecated(templateId=$templateId, title=$title, id=$id, type=$type, value=$value, cols=$cols, rows=$rows, order=$order, selectedValues=$selectedValues, values=$values, maxlength=$maxlength, repeatdirection=$repeatdirection, showinopenmissionclient=$showinopenmissionclient, mandatory=$mandatory, readonly=$readonly, pdfFieldName=$pdfFieldName, historyItemsCount=$historyItemsCount, wspath=$wspath, wsurl=$wsurl, ismulti=$ismulti, isautocomplete=$isautocomplete, targetControlID=$targetControlID, filterType=$filterType, wSvalue=$wSvalue, colspan=$colspan, conditions=$conditions, showinopenmission=$showinopenmission, maxTextLength=$maxTextLength, disable=$disable, selecte=$selecte, autocompletedatasource=$autocompletedatasource, searchable=$searchable, wStext=$wStext, showInClient=$showInClient, showInReport=$showInReport, showInServer=$showInServer, xmlNodeName=$xmlNodeName, parsedValue=$parsedValue, sectionHeader=$sectionHeader, isRequired=$isRequired, isMobileRequired=$isMobileRequired, dataItem=$dataItem, extenders=$extenders, assetTypeId=$assetTypeId, updateTime=$updateTime, setAsTitlename=$setAsTitlename, searchableField=$searchableField, previewImageURL=$previewImageURL, controlToCompareTo=$controlToCompareTo, preventUserReportStatus=$preventUserReportStatus, fieldValue=$fieldValue)"
    }

    // Compares every constructor property in declaration order and returns false at the first
    // difference. Nullable Booleans count null and false as different, so a record parsed with a
    // key missing can differ from one with an explicit false.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FieldRecordDeprecated) return false

        if (templateId != other.templateId) return false
        if (title != other.title) return false
        if (id != other.id) return false
        if (type != other.type) return false
        if (value != other.value) return false
        if (cols != other.cols) return false
        if (rows != other.rows) return false
        if (order != other.order) return false
        if (selectedValues != other.selectedValues) return false
        // List equality compares the options in order, using the FieldOption data-class equality.
        if (values != other.values) return false
        if (maxlength != other.maxlength) return false
        if (repeatdirection != other.repeatdirection) return false
        if (showinopenmissionclient != other.showinopenmissionclient) return false
        if (mandatory != other.mandatory) return false
        if (readonly != other.readonly) return false
        if (pdfFieldName != other.pdfFieldName) return false
        if (historyItemsCount != other.historyItemsCount) return false
        if (wspath != other.wspath) return false
        if (wsurl != other.wsurl) return false
        if (ismulti != other.ismulti) return false
        if (isautocomplete != other.isautocomplete) return false
        if (targetControlID != other.targetControlID) return false
        if (filterType != other.filterType) return false
        if (wSvalue != other.wSvalue) return false
        if (colspan != other.colspan) return false
        if (conditions != other.conditions) return false
        if (showinopenmission != other.showinopenmission) return false
        if (maxTextLength != other.maxTextLength) return false
        if (disable != other.disable) return false
        if (selecte != other.selecte) return false
        if (autocompletedatasource != other.autocompletedatasource) return false
        if (searchable != other.searchable) return false
        if (wStext != other.wStext) return false
        if (showInClient != other.showInClient) return false
        if (showInReport != other.showInReport) return false
        if (showInServer != other.showInServer) return false
        if (xmlNodeName != other.xmlNodeName) return false
        if (parsedValue != other.parsedValue) return false
        if (sectionHeader != other.sectionHeader) return false
        if (isRequired != other.isRequired) return false
        if (isMobileRequired != other.isMobileRequired) return false
        if (dataItem != other.dataItem) return false
        if (extenders != other.extenders) return false
        if (assetTypeId != other.assetTypeId) return false
        if (updateTime != other.updateTime) return false
        if (setAsTitlename != other.setAsTitlename) return false
        if (searchableField != other.searchableField) return false
        if (previewImageURL != other.previewImageURL) return false
        if (controlToCompareTo != other.controlToCompareTo) return false
        if (preventUserReportStatus != other.preventUserReportStatus) return false
        // Compared by content through FieldValue.equals, so two records with separate but
        // identical answers still count as equal.
        if (fieldValue != other.fieldValue) return false

        return true
    }

    // Uses the same properties as equals, so equal records always hash alike. Each step multiplies
    // by 31 and adds the next property's hash; a null property adds 0, and Int overflow wraps
    // silently.
    override fun hashCode(): Int {
        var result = templateId.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + cols.hashCode()
        result = 31 * result + rows.hashCode()
        result = 31 * result + order.hashCode()
        // selectedValues is a non-null Int here, so it needs no null fallback, unlike the nullable
        // properties around it.
        result = 31 * result + selectedValues.hashCode()
        result = 31 * result + (values?.hashCode() ?: 0)
        result = 31 * result + (maxlength?.hashCode() ?: 0)
        result = 31 * result + (repeatdirection?.hashCode() ?: 0)
        result = 31 * result + (showinopenmissionclient?.hashCode() ?: 0)
        result = 31 * result + (mandatory?.hashCode() ?: 0)
        result = 31 * result + (readonly?.hashCode() ?: 0)
        result = 31 * result + (pdfFieldName?.hashCode() ?: 0)
        result = 31 * result + historyItemsCount.hashCode()
        result = 31 * result + (wspath?.hashCode() ?: 0)
        result = 31 * result + (wsurl?.hashCode() ?: 0)
        result = 31 * result + (ismulti?.hashCode() ?: 0)
        result = 31 * result + (isautocomplete?.hashCode() ?: 0)
        result = 31 * result + (targetControlID?.hashCode() ?: 0)
        result = 31 * result + (filterType?.hashCode() ?: 0)
        result = 31 * result + (wSvalue?.hashCode() ?: 0)
        result = 31 * result + (colspan?.hashCode() ?: 0)
        result = 31 * result + (conditions?.hashCode() ?: 0)
        result = 31 * result + (showinopenmission?.hashCode() ?: 0)
        result = 31 * result + (maxTextLength?.hashCode() ?: 0)
        result = 31 * result + (disable?.hashCode() ?: 0)
        result = 31 * result + (selecte?.hashCode() ?: 0)
        result = 31 * result + (autocompletedatasource?.hashCode() ?: 0)
        result = 31 * result + (searchable?.hashCode() ?: 0)
        result = 31 * result + (wStext?.hashCode() ?: 0)
        result = 31 * result + (showInClient?.hashCode() ?: 0)
        result = 31 * result + (showInReport?.hashCode() ?: 0)
        result = 31 * result + (showInServer?.hashCode() ?: 0)
        result = 31 * result + (xmlNodeName?.hashCode() ?: 0)
        result = 31 * result + (parsedValue?.hashCode() ?: 0)
        result = 31 * result + (sectionHeader?.hashCode() ?: 0)
        result = 31 * result + (isRequired?.hashCode() ?: 0)
        result = 31 * result + (isMobileRequired?.hashCode() ?: 0)
        result = 31 * result + (dataItem?.hashCode() ?: 0)
        result = 31 * result + (extenders?.hashCode() ?: 0)
        result = 31 * result + (assetTypeId?.hashCode() ?: 0)
        result = 31 * result + (updateTime?.hashCode() ?: 0)
        result = 31 * result + (setAsTitlename?.hashCode() ?: 0)
        result = 31 * result + (searchableField?.hashCode() ?: 0)
        result = 31 * result + (previewImageURL?.hashCode() ?: 0)
        result = 31 * result + (controlToCompareTo?.hashCode() ?: 0)
        result = 31 * result + (preventUserReportStatus?.hashCode() ?: 0)
        // Adds the nested answer's content hash last, matching the content comparison that equals
        // uses for it.
        result = 31 * result + fieldValue.hashCode()
        return result
    }
}
