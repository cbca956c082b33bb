/*
 * Carries one message's marker data: conversation id, message id, state and sender, all fixed at
 * construction, plus a map of marker statuses.
 */
package app.chat;

import com.pelberen.sdk.models.chat.ChatConversationMessageState;
import com.pelberen.sdk.models.chat.ChatMarkerStatuses;

import java.util.HashMap;

public class ChatMessageMarkers {
    public final String conversationId;
    /**
     * Keyed by String; unlike the other fields this one is not final, so the whole map can be
     * replaced after construction.
     */
    public HashMap<String, ChatMarkerStatuses.ChatMarkerStatus> markerStatuses;
    public final String messageId;
    public final ChatConversationMessageState state;
    public final String senderId;

    public ChatMessageMarkers(String conversationId, String messageId, ChatConversationMessageState state, String senderId, HashMap<String, ChatMarkerStatuses.ChatMarkerStatus> markerStatuses) {
        this.state = state;
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.senderId = senderId;
        this.markerStatuses = markerStatuses;
    }
}
