/*
 * Ties a chat state notification to its sender and conversation, all fixed at construction; note
 * that the constructor takes the sender first and the conversation id last.
 */
package app.chat;

import com.pelberen.sdk.models.ChatStateNotification;

public class ChatStateNotificationHolder {
    public final String conversationId;
    public final ChatStateNotification notification;
    public final String senderId;

    public ChatStateNotificationHolder(String senderId, ChatStateNotification notification, String conversationId) {
        this.senderId = senderId;
        this.notification = notification;
        this.conversationId = conversationId;
    }
}
