/*
 * Keeps one sound choice per alert type, plus a timer period, and reads and writes them as JSON.
 * Each SoundEntry is a single sound tied to a type, and the outer class stores one entry per
 * AlertSoundType in an EnumMap. Both construction and fromJson end in applyDefaults. It fills
 * every type that lacks a valid entry with a shared ding or siren entry built from the constructor
 * URIs, so after either call every type has an entry.
 */
package com.calvelia.nfresponder.apis.model.alert_model

import android.net.Uri
import android.util.SparseArray
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import java.util.EnumMap
import org.json.JSONObject

class AlertSoundSettings(
    defaultAlertUri: Uri,
    defaultDingUri: Uri
): JsonSerializable {
    class SoundEntry : JsonSerializable {
        var type = AlertSoundType.NONE
            private set
        var soundId = -1L
            private set
        var name = ""
            private set
        var path = ""
            private set
        var url = Uri.EMPTY
            private set

        override fun fromJson(jsonParser: JsonParser2) = apply {
            val typeId = jsonParser.getInt("SoundNotificationType", -1)
            // The lookup holds only the selectable types. An unknown id, or the id of NONE,
            // SILENCE or NEW_MESSAGE_P1, leaves the type as NONE, which makes the entry invalid.
            type = Companion.typeLookup.value[typeId] ?: AlertSoundType.NONE
            soundId = jsonParser.getLong("SoundId", soundId)
            name = jsonParser.getStringOrDefault("SoundName", name)
            path = stripAudioExtension(jsonParser.getStringOrDefault("SoundPath", name))
            url = Uri.parse(stripAudioExtension(jsonParser.getStringOrDefault("SoundUrl", "")))
        }

        fun withSoundId(soundId: Long) = apply { this.soundId = soundId }
        fun withName(soundName: String) = apply { this.name = soundName }
        fun withPath(soundPath: String) = apply { this.path = soundPath }
        fun withUrl(soundUrl: Uri) = apply { url = soundUrl }

        /**
         * Entries from createSound keep type NONE, so they never pass this check.
         */
        fun isValid() = type != AlertSoundType.NONE
            && url.toString().isNotEmpty()
            && name.isNotEmpty()
            && path.isNotEmpty()

        override fun toJson(): JSONObject = JsonBuilder()
            .putNumber("SoundNotificationType", type.kindIdInServer)
            .putNumber("SoundId", soundId)
            .putString("SoundName", name)
            .putString("SoundPath", path)
            .putString("SoundUrl", url.toString())
            .json

        companion object {
            /**
             * Built once, on first use, and maps a server kind id to its type for the values from
             * getSelectableValues.
             */
            private val typeLookup = lazy {

                val table = SparseArray<AlertSoundType>()
                AlertSoundType.getSelectableValues().forEach { table.put(it.kindIdInServer, it) }
                table
            }
        }
    }

    private fun createSound(url : Uri, soundName : String) = SoundEntry()
        .withSoundId(-1)
        .withName(soundName)
        .withPath(soundName)
        .withUrl(url)

    private val defaultDingSound = createSound(defaultDingUri, "Device Default")
    private val defaultAlertSound = createSound(defaultAlertUri, "Siren")

    var timerPeriod: Long = 30000
    private val soundsByType = EnumMap<AlertSoundType, SoundEntry>(AlertSoundType::class.java)

    /**
     * Ding types fall back to the device-default entry and all other types to the siren entry;
     * every type shares those same two instances.
     */
    private fun applyDefaults() {
        //Initialize defaults
        AlertSoundType.values().forEach {
            if (soundsByType[it]?.isValid() != true) {
                if (it.ding && soundsByType[it]?.isValid() != true)
                    soundsByType[it] = defaultDingSound
                else
                    soundsByType[it] = defaultAlertSound
            }
        }
    }

    override fun fromJson(jsonParser: JsonParser2) = apply {
        timerPeriod = jsonParser.getLong("TimerPeriod", timerPeriod)
        val soundsList = jsonParser.getArrayParser("UserSounds").parseAll(SoundEntry::class.java)
        soundsByType.clear()
        // SILENCE first gets a blank entry, then loaded sounds overwrite entries by their type;
        // this blank entry is invalid, so applyDefaults replaces it.
        soundsByType[AlertSoundType.SILENCE] = SoundEntry()
        soundsList.forEach { soundsByType[it.type] = it }
        applyDefaults()
    }

    fun getSound(type: AlertSoundType?): SoundEntry? {
        return if (type != null) soundsByType[type] else null
    }

    fun hasAllSounds(): Boolean {
        // applyDefaults gives every enum value a key, NONE included, so this holds after
        // construction and after fromJson.
        return soundsByType.size == AlertSoundType.values().size
    }

    fun putSound(type: AlertSoundType, entry: SoundEntry)
        = apply { soundsByType[type] = entry }

    override fun toJson(): JSONObject {
        return JsonBuilder()
            .putNumber("TimerPeriod", timerPeriod)
            .putList("UserSounds", soundsByType.values.filter { it.isValid() })
            .json
    }

    companion object {
        /**
         * Replaces every ".wav" occurrence, not just a suffix: "a.wav" becomes "a.mp3".
         */
        private fun stripAudioExtension(source : String) = source.replace(".wav", ".mp3")
    }

    init {
        // Kotlin runs initializers in declaration order, and this block comes last, so the default
        // entries and the map already exist when it runs.
        applyDefaults()
    }
}
