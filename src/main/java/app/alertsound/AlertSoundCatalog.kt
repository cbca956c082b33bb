/*
 * Holds alert sounds that are read from and written to JSON under an "Items" array, each with an
 * id, a name and a URL under fixed keys. Reading a catalog replaces the whole array. rebaseUrls
 * and replaceExtension then change the URLs in place and return the catalog, so calls can be
 * chained. Sounds with a positive id count as playable.
 */
package app.alertsound

import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject

class AlertSoundCatalog : JsonSerializable {
    class AlertSound(
        var soundId: Long = -1,
        var soundName: String? = "",
        var soundUrl: String? = ""
    ) : JsonSerializable {
        companion object {
            private const val KEY_SOUND_ID: String = "SoundId"
            private const val KEY_SOUND_NAME: String = "SoundName"
            private const val KEY_SOUND_URL: String = "SoundUrl"
        }

        override fun fromJson(jsonParser: JsonParser2): AlertSound {
            // Each getter uses the current field as its default, so a missing key keeps the
            // constructor value; for example, soundId stays -1.
            soundId = jsonParser.getLong(KEY_SOUND_ID, soundId)
            soundName = jsonParser.getRawString(KEY_SOUND_NAME, soundName)
            soundUrl = jsonParser.getRawString(KEY_SOUND_URL, soundUrl)
            return this
        }

        fun isPlayable(): Boolean {
            // The default id of -1 and an id of zero both count as not playable.
            return soundId > 0
        }

        fun rebaseUrl(from: String, to: String) {
            // replace swaps every occurrence of from, not just a leading one; a null URL stays
            // null.
            soundUrl = soundUrl?.replace(from, to)
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .putNumber(KEY_SOUND_ID, soundId)
                .putString(KEY_SOUND_NAME, soundName)
                .putString(KEY_SOUND_URL, soundUrl)
                .json
        }
    }

    private var sounds: Array<AlertSound> = emptyArray()

    fun rebaseUrls(from: String, to: String): AlertSoundCatalog {
        // Only sounds whose URL starts with from are passed on; sounds with a null URL are
        // skipped.
        sounds.asSequence()
            .filter { it.soundUrl?.startsWith(from) == true }
            .forEach { it.rebaseUrl(from, to) }
        return this
    }

    /**
     * Changes the extension of every sound URL ending in [from] to [to], e.g. ".wav" to ".mp3".
     */
    fun replaceExtension(from: String, to: String): AlertSoundCatalog {
        sounds.asSequence()
            .filter { it.soundUrl?.endsWith(from) == true }
            .forEach { it.soundUrl = it.soundUrl?.removeSuffix(from) + to }
        return this
    }

    override fun fromJson(jsonParser: JsonParser2): AlertSoundCatalog {
        val arr = jsonParser.getArrayParser("Items")
        // The array has one slot per JSON item, so indexes match the input; a failed item becomes
        // a sound with id -1, which is unplayable.
        sounds = Array(arr.length()) { index ->
            // Items that fail to parse fall back to an empty sound
            try {
                AlertSound().fromJson(arr.getParser(index))
            } catch (e: Exception) {
                null
            } ?: AlertSound()
        }
        return this
    }

    fun hasSounds(): Boolean {
        return sounds.isNotEmpty()
    }

    val playableSounds: List<AlertSound>
        get() = sounds.filter { it.isPlayable() }

    fun getSoundNames(): Array<CharSequence> {
        // A null name becomes an empty string, giving exactly one entry per sound in array order.
        return Array(sounds.size) { sounds[it].soundName ?: "" }
    }

    /**
     * Writes under the same "Items" key that fromJson reads.
     */
    override fun toJson(): JSONObject = JsonBuilder().putSerializables("Items", sounds).json
}
