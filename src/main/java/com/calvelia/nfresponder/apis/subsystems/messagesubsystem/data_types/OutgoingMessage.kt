/*
 * Base for messages the user composes and sends. Subclasses fix the kind, callers fill the public
 * fields and recipients, and toJson nests everything under a UserMessage object. Recipients come
 * from MessageContactDescriptor and are reduced to an id and a sending type. fromJson reads the
 * same UserMessage section back and replaces the recipient list.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types

import app.date.DateUtils
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject
import app.time2.TimeUtil

abstract class OutgoingMessage : JsonSerializable {
    var message: String? = null
    var messageHtml: String? = null
    var kind: MessageKind = MessageKind.NONE
    var creatorMobileUserId: Long = -1
    var header: String? = null
    var validityTimeMs: Long = -1
    var priority: Int = 1
    var requestLocation: Boolean = false
    private val recipients = ArrayList<RecipientEntry>()

    protected abstract fun initKind()

    /**
     * initKind runs from the base constructor, before the subclass's own property initializers, so
     * an override must not rely on subclass fields.
     */
    init {
        initKind()
    }

    /**
     * Replaces earlier recipients. Descriptors with a null type are dropped, and duplicates are
     * kept.
     */
    fun setRecipients(recipients: Collection<MessageContactDescriptor>) {
        this.recipients.clear()
        this.recipients.addAll(recipients
            .mapNotNull {
                val type = it.type
                if (type != null) RecipientEntry(it.contactId, type) else null
            })
    }

    override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
        val userMessage = jsonParser.getObjectParser("UserMessage")

        kind = MessageKind.fromServerKey(userMessage.getInt("KindId", kind.serverKey))
        header = userMessage.getRawString("Header", header)
        message = userMessage.getRawString("Message", message)
        messageHtml = userMessage.getRawString("MessageHtml", messageHtml)
        validityTimeMs = userMessage.getLong("Validity", validityTimeMs)
        priority = userMessage.getInt("Priority", priority)
        requestLocation = userMessage.getBoolean("RequestLocation", requestLocation)
        recipients.clear()
        recipients
            .addAll(userMessage
                .getArrayParser("MessageRecipients")
                .parseAll(RecipientEntry::class.java)
            )

        return this
    }

    override fun toJson(): JSONObject {
        return buildJson(true)
    }

    /**
     * Any non-null argument adds CreatorMobileUserId; toJson passes true, so the id is written
     * there.
     */
    fun buildJson(removeCreatorMobileUserId: Any?): JSONObject {
        val walker = JsonBuilder()
        val userMessage = JsonBuilder()
            .putNumber("KindId", kind.serverKey)
            .putString("Header", header)
            .putString("Message", message)
            .putString("MessageHtml", messageHtml)
        if (removeCreatorMobileUserId != null) {
            userMessage.putNumber("CreatorMobileUserId", creatorMobileUserId)
        }
        // When TimeUtil.remainingSecondsUntil reports zero or fewer seconds left, Validity is
        // given null instead of a formatted ISO date.
        walker.putBuilder(
            "UserMessage", userMessage
                .putString(
                    "Validity",
                    if (TimeUtil.remainingSecondsUntil(validityTimeMs) <= 0L) null
                    else DateUtils.formatIsoDate(validityTimeMs)
                )
                .putNumber("Priority", priority)
                .putBoolean("RequestLocation", requestLocation)
                .putList("MessageRecipients", recipients)
        )
        return walker.json
    }

    class RecipientEntry(
        recipientId: Long,
        recipientType: MessageContactDescriptor.Type
    ) : JsonSerializable {
        var recipientId: Long = recipientId
        var recipientType: MessageContactDescriptor.Type? = recipientType

        /**
         * An unknown or absent RecipientType gives a null type, which toJson writes back as -1.
         */
        override fun fromJson(jsonParser: JsonParser2): RecipientEntry {
            recipientId = jsonParser.getLong("RecipientId", -1)
            recipientType = MessageContactDescriptor.Type.fromSendingId(
                jsonParser.getInt("RecipientType", -1)
            )
            return this
        }

        override fun toJson(): JSONObject {
            return JsonBuilder(
                "RecipientId" to recipientId,
                "RecipientType" to (recipientType?.sendingId ?: -1),
            ).json
        }
    }
}
