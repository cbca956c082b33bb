/*
 * Maps one dynamic form field, as Gson reads it from JSON, into a data class that also carries the
 * field's entered answer in a nested FieldValue. The raw type string is turned into a FieldType,
 * and isValid uses it together with the mandatory flags to decide whether the answer is
 * acceptable. Converters turns the nested options, extenders, comparison target and FieldValue
 * into JSON strings and back, in serialize/parse pairs. The shared empty record is recognised only
 * by its id of -1.
 */
package com.calvelia.nfresponder.apis.features.dynamic.model

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the constructor parameters take part in equals, hashCode and copy. Because FieldValue does
 * not override equals, two records with identical fields but different FieldValue instances
 * compare unequal.
 */
data class FieldRecord(
    @Expose
    var isHidden: Boolean = false,

    @Expose
    var isMandatoryPresented: Boolean = false,

    @Expose
    var templateId: Int = -1,

    @SerializedName("Title")
    @Expose
    val title: String? = null,

    @SerializedName("Id")
    @Expose
    val id: Int = -1,

    @SerializedName("Type")
    @Expose
    val type: String = "",

    @SerializedName("Value")
    @Expose
    var value: String? = null,

    @SerializedName("Cols")
    @Expose
    val cols: Int? = 0,

    @SerializedName("Rows")
    @Expose
    val rows: Int? = 0,

    @SerializedName("Order")
    @Expose
    val order: Int = 0,

    @SerializedName("SelectedValues")
    @Expose
    var selectedValues: String? = "",

    @SerializedName("Values")
    @Expose
    val values: List<FieldOption>? = null,

    @SerializedName("Maxlength")
    @Expose
    val maxlength: String? = "0",

    @SerializedName("Repeatdirection")
    @Expose
    val repeatdirection: String? = null,

    @SerializedName("Showinopenmissionclient")
    @Expose
    val showInReporter: Boolean? = null,

    @SerializedName("Mandatory")
    @Expose
    val mandatory: Boolean? = false,

    @SerializedName("Readonly")
    @Expose
    val readonly: Boolean? = false,

    @SerializedName("PDFFieldName")
    @Expose
    val pdfFieldName: String? = "",

    @SerializedName("HistoryItemsCount")
    @Expose
    val historyItemsCount: Int? = 0,

    @SerializedName("Wspath")
    @Expose
    val wspath: String? = null,

    @SerializedName("Wsurl")
    @Expose
    val wsurl: String? = null,

    @SerializedName("Ismulti")
    @Expose
    val ismulti: Boolean? = false,

    @SerializedName("Isautocomplete")
    @Expose
    val isautocomplete: Boolean? = false,

    @SerializedName("TargetControlID")
    @Expose
    val targetControlID: String? = null,

    @SerializedName("FilterType")
    @Expose
    val filterType: String? = null,

    @SerializedName("WSvalue")
    @Expose
    val wSvalue: String? = null,

    @SerializedName("colspan")
    @Expose
    val colspan: String? = null,

    @SerializedName("conditions")
    @Expose
    val conditions: String? = null,

    @SerializedName("showinopenmission")
    @Expose
    val showinopenmission: String? = null,

    @SerializedName("maxTextLength")
    @Expose
    val maxTextLength: String? = null,

    @SerializedName("disable")
    @Expose
    val disable: String? = null,

    @SerializedName("Selected")
    @Expose
    val selecte: String? = null,

    @SerializedName("autocompletedatasource")
    @Expose
    val autocompletedatasource: String? = null,

    @SerializedName("searchable")
    @Expose
    val searchable: String? = null,

    @SerializedName("WStext")
    @Expose
    val wStext: String? = null,

    @SerializedName("ShowInClient")
    @Expose
    val showInClient: Boolean? = false,

    @SerializedName("ShowInReport")
    @Expose
    val showInReport: Boolean? = false,

    @SerializedName("ShowInServer")
    @Expose
    val showInServer: Boolean? = false,

    @SerializedName("XmlNodeName")
    @Expose
    val xmlNodeName: String? = null,

    @SerializedName("ParsedValue")
    @Expose
    val parsedValue: String? = null,

    @SerializedName("SectionHeader")
    @Expose
    val sectionHeader: String? = null,

    @SerializedName("IsRequired")
    @Expose
    val isRequired: Boolean? = false,

    @SerializedName("IsMobileRequired")
    @Expose
    val isMobileRequired: Boolean? = false,

    @SerializedName("DataItem")
    @Expose
    val dataItem: String? = null,

    @SerializedName("Extenders")
    @Expose
    val extenders: List<DynamicFieldExtenderType>? = null,

    @SerializedName("AssetTypeId")
    @Expose
    val assetTypeId: String? = null,

    @SerializedName("UpdateTime")
    @Expose
    val updateTime: String? = null,

    @SerializedName("SetAsTitlename")
    @Expose
    val setAsTitlename: String? = null,

    @SerializedName("SearchableField")
    @Expose
    val searchableField: String? = null,

    @SerializedName("PreviewImageURL")
    @Expose
    val previewImageURL: String? = null,

    @SerializedName("ControlToCompareTo")
    @Expose
    val controlToCompareTo: ControlToCompareTo? = null,

    @SerializedName("PreventUserReportStatus")
    @Expose
    val preventUserReportStatus: Boolean? = false,

    @Expose
    val fieldValue: FieldValue = FieldValue().also { it.id = id },
) : Serializable {

    // Declared in the body, so it is not part of the data-class equals, hashCode, toString or
    // copy.
    var status: AbstractDynamicFieldView.Status? = null

    companion object {
        /**
         * Built with all defaults, so its id is -1, its type is empty and its fieldValue id is -1.
         */
        private val EMPTY = FieldRecord()

        /**
         * Checks only the id, so any record whose id is -1 counts as empty, not just EMPTY.
         */
        fun isEmptyRecord(fieldRecord: FieldRecord) = (fieldRecord.id == -1)

        /**
         * Every call returns the same instance, so a change to one of its var fields is seen by
         * every caller.
         */
        fun empty(): FieldRecord = EMPTY
    }

    // Reads the nested fieldValue.value, while isMissingRequired reads the top-level value
    // property; the two can disagree.
    fun isValueEmpty(): Boolean {
        return TextUtils.isEmpty(fieldValue.value)
    }

    // isMobileRequired is nullable, so a null counts as not required; a null or "" value counts as
    // missing.
    fun isMissingRequired(): Boolean {
        return isMandatoryPresented && isMobileRequired == true && TextUtils.isEmpty(value)
    }

    val isValid: Boolean
        get() {
            // Unknown type strings also resolve to Label, so they always pass.
            if (fieldType == FieldType.Label) {
                return true
            }

            // A mandatory checkbox is unchecked when its value is "false" in any case. For
            // example, "FALSE" with both flags true gives false, while "true" falls through to the
            // check below and passes.
            if (fieldType == FieldType.Checkbox && fieldValue.value.equals("false", ignoreCase = true) && isMandatoryPresented && isMobileRequired == true) {
                return false
            }

            // Fails only when both flags are set and fieldValue.value is null or empty; if either
            // flag is off, the field is valid.
            return !(isMandatoryPresented && isMobileRequired == true && TextUtils.isEmpty(fieldValue.value))
        }

    // Callers read and write this map. Like status, it is left out of data-class equality.
    val lazyMap: MutableMap<String, String> by lazy {
        // Created on first access and keeps insertion order when iterated.
        LinkedHashMap<String, String>()
    }

    // This also applies when a caller passes its own FieldValue, which the default argument's
    // also-block never sees.
    init {
        // Keep the value's id in sync with the field id
        fieldValue.id = id
    }

    // Recomputed on every read with a linear scan over the entries; nothing is cached.
    val fieldType: FieldType
        get() {
            for (type in FieldType.entries) {
                // The match is exact and case-sensitive. "coordinates" gives Location, but
                // "Checkbox" matches nothing.
                if (type.typeName.contentEquals(this.type)) {
                    return type
                }
            }

            // This fallback also makes isValid treat such fields as always valid.
            return FieldType.Label
        }

    // Holds the user's answer and is serialized on its own by serializeFieldValue.
    class FieldValue : Serializable {
        /**
         * With no SerializedName, Gson uses the property name "hasChanged" as the JSON key.
         */
        @Expose
        var hasChanged: Boolean = false

        @SerializedName("Id")
        @Expose
        var id: Int = -1

        @SerializedName("Value")
        @Expose
        var value: String? = null

        @SerializedName("SelectedValues")
        @Expose
        var selectedValues: String? = null

        /**
         * Private, so it can only be set through JSON and read through toString. Its key
         * "SetAsTitleName" differs in case from the parent's "SetAsTitlename".
         */
        @SerializedName("SetAsTitleName")
        @Expose
        private var setAsTitleName: Boolean = false

        override fun toString(): String {
            return "id=$id, value=$value, selectedValues=$selectedValues, setAsTitleName=$setAsTitleName"
        }
    }

    // One selectable option of a radio, dropdown or multiselect list, read from the "Values"
    // array.
    data class FieldOption(
        @SerializedName(
            value = "ID"
        )
        val id: Int = 0,
        @SerializedName(
            value = "Value"
        )
        val value: String? = null,
        @SerializedName(
            value = "OrderId"
        )
        val orderId: Int = 0,
        @SerializedName(
            value = "OptionKey"
        )
        private val optionsKey: Int = -1
    ) : Serializable {
        /**
         * A null value prints as empty text rather than "null".
         */
        override fun toString(): String = value ?: ""
    }

    // Only compareToId is public; f and field are reachable only through JSON and the generated
    // data-class methods.
    data class ControlToCompareTo(
        @SerializedName(
            value = "f"
        )
        private val f: String,

        @SerializedName(
            value = "CompareToId"
        )
        val compareToId: Int,

        @SerializedName(
            value = "field"
        )
        private val field: String? = null,
    ) : Serializable

    data class DynamicFieldExtenderType(
        @SerializedName(value = "DynamicFieldExtenderType")
        val value: String,
    ) : Serializable

    class Converters {
        companion object {
            /**
             * One Gson instance is created on first use and reused by all converters except
             * parseValues.
             */
            private val gsonLazy: Lazy<Gson> = lazy {
                Gson()
            }

            private val gson
                get() = gsonLazy.value

            @JvmStatic
            fun serializeValues(values: List<FieldOption>?): String {
                // A null list produces "[]", not null or an empty string.
                val array = JSONArray()
                if (values != null) {
                    for (item in values) {
                        // Each option goes through Gson to a JSON string and is then re-parsed
                        // into a JSONObject, so the keys follow the SerializedName annotations
                        // such as "ID" and "OrderId".
                        array.put(JSONObject(gson.toJson(item)))
                    }
                }
                return array.toString()
            }

            @JvmStatic
            fun parseValues(values: String?): List<FieldOption> {
                // Builds a fresh Gson on every call. Gson returns null for null or empty input,
                // which becomes an empty list, so "[]", "" and null all yield no options.
                return Gson().fromJson<List<FieldOption>>(values, object : TypeToken<List<FieldOption>>() {}.getType()) ?: emptyList()
            }

            @JvmStatic
            fun serializeControlToCompareTo(controlToCompareTo: ControlToCompareTo?): String {
                // Null becomes "", which parseControlToCompareTo maps back to the placeholder
                // below.
                return (controlToCompareTo?.let { gson.toJson(it) }) ?: ""
            }

            @JvmStatic
            fun parseControlToCompareTo(controlToCompareTo: String?): ControlToCompareTo {
                // Null or "" input returns ControlToCompareTo("", -1) instead of null. For
                // example, serializing null and parsing the result gives compareToId -1.
                return (controlToCompareTo?.let { gson.fromJson(it, ControlToCompareTo::class.java) }) ?: ControlToCompareTo("", -1)
            }

            @JvmStatic
            fun serializeExtenders(dynamicFieldExtenderType: List<DynamicFieldExtenderType>?): String? {
                // Unlike the other serializers, this one keeps null as null instead of producing a
                // placeholder string.
                return dynamicFieldExtenderType?.let { gson.toJson(it) }
            }

            @JvmStatic
            fun parseExtenders(dynamicFieldExtenderType: String?): List<DynamicFieldExtenderType> {
                return (dynamicFieldExtenderType?.let {
                    // Builds the List<DynamicFieldExtenderType> type at runtime, which gives the
                    // same result as the anonymous TypeToken used in parseValues.
                    val type = TypeToken.getParameterized(List::class.java, DynamicFieldExtenderType::class.java).type
                    gson.fromJson<List<DynamicFieldExtenderType>>(it, type)
                }) ?: emptyList()
            }

            @JvmStatic
            fun serializeFieldValue(fieldValue: FieldValue): String = gson.toJson(fieldValue)

            @JvmStatic
            fun parseFieldValue(fieldValue: String): FieldValue {
                // There is no null fallback here, unlike the other parse methods.
                return gson.fromJson(fieldValue, FieldValue::class.java)
            }
        }
    }

    // fieldType matches records on typeName alone; typeId is not read anywhere in this file.
    enum class FieldType(val typeName: String, val typeId: Int) {
        Checkbox("checkbox", 11),
        TextBox("textbox", 22),
        Radio("radio", 33),
        Dropdown("dropdown", 44),
        Label("label", 55),
        Location("coordinates", 66),
        TextArea("textarea", 77),
        Timestamp("timestamp", 88),
        Datetime("datetime", 99),
        Signature("signature", 111),
        Image("captureimage", 222),
        Barcode("barcode", 333),
        MultiSelect("multiselect", 444),
    }
}
