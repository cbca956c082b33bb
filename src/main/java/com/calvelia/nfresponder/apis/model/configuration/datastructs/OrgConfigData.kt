/*
 * Holds an organization's configuration entries, parsed from a JSON array into a map keyed by
 * configuration ID, and answers lookups as raw strings, booleans or parsed objects. Each Item
 * converts to and from one JSON object, and toJson rebuilds the array from the map's values.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

import app.json2.JsonBuilder
import json.mapObjects
import app.turn.config.TurnServerResponse
import org.json.JSONArray
import org.json.JSONObject

class OrgConfigData(jsonArray: JSONArray? = null) {
    /**
     * If two array entries share a ConfigurationId, toMap keeps the later one, and an entry
     * without that field is stored under -1. A null array, or a null result from mapObjects,
     * leaves the map empty.
     */
    val items: MutableMap<Int, Item> = jsonArray?.let { array ->
        mapObjects(array) { j -> Item(j).let { item -> Pair(item.configurationId, item) } }?.toMap()?.toMutableMap()
    } ?: mutableMapOf()

    @Deprecated("Used only for creating empty instances inside JUnit tests")
    fun add(configId: Int, item: Item) {
        items.put(configId, item)
    }

    companion object {
        private val valuesThatMeanTrue = setOf("1", "true", "yes")
    }


    @JvmOverloads
    fun flagCheck(id: Int, defaultVal: Boolean = false): Boolean =
        items[id]?.configurationValue?.lowercase()?.run(valuesThatMeanTrue::contains) ?: defaultVal

    operator fun get(id: Int): String? = items[id]?.configurationValue

    inline fun <reified T> getJsonItem(id: Int): T? = items[id].let { item ->
        val json = item?.configurationValue
        @Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY")
        when (T::class) {
            TurnServerResponse::class -> TurnServerResponse.parse(json)
            else -> null
        } as T?
    }

    val isValid get() = items.isNotEmpty()

    @Synchronized
    fun toJson() = items.values.fold(JSONArray()){ jsonList, item -> jsonList.put(item.toJson()) }

    class Item(
        private val organizationId: Int,
        val configurationId: Int,
        val configurationValue: String
    ) {

        constructor(jsonObject: JSONObject) :
                this(
                    organizationId = jsonObject.optInt("OrganizationId", -1),
                    configurationId = jsonObject.optInt("ConfigurationId", -1),
                    configurationValue = jsonObject.optString("ConfigurationValue", "") ?: ""
                )

        fun toJson() = JsonBuilder(
            "OrganizationId" to this@Item.organizationId,
            "ConfigurationId" to this@Item.configurationId,
            "ConfigurationValue" to this@Item.configurationValue
        ).json

        override fun toString(): String = buildString {
            append("{ ")
            append("ConfigurationId: $configurationId, ")
            append("ConfigurationValue: $configurationValue")
            append(" }")
        }
    }
}
