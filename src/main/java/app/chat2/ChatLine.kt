package app.chat2

import com.calvelia.nfresponder.apis.model.log_chat.ChatSource
import java.util.Date

class ChatLine(
    val contentId: String,
    source: ChatSource,
    private var userName: String,
    message: String,
    date: Date?,
    /**
     * The user who sent the chat line.
     */
    val userId: Long,
) {
    var source: ChatSource = source
        private set

    var message: String = message
        private set

    var date: Date? = date
        private set

    /**
     * Copies information from the given chat line to this object.
     *
     * @param other the chat line to copy from.
     */
    fun copyFrom(other: ChatLine): ChatLine {
        // Only the mutable fields are copied; contentId and userId stay unchanged. The same
        // instance is returned so calls can be chained.
        source = other.source
        userName = other.userName
        message = other.message
        date = other.date
        return this
    }

    override fun toString(): String {
        return "ChatLine(contentId='$contentId', userId=$userId, source=$source, userName=$userName, message=$message, date=$date)"
    }
}
