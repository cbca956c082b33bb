/*
 * Holds a code table read from a JSON array, indexed by each entry's code id, and writes it back
 * out as a JSON array. fromJson replaces the contents, isValid and all read them, and toJson
 * serializes the current entries. Only fromJson and toJson synchronize on the instance.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

import app.json2.JsonBuilder
import app.json2.JsonParser2
import json.mapObjects
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

class CodeTableData {
    // code-id, item
    private val items = HashMap<Long, Item>()

    @Synchronized
    fun fromJson (jsonArray: JSONArray?) : CodeTableData {
        // A null array keeps the previous entries. A non-null empty array clears them, so isValid
        // turns false.
        if (jsonArray == null) return this
        items.clear()
        mapObjects(jsonArray) {
            Item(it)
        }.forEach {
            // Entries that share a CodeId overwrite one another, so the last one in the array
            // wins.
            items[it.codeId.toLong()] = it
        }
        return this
    }

    val isValid: Boolean
        get () = items.isNotEmpty()

    val all: Collection<Item>
        /**
         * Returns the live view of the map's values, not a copy, so a later fromJson changes what
         * callers hold.
         */
        get () =items.values

    @Synchronized
    fun toJson (): JSONArray {
        val ja = JSONArray()
        items.values.forEach { ja.put(it.toJson()) }
        return ja
    }

    /**
     * Every field is read from the JSONObject once, at construction. The private ones are kept
     * only so that toJson can write them back.
     */
    class Item (jsonObject: JSONObject) {
        var iconUrl = ""
        var description = ""
        var codeId : Int
        var codeTableId : Int
        private var businessRule1 = ""
        private var businessRule2 = ""
        private var audioUrl = ""
        private var organizationId : Int
        private var codeTableDataId :  String
        private var delateId : Int

        init {
            val p = JsonParser2(jsonObject)
            organizationId = p.getInt("OrganizationId", -1)
            codeId = p.getInt("CodeId", -1)
            codeTableId = p.getInt("CodeTableId", -1)
            codeTableDataId = p.getRawString("CodeTableDataId", "") ?: ""
            delateId = p.getInt("DelateId", -1)
            businessRule1 = p.getStringOrDefault("BusinessRule1", "")
            businessRule2 = p.getStringOrDefault("BusinessRule2", "")
            audioUrl = p.getStringOrDefault("AudioUrl", "")
            iconUrl = p.getStringOrDefault("IconUrl", "")
            description = p.getStringOrDefault("Description", "")
        }

        fun toJson (): JSONObject {
            // Uses the same key names that init reads, so the output can be passed back to the
            // constructor.
            return JsonBuilder()
                .putNumber("OrganizationId", organizationId)
                .putNumber("CodeId", codeId)
                .putNumber("CodeTableId", codeTableId)
                .putString("CodeTableDataId", codeTableDataId)
                .putNumber("DelateId", delateId)
                .putString("BusinessRule1", businessRule1)
                .putString("BusinessRule2", businessRule2)
                .putString("AudioUrl", audioUrl)
                .putString("IconUrl", iconUrl)
                .putString("Description", description)
                .getJson()
        }
    }
}
