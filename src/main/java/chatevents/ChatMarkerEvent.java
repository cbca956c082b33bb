package chatevents;

import com.pelberen.sdk.models.chat.ChatConversationMessageState;
import java.util.Date;
import org.jxmpp.jid.Jid;

/**
 * A chat marker (received, displayed) for a sent message; the state may be replaced by the stored one.
 */
public class ChatMarkerEvent {
    public final String messageId;
    public final Jid from;
    public ChatConversationMessageState state;
    public final Date timestamp;

    public ChatMarkerEvent(String messageId, Jid from, ChatConversationMessageState state, Date timestamp) {
        this.messageId = messageId;
        this.from = from;
        this.state = state;
        this.timestamp = timestamp;
    }

    public String getMessageId() {
        return messageId;
    }

    public Jid getFrom() {
        return from;
    }

    public ChatConversationMessageState getState() {
        return state;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
