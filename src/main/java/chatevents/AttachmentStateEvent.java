package chatevents;

import com.pelberen.sdk.models.chat.ChatAttachmentState;

/**
 * Transfer progress of a chat attachment, 0 to 100.
 */
public class AttachmentStateEvent {
    public final String messageId;
    public final String conversationId;
    public final ChatAttachmentState state;
    public final float progress;

    public AttachmentStateEvent(String messageId, String conversationId, ChatAttachmentState state, float progress) {
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.state = state;
        this.progress = progress;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public ChatAttachmentState getState() {
        return state;
    }

    public float getProgress() {
        return progress;
    }
}
