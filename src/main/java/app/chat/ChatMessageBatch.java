/*
 * Pairs a conversation id with a list of chat messages; both are set once in the constructor and
 * kept as given.
 */
package app.chat;

import com.pelberen.sdk.models.chat.ChatMessage;

import java.util.ArrayList;

public class ChatMessageBatch {
    private final String conversationId;
    private final ArrayList messages;

    public ChatMessageBatch(String conversationId, ArrayList<ChatMessage> messages) {
        this.conversationId = conversationId;
        this.messages = messages;
    }
}
