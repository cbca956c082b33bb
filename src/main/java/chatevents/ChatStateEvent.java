package chatevents;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * A participant of a chat is writing, paused or left (XEP-0085).
 */
public class ChatStateEvent {
    public final String chatId;
    public final ChatState chatState;
    public final String sender;

    public ChatStateEvent(String chatId, ChatState chatState, String sender) {
        this.chatId = chatId;
        this.chatState = chatState;
        this.sender = sender;
    }

    public String getChatId() {
        return chatId;
    }

    public ChatState getChatState() {
        return chatState;
    }

    public String getSender() {
        return sender;
    }
}
