/*
 * Holds a list of chat conversations passed to the constructor and returns that same list object
 * from its getter.
 */
package app.chat;

import com.pelberen.sdk.models.chat.ChatConversation;

import java.util.List;

public class ChatConversationList {
    private final List conversations;

    public ChatConversationList(List<ChatConversation> conversations) {
        this.conversations = conversations;
    }

    public List<ChatConversation> getConversations() {
        return this.conversations;
    }
}
