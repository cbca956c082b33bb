/*
 * Maps a message push to and from JSON under the keys Msg, Echo and Purpose. parseJson wraps the
 * text in a parser and fills this object through fromJson, and toJson builds it back through
 * toJsonBuilder. The with methods set the message and purpose in chained calls.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject

/**
 * Typed JSON payload for raw message push notifications.
 *
 * Fields:
 * - `msg` - the message text.
 * - `echo` - the echo flag.
 * - `purpose` - tag describing the purpose of this message.
 */
class MessagePayload2: JsonSerializable {
    private var msg: String? = null
    private var echo = false
    var purpose = ""
        private set

    /**
     * A missing key keeps the field's current value, because that value is passed as the default;
     * echo can change only here.
     */
    override fun fromJson(jsonParser: JsonParser2): MessagePayload2 {
      this.msg = jsonParser.getRawString("Msg", this.msg)
      this.echo = jsonParser.getBoolean("Echo", this.echo)
      // The elvis keeps purpose non-null when the parser returns null.
      this.purpose = jsonParser.getRawString("Purpose", this.purpose) ?: this.purpose
        return this
    }

    fun parseJson(jsonStr: String?): MessagePayload2 {
      return fromJson(JsonParser2(jsonStr))
    }

    fun withMsg(msg: String): MessagePayload2 {
        this.msg = msg
        return this
    }

    fun withPurpose(purpose: String): MessagePayload2 {
        this.purpose = purpose
        return this
    }

    fun toJsonBuilder(): JsonBuilder {
        return JsonBuilder()
                .putString("Msg", msg)
                .putBoolean("Echo", echo)
                .putString("Purpose", purpose)
    }

    override fun toJson(): JSONObject {
        return toJsonBuilder().json
    }

    companion object
}
