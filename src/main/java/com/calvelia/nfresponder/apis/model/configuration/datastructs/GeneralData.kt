/*
 * Holds key/value settings read from a JSON array of Key/Value objects, and looks them up by a raw
 * string or by a Keys constant. fromJson replaces the contents and toJson writes them back, both
 * synchronized. isValid counts the data as usable only when the TcpUrl or LiveChatUrl2 entry has a
 * value.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

import app.json2.JsonBuilder
import app.json2.JsonParser2
import json.mapObjects
import util.isNotNullOrEmpty
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

class GeneralData {
    // key, item
    private val items = HashMap<String, Item>()

    @Synchronized
    fun fromJson (jsonArray: JSONArray?) : GeneralData{
        // A null array keeps the old settings. Otherwise the map is cleared first, and only one
        // entry survives for each Key.
        if (jsonArray == null) return this
        items.clear()
        items.putAll(mapObjects(jsonArray) {
            val item = Item().fromJson(it)
            Pair(item.key, item)
        })
        return this
    }

    operator fun get (key: String) : String? = items[key]?.value
    /**
     * Looks up the enum's wire string, so Keys.LIVE_CHAT_URL reads the entry whose Key is
     * "LiveChatUrl2".
     */
    operator fun get (key: Keys) : String? = items[key.value]?.value
    val isValid: Boolean
        get () =  isNotNullOrEmpty(get(Keys.TCP_URL)) || isNotNullOrEmpty(get(Keys.LIVE_CHAT_URL))

    @Synchronized
    fun toJson (): JSONArray {
        // fold starts from an empty JSONArray and works because put returns that same array. Items
        // come out in HashMap order, not in input order.
        return items.values.fold(JSONArray()) { ja, item -> ja.put(item.toJson()) }
    }

    enum class Keys (val value: String) {
        TCP_URL("TcpUrl"),
        LIVE_CHAT_URL("LiveChatUrl2"),
        LIVE_CHAT_URL_PATH("LiveChatUrl2Path"),
        VOICE_LAYER_URL("VoiceLayerURL"),
        VOICE_LAYER_APP_ID("VoiceLayerAppId"),
        VOICE_LAYER_MOBILE_KEY("VoiceLayerMobileKey"),
        VOICE_LAYER_MOBILE_SECRET("VoiceLayerMobileSecret"),
        GOOGLE_MAPS_MOBILE_KEY("GmapMobileKey"),
        VOICE_LAYER_FIREBASE_APP_ID("VoiceLayerFirebaseAppId"),
        VOICE_LAYER_FIREBASE_API_KEY("VoiceLayerFirebaseApiKey"),
        VOICE_LAYER_FIREBASE_PROJECT_ID("VoiceLayerFirebaseProjectId")
    }

    class Item {
        /**
         * These annotations serve Gson. fromJson and toJson read and write the same "Key" and
         * "Value" names by hand.
         */
        @SerializedName("Key")
        var key = ""
        @SerializedName("Value")
        var value = ""

        fun fromJson (jsonObject: JSONObject): Item {
            val p = JsonParser2(jsonObject)
            key = p.getStringOrDefault("Key", "")
            value = p.getStringOrDefault("Value", "")
            return this
        }

        fun toJson (): JSONObject = JsonBuilder().putString("Key", key).putString("Value", value).getJson()

        override fun toString(): String = "$key = $value"
    }
}
