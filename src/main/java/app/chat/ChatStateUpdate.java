/*
 * Ties a Smack chat state to its sender and conversation, all final; the constructor order is
 * sender, state, then conversation id.
 */
package app.chat;

import org.jivesoftware.smackx.chatstates.ChatState;

public class ChatStateUpdate {
    public final String conversationId;
    public final ChatState state;
    public final String senderId;

    public ChatStateUpdate(String senderId, ChatState state, String conversationId) {
        this.senderId = senderId;
        this.state = state;
        this.conversationId = conversationId;
    }
}
