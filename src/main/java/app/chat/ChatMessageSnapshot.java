/*
 * Holds two message lists, settled and pending, passed in together; each getter returns the same
 * list object it was given, so changes made through a getter show in the snapshot.
 */
package app.chat;

import com.pelberen.sdk.models.chat.ChatMessage;

import java.util.ArrayList;

public class ChatMessageSnapshot {
    private final ArrayList messages;
    private final ArrayList pendingMessages;
    private boolean pending = false;

    public ChatMessageSnapshot(ArrayList<ChatMessage> messages, ArrayList<ChatMessage> pendingMessages) {
        this.messages = messages;
        this.pendingMessages = pendingMessages;
    }

    public ArrayList<ChatMessage> getMessages() {
        return this.messages;
    }

    public ArrayList<ChatMessage> getPendingMessages() {
        return this.pendingMessages;
    }
}
