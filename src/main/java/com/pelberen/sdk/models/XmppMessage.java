package com.pelberen.sdk.models;

import android.location.Location;

import com.pelberen.sdk.models.chat.ChatAttachmentType;
import com.pelberen.sdk.models.chat.ChatConversationMessageState;
import com.pelberen.sdk.models.contacts.MucAffiliation;

import org.jivesoftware.smack.packet.Message;

import java.util.Date;
import java.util.Set;

/**
 * A chat message as received over XMPP, before it is stored as a ChatMessage. The attachment
 * fields are filled only when the message carries an out-of-band file.
 */
public class XmppMessage {
    private String threadId;
    private String from;
    private String groupId;
    private String destination;
    private boolean outgoing;
    private MucAffiliation affiliation;
    private boolean defaultRead;
    private String fromDisplayName;
    private Date date;
    private String messageId;
    private ChatConversationMessageState chatConversationMessageState;
    private String message;
    private Set<Message.Body> bodies;
    private Location location;
    private boolean splash;
    private boolean forward;
    private ChatAttachmentType chatAttachmentType;
    private String fileName;
    private String downloadUrl;
    private String playbackUrl;
    private long attachmentSize = -1L;
    private int attachmentDuration;
    private int mediaWidth;
    private int mediaHeight;
    private String transcription;
    private String videoThumbnailUrl;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public MucAffiliation getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(MucAffiliation affiliation) {
        this.affiliation = affiliation;
    }

    public boolean isDefaultRead() {
        return defaultRead;
    }

    public void setDefaultRead(boolean defaultRead) {
        this.defaultRead = defaultRead;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public void setFromDisplayName(String fromDisplayName) {
        this.fromDisplayName = fromDisplayName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public ChatConversationMessageState getChatConversationMessageState() {
        return chatConversationMessageState;
    }

    public void setChatConversationMessageState(ChatConversationMessageState chatConversationMessageState) {
        this.chatConversationMessageState = chatConversationMessageState;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<Message.Body> getBodies() {
        return bodies;
    }

    public void setBodies(Set<Message.Body> bodies) {
        this.bodies = bodies;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isSplash() {
        return splash;
    }

    public void setSplash(boolean splash) {
        this.splash = splash;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public ChatAttachmentType getChatAttachmentType() {
        return chatAttachmentType;
    }

    public void setChatAttachmentType(ChatAttachmentType chatAttachmentType) {
        this.chatAttachmentType = chatAttachmentType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public long getAttachmentSize() {
        return attachmentSize;
    }

    public void setAttachmentSize(long attachmentSize) {
        this.attachmentSize = attachmentSize;
    }

    public int getAttachmentDuration() {
        return attachmentDuration;
    }

    public void setAttachmentDuration(int attachmentDuration) {
        this.attachmentDuration = attachmentDuration;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public void setMediaWidth(int mediaWidth) {
        this.mediaWidth = mediaWidth;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public void setMediaHeight(int mediaHeight) {
        this.mediaHeight = mediaHeight;
    }

    public String getTranscription() {
        return transcription;
    }

    public void setTranscription(String transcription) {
        this.transcription = transcription;
    }

    public String getVideoThumbnailUrl() {
        return videoThumbnailUrl;
    }

    public void setVideoThumbnailUrl(String videoThumbnailUrl) {
        this.videoThumbnailUrl = videoThumbnailUrl;
    }
}
