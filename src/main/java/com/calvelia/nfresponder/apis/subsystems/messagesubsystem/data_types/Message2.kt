/*
 * Models a received message with its choices, attachments and per-recipient responses, and
 * converts it to and from JSON through JsonParser2 and JsonBuilder. fromJson accepts two layouts.
 * One is the server's, with ISO date strings. The other is what toJson writes, flagged by
 * isInternalJson and carrying millisecond timestamps, so an object can be stored and reloaded with
 * its times. The nested Attachment, Choice and Response2 classes follow the same JsonSerializable
 * pattern and are parsed from arrays through parseAll. The companion's pickTime is shared by the
 * outer and nested parsers to keep an existing time when a parsed one is missing.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types

import app.date.DateUtils
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject

class Message2 : JsonSerializable {
    var id: Long = -1
    var message: String = ""
    var messageHtml: String = ""
    var header: String = ""
    var messageTimeMs: Long = -1
    var multipleChoices: ArrayList<Choice> = ArrayList()
    var attachments: ArrayList<Attachment> = ArrayList()
    var responses: ArrayList<Response2> = ArrayList()
    /**
     * Long.MAX_VALUE stays as the validity until a parse yields a positive time, because pickTime
     * falls back to the current value.
     */
    var validityTimeMs: Long = Long.MAX_VALUE
    var creatorPictureUrl: String = ""
    var priority: Int = 0
    var recipientsCount: Int = 0
    var kind: MessageKind? = null
    var creatorDisplayName: String = ""
    var requestLocation: Boolean = false
    var requestPhoto: Boolean = false
    var userPhotoUrl: String? = null

    // Transient:
    var selectedResponse: Response2 = Response2()

    /**
     * Caches the match in selectedResponse: once a response with a non-negative id is cached,
     * later calls return it whatever userId is passed. When nothing matches, a new Response2 with
     * id -1 is stored, so the next call searches again. A userId matches on either recipientId or
     * mobileUserId, and the first match in list order wins.
     */
    fun findResponse(userId: Long): Response2 {
        if (!selectedResponse.hasId()) {
            selectedResponse =
                responses.firstOrNull { it.recipientId == userId || it.mobileUserId == userId }
                    ?: Response2()
        }
        return selectedResponse
    }

    override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
        message = jsonParser.getStringOrDefault("Message", "")
        messageHtml = jsonParser.getStringOrDefault("MessageHtml", "")
        header = jsonParser.getStringOrDefault("Header", "")
        multipleChoices = jsonParser.getArrayParser("MultipleChoices").parseAll(Choice::class.java)
        // toJson writes the picture under CreatorIconUrl, so reloading internal JSON reaches the
        // value through this inner default, while a CreatorPictureUrl key takes precedence when
        // present.
        creatorPictureUrl =
            jsonParser.getStringOrDefault("CreatorPictureUrl", jsonParser.getStringOrDefault("CreatorIconUrl", creatorPictureUrl))
        // Absent keys keep the field's current value here, whereas recipientsCount and the
        // internal messageTimeMs reset to fixed defaults instead.
        id = jsonParser.getLong("Id", id)
        priority = jsonParser.getInt("Priority", priority)
        attachments = jsonParser.getArrayParser("UserMessageAttachments").parseAll(Attachment::class.java)
        responses = jsonParser.getArrayParser("UserMessageResponses").parseAll(Response2::class.java)
        recipientsCount = jsonParser.getInt("RecipientsCount", 0)
        kind = MessageKind.fromServerKey(jsonParser.getInt("KindId", -1))
        creatorDisplayName = jsonParser.getStringOrDefault("CreatorDisplayName", creatorDisplayName)
        requestLocation = jsonParser.getBoolean("RequestLocation", requestLocation)
        requestPhoto = jsonParser.getBoolean("RequestPhoto", requestPhoto)
        userPhotoUrl = jsonParser.getRawString("UserPhotoUrl", userPhotoUrl)

        // toJson sets this flag, so reloaded objects read millisecond fields directly, while
        // payloads without it are read from ISO strings.
        if (jsonParser.getBoolean("isInternalJson", false)) {
            messageTimeMs = jsonParser.getLong("MessageTimeStampMs", -1)
            validityTimeMs = jsonParser.getLong("ValidityTimeStampMs", validityTimeMs)
        } else {
            // pickTime keeps the current field when the parsed time is zero or negative:
            // pickTime(0, -1) gives -1, while pickTime(5000, -1) gives 5000.
            messageTimeMs = TimeFallback.pickTime(
                DateUtils.parseIsoToMillis(jsonParser.getStringOrDefault("MessageTime", "")),
                messageTimeMs
            )
            validityTimeMs = TimeFallback.pickTime(
                DateUtils.parseIsoToMillis(jsonParser.getStringOrDefault("Validity", "")),
                validityTimeMs
            )
        }

        return this
    }

    override fun toJson(): JSONObject {
        // Writes the layout read by the isInternalJson branch of fromJson. A null kind is written
        // as MessageKind.NONE's key, and selectedResponse is not written, so a reloaded object
        // starts with no cached response.
        return JsonBuilder()
            .putBoolean("isInternalJson", true)
            .putNumber("Id", id)
            .putString("CreatorIconUrl", creatorPictureUrl)
            .putString("Message", message)
            .putString("MessageHtml", messageHtml)
            .putString("Header", header)
            .putList("MultipleChoices", multipleChoices)
            .putNumber("MessageTimeStampMs", messageTimeMs)
            .putNumber("ValidityTimeStampMs", validityTimeMs)
            .putNumber("Priority", priority)
            .putNumber("RecipientsCount", recipientsCount)
            .putNumber("KindId", if (kind == null) MessageKind.NONE.serverKey else kind!!.serverKey)
            .putList("UserMessageAttachments", attachments)
            .putList("UserMessageResponses", responses)
            .putString("CreatorDisplayName", creatorDisplayName)
            .putBoolean("RequestLocation", requestLocation)
            .putBoolean("RequestPhoto", requestPhoto)
            .putString("UserPhotoUrl", userPhotoUrl)
            .json
    }

    /**
     * thumbnailUrl is never serialized; it is recomputed from fileUrl on every fromJson.
     */
    class Attachment : JsonSerializable {
        var thumbnailUrl: String = ""
        var fileUrl: String? = ""
        var fileName: String = ""

        override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
            fileUrl = jsonParser.getRawString("FileUrl", fileUrl)
            // The regex rewrites the trailing name.extension: ".../photo.jpg" becomes
            // ".../photo_thumb.jpg". A URL not ending in word characters, a dot and word
            // characters is left unchanged, and a null fileUrl gives an empty thumbnail.
            thumbnailUrl =
                if (fileUrl == null) ("")
                else (fileUrl!!.replace(Regex("(\\w+)\\.(\\w+)$"), "$1_thumb.$2"))
            fileName = jsonParser.getStringOrDefault("FileName", fileName)
            return this
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .putString("FileUrl", fileUrl)
                .putString("FileName", fileName)
                .json
        }
    }

    class Choice : JsonSerializable {
        var answerId: Int = -1
        var testId: Int = -1
        var answerText: String = ""

        /**
         * An answerId of -1, both the default and the parse fallback, marks a choice with no id.
         */
        fun hasAnswerId(): Boolean {
            return answerId >= 0
        }

        override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
            // Unlike the outer class, missing keys here reset each field to its default instead of
            // keeping the current value.
            answerId = jsonParser.getInt("AnswerId", -1)
            testId = jsonParser.getInt("TestId", -1)
            answerText = jsonParser.getStringOrDefault("AnswerText", "")
            return this
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .putNumber("AnswerId", answerId)
                .putNumber("TestId", testId)
                .putString("AnswerText", answerText)
                .json
        }
    }

    /**
     * Keeps the status as its raw server code, and status maps it to MessageState on every read.
     */
    class Response2 : JsonSerializable {
        var id: Long = -1
        private var statusCode: Int = MessageState.NONE.serverEnum
        var statusTimeMs: Long = -1
        var answerText: String = ""
        var answerId: Long = -1
        var recipientId: Long = -1
        var mobileUserId: Long = -1
        var pinned: Boolean = false
        var deleted: Boolean = false
        var userPhotoUrl: String? = null

        fun hasId(): Boolean {
            return id >= 0
        }

        /**
         * fromServerState turns unknown codes into NONE, so the getter yields NONE rather than
         * null, and assigning null stores NONE's code.
         */
        var status: MessageState?
            get() = MessageState.fromServerState(statusCode)
            set(userMessageStatus) {
                this.statusCode = (userMessageStatus ?: MessageState.NONE).serverEnum
            }

        override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
            id = jsonParser.getLong("Id", -1)
            statusCode = jsonParser.getInt("UserMessageStatus", MessageState.NONE.serverEnum)
            // Prefers the server's ISO StatusTime, then the StatusTimeStampMs that toJson writes,
            // then the current value.
            statusTimeMs = TimeFallback.pickTime(
                DateUtils.parseIsoToMillis(jsonParser.getStringOrDefault("StatusTime", "")),
                jsonParser.getLong("StatusTimeStampMs", statusTimeMs)
            )
            answerText = jsonParser.getStringOrDefault("AnswerText", answerText)
            answerId = jsonParser.getLong("AnswerId", answerId)
            recipientId = jsonParser.getLong("RecipientId", recipientId)
            mobileUserId = jsonParser.getLong("MobileUserId", mobileUserId)
            pinned = jsonParser.getBoolean("IsPinned", pinned)
            deleted = jsonParser.getBoolean("IsDeleted", deleted)
            userPhotoUrl = jsonParser.getRawString("UserPhotoUrl", userPhotoUrl)
            return this
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .setInvalidValue(-1)
                .putNumber("Id", id)
                .putNumber("UserMessageStatus", statusCode)
                .putNumber("StatusTimeStampMs", statusTimeMs)
                .putString("AnswerText", answerText)
                .putNumber("AnswerId", answerId)
                .putNumber("RecipientId", recipientId)
                .putNumber("MobileUserId", mobileUserId)
                .putBoolean("IsPinned", pinned)
                .putBoolean("IsDeleted", deleted)
                .putString("UserPhotoUrl", userPhotoUrl)
                .json
        }
    }

    /**
     * The private pickTime is reachable from the nested classes too, since they sit inside the
     * same outer class.
     */
    companion object TimeFallback {
        // A non-positive time means it was missing or unparsable.
        private fun pickTime(time: Long, fallback: Long): Long {
            if (time <= 0L) return fallback
            return time
        }
    }
}
