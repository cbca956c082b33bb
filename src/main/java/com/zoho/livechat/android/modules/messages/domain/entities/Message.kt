package com.zoho.livechat.android.modules.messages.domain.entities

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One entry of a live chat conversation: a visitor or operator text, a file, a bot card or an info line.
 */
data class Message(
    val conversationId: String?,
    val visitorId: String?,
    val chatId: String,
    val messageType: Type,
    val status: Status,
    val id: String,
    val uniqueID: String,
    val content: String? = null,
    val attachment: Attachment? = null,
    val meta: Meta? = null,
    val clientTime: Long = 0L,
    val serverTime: Long = 0L,
    val sender: String? = null,
    val displayName: String? = null,
    val senderResult: MessageResult? = null,
    val displayMessage: Boolean = true,
    val isSelected: Boolean = false,
    val shouldShowOperatorImage: Boolean = false,
    val isFromUTS: Boolean = false,
    val sender_: String? = null,
    val comment: String? = null,
    val extras: Extras? = null,
    val respondedMessage: RespondedMessage? = null,
    val repliedMessage: Message? = null,
    val replyTo: RespondedMessage? = null,
    val isTyping: Boolean = false,
    val isBot: Boolean = false,
    val isBotAttender: Boolean = false,
    val isLastMessage: Boolean = false,
    val hasComment: Boolean = false,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val isForm: Boolean = false,
    val labelResId: Int? = null,
    val cuid: String? = null,
    val externalId: String? = null,
    val inputFileIds: List<String>? = null,
    val infoMessage: InfoMessage? = null,
    val position: Position? = null,
    val sequenceId: Long? = null,
) {
    val chid: String get() = chatId
    /** The key a message is known by before its chat has an id: its conversation's id. */
    val acknowledgementKey: String? get() = conversationId
    val message: String? get() = content
    val data: String? get() = content
    val type: Type get() = messageType
    val date: Long get() = if (serverTime > 0L) serverTime else clientTime
    val repliedMessageId: String? get() = (replyTo ?: respondedMessage)?.repliedMessageId
    val isInputCard: Boolean get() = meta?.inputCard != null
    val isDepartmentForm: Boolean get() = meta?.isFormMessage == true && messageType == Type.WidgetSingleSelection
    val isUnImplementedCard: Boolean get() = messageType == Type.Unknown
    /** A message sent together with others, whose ids its extras list. */
    val isChainedMessage: Boolean get() = !extras?.chainedMessageIds.isNullOrEmpty()
    /** Whether the message has been seen (for a voice message: played) by the one it was sent to. */
    val isRead: Boolean get() = status == Status.Seen

    /** Client time as hours and minutes in the device's locale, e.g. "09:41". */
    fun getFormattedClientTime(): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(if (clientTime > 0L) clientTime else serverTime))

    /** Whether [other] stands for the same message: same id, or the same client-side unique id. */
    fun isSameMessage(other: Message?): Boolean =
        other != null && (other.id == id || (uniqueID.isNotEmpty() && other.uniqueID == uniqueID))

    enum class Type(val value: String) {
        Text("text"),
        Question("question"),
        ReopenQuestion("reopen_question"),
        File("file"),
        Image("image"),
        Video("video"),
        Audio("audio"),
        Article("article"),
        Feedback("feedback"),
        InlineForm("inline_form"),
        InfoMessage("info"),
        LoadMore("load_more"),
        WidgetSlider("widget_slider"),
        WidgetRangeSlider("widget_range_slider"),
        WidgetSingleSelection("widget_single_selection"),
        WidgetMultiSelect("widget_multi_select"),
        WidgetInputName("widget_input_name"),
        WidgetInputEmail("widget_input_email"),
        WidgetInputPhone("widget_input_tel"),
        WidgetInputUrl("widget_input_url"),
        WidgetInputPassword("widget_input_password"),
        WidgetInputDropdown("widget_input_dropdown"),
        WidgetFileUpload("widget_file_upload"),
        WidgetVideo("widget_video"),
        WidgetImage("widget_image"),
        WidgetLinks("widget_links"),
        WidgetArticles("widget_articles"),
        WidgetLocation("widget_location"),
        WidgetCalendar("widget_calendar"),
        WidgetTimeSlots("widget_timeslots"),
        WidgetDateTimeSlots("widget_date_timeslots"),
        WidgetHappinessRating("widget_happiness_rating"),
        WidgetStarRating("widget_star_rating"),
        WidgetLikeRating("widget_like_rating"),
        Unknown("unknown");

        companion object {
            @JvmStatic
            fun fromValue(value: String?): Type = values().firstOrNull { it.value == value } ?: Unknown
        }
    }

    enum class Status(val code: Int) {
        Sending(1),
        Uploading(2),
        Sent(3),
        Delivered(4),
        Seen(5),
        Failure(6);

        companion object {
            @JvmStatic
            fun fromCode(code: Int?): Status = values().firstOrNull { it.code == code } ?: Sent

            /** Whether a message in [status] failed to reach the server. */
            @JvmStatic
            fun isFailed(status: Status?): Boolean = status == Failure
        }
    }

    enum class Position { Top, Bottom }

    /** Name and avatar of the one who sent a message. */
    data class MessageResult(val name: String?, val avatar: Any? = null) {
        companion object {
            /** The sender named [name], shown with their initials. */
            @JvmStatic
            fun from(name: String?): MessageResult = MessageResult(name, extensions.AvatarUtil.getAvatar(name))
        }
    }

    /** The message that a reply refers to. */
    data class RespondedMessage(
        val type: String? = null,
        val value: String? = null,
        val meta: Meta? = null,
        val repliedMessageId: String? = null,
        val repliedMessageType: Type? = null,
        val repliedMessageContent: String? = null,
        val repliedMessageAttachment: Attachment? = null,
        val repliedSenderId: String? = null,
        val repliedSenderName: String? = null,
        val repliedSenderType: String? = null,
        val uniqueID: String? = null,
    )

    data class User(val id: String?, val name: String?, val imageUrl: String? = null)

    data class InfoMessage(val mode: String?, val operationUser: User? = null, val targetUser: User? = null)

    /** Data kept on the device alongside a message, such as the local copy of a file. */
    data class Extras(
        val localFilePath: String? = null,
        val localFileSize: Long? = null,
        val mediaDuration: Long? = null,
        val clientGeneratedId: String? = null,
        val chainedMessageIds: List<String>? = null,
        val uploadFileType: UploadFileType? = null,
    ) {
        /** The media duration as m:ss, or null when there is none. */
        val mediaDurationText: String?
            get() = mediaDuration?.let { String.format(Locale.getDefault(), "%d:%02d", it / 60000, (it / 1000) % 60) }
    }

    data class Attachment(
        val fileName: String? = null,
        val url: String? = null,
        val mimeType: String? = null,
        val size: Long = 0L,
        val imageid: String? = null,
        val blurImage: String? = null,
        val displayName: String? = null,
        val date: Long = 0L,
        val file: String? = null,
        val element: String? = null,
        val rating: Int? = null,
        val ratingMessage: String? = null,
        val feedbackTime: Long = 0L,
        val dimension: Dimension? = null,
        val attachmentType: AttachmentType? = null,
    ) {
        /** A feedback card can be answered for one day after it was sent. */
        fun isFeedbackCardExpired(): Boolean =
            feedbackTime > 0L && System.currentTimeMillis() - feedbackTime > 24L * 60 * 60 * 1000

        data class Dimension(val width: Int, val height: Int)

        enum class AttachmentType { File, Image, Video, Audio, VoiceNote }
    }

    data class Meta(
        val displayCard: DisplayCard? = null,
        val inputCard: InputCard? = null,
        @SerializedName("form_msg") val isFormMessage: Boolean = false,
        val behaviour: String? = null,
        val allowTyping: Boolean = true,
        @SerializedName("hide_input") val hideInput: Boolean = false,
        @SerializedName("typing_delay") val typingDelay: Long = 0L,
        val suggestions: List<String>? = null,
        val handOffConfiguration: Map<String, Any?>? = null,
        val canHandOff: Boolean = false,
        val cardData: Map<String, Any?>? = null,
        val action: String? = null,
        val formField: String? = null,
        val resourceType: String? = null,
        val resourceId: String? = null,
        val resourceTitle: String? = null,
        val creator: User? = null,
        val lastModifier: User? = null,
    ) {
        data class InputCard(
            val type: String? = null,
            val label: String? = null,
            val placeholder: String? = null,
            val value: String? = null,
            val values: List<String>? = null,
            val defaultValue: String? = null,
            val error: String? = null,
            val options: List<String>? = null,
            val minimumSelection: Int = 0,
            val maximumSelection: Int = 0,
            val minimumLimit: Int = 0,
            val maximumLimit: Int = 0,
            val allowedFileExtensions: List<String>? = null,
        ) {
            /** The card's error text as a list (one entry, or none), as the input rows show the first one. */
            val errors: List<String>? get() = error?.takeIf { it.isNotEmpty() }?.let { listOf(it) }

            /** The card's fields as a table, leaving out those that are not set. */
            fun toHashtable(): java.util.Hashtable<String, Any> {
                val table = java.util.Hashtable<String, Any>()
                type?.let { table["type"] = it }
                label?.let { table["label"] = it }
                placeholder?.let { table["placeholder"] = it }
                value?.let { table["value"] = it }
                values?.let { table["values"] = it }
                defaultValue?.let { table["default_value"] = it }
                error?.let { table["error"] = it }
                options?.let { table["options"] = it }
                table["min_selection"] = minimumSelection
                table["max_selection"] = maximumSelection
                return table
            }
        }

        data class DisplayCard(
            val type: String? = null,
            val title: String? = null,
            val subTitle: String? = null,
            val description: String? = null,
            val image: String? = null,
            val imagePosition: String? = null,
            val isHideLabel: Boolean = false,
            val validation: String? = null,
            val linkInfo: LinkInfo? = null,
            val elements: List<Element>? = null,
            val actions: List<Action>? = null,
            val phrases: List<Phrase>? = null,
            val articles: List<Map<String, Any?>>? = null,
        ) {
            /** The address a video card plays. */
            val url: String? get() = linkInfo?.url

            /** How the card's image fills its frame, from [imagePosition]; null when not given. */
            val imagePositionType: ImagePosition? get() = ImagePosition.from(imagePosition)

            enum class ImagePosition(val value: String) {
                Fit("fit"),
                Fill("fill");

                companion object {
                    @JvmStatic
                    fun from(value: String?): ImagePosition? = values().firstOrNull { it.value.equals(value, ignoreCase = true) }
                }
            }

            data class Action(
                val type: String? = null,
                val name: String? = null,
                val label: String? = null,
                val link: String? = null,
                val clientActionName: String? = null,
            )

            data class Element(
                val id: String? = null,
                val title: String? = null,
                val subTitle: String? = null,
                val image: String? = null,
                val actions: List<Action>? = null,
            )

            data class LinkInfo(
                val url: String? = null,
                val title: String? = null,
                val favIconLink: String? = null,
                val thumbnailUrl: String? = null,
                val providerName: String? = null,
                val providerUrl: String? = null,
            )

            data class Phrase(val text: String? = null)
        }
    }

    companion object {
        /** A message built on the device, before the server has assigned anything to it. */
        @JvmStatic
        fun createMessage(
            conversationId: String?, visitorId: String?, chatId: String, type: Type, status: Status, id: Long,
            uniqueID: String, content: String?, clientTime: Long, serverTime: Long, sender: String?,
            displayName: String?, labelResId: Int? = null,
        ): Message = Message(
            conversationId, visitorId, chatId, type, status, id.toString(), uniqueID, content,
            clientTime = clientTime, serverTime = serverTime, sender = sender, displayName = displayName,
            labelResId = labelResId,
        )

        /** As [createMessage], for a message that answers [respondedMessage]. */
        @JvmStatic
        fun createMessage(
            conversationId: String?, visitorId: String?, chatId: String, type: Type, status: Status, id: Long,
            uniqueID: String, content: String?, clientTime: Long, serverTime: Long, sender: String?,
            displayName: String?, respondedMessage: RespondedMessage?,
        ): Message = createMessage(
            conversationId, visitorId, chatId, type, status, id, uniqueID, content, clientTime, serverTime, sender,
            displayName,
        ).copy(respondedMessage = respondedMessage)

        @JvmStatic
        fun create(
            conversationId: String?, visitorId: String?, chatId: String, type: Type, status: Status, id: Long,
            uniqueID: String, content: String?, clientTime: Long, serverTime: Long, sender: String?,
            displayName: String?, meta: Meta?, labelResId: Int? = null,
        ): Message = Message(
            conversationId, visitorId, chatId, type, status, id.toString(), uniqueID, content, meta = meta,
            clientTime = clientTime, serverTime = serverTime, sender = sender, displayName = displayName,
            labelResId = labelResId,
        )
    }
}
