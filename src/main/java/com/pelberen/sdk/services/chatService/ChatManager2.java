/*
 * Keeps chat conversations and messages for an XMPP messaging layer, stores them through DAOs and
 * publishes changes on the event bus. Incoming batches go from onEvent(XmppMessageBatch) through
 * resolveConversation and createIncomingMessage into the message DAO, and then out as a
 * ChatMessageSnapshot. Outgoing messages enter through sendMessage or sendInteraction, are stored
 * first, and are then passed to dispatchMessage, which picks a location, file, group or one-to-one
 * send on the XmppService. A map of conversations keyed by participant id is shared by most
 * methods, and the DAOs stay null until initDatabases runs, so that call must come before
 * loadConversations and before any send or receive. Messages that cannot go out are marked
 * WaitingForDelivery and resent when a connected event arrives, while marker, typing,
 * attachment-progress and reaction events update the stored records.
 */
package com.pelberen.sdk.services.chatService;

import static com.pelberen.sdk.models.EventBusType.XMPP;
import static com.pelberen.sdk.models.chat.ChatConversationMessageState.Displayed;
import static com.pelberen.sdk.models.chat.ChatConversationMessageState.Received;
import static com.pelberen.sdk.models.chat.ChatConversationMessageState.Sending;
import static com.pelberen.sdk.models.chat.ChatConversationMessageState.WaitingForDelivery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import chatevents.AttachmentStateEvent;
import app.chat.ChatConversationList;
import chatevents.ChatMarkerEvent;
import app.chat.ChatMessageMarkers;
import app.chat.ChatMessageSnapshot;
import app.chat.ChatStateNotificationHolder;
import chatevents.ChatStateEvent;
import app.chat.MessageIdHolder;
import app.chat.MessageReactionHolder;
import app.chat.XmppMessageBatch;

import app.oob.OobExtension;

import com.pelberen.sdk.http.RetrofitManager;
import com.pelberen.sdk.models.ChatStateNotification;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.XmppMessage;
import com.pelberen.sdk.models.chat.ChatAttachment;
import com.pelberen.sdk.models.chat.ChatAttachmentState;
import com.pelberen.sdk.models.chat.ChatAttachmentType;
import com.pelberen.sdk.models.chat.ChatConversation;
import com.pelberen.sdk.models.chat.ChatConversationMessageState;
import com.pelberen.sdk.models.chat.ChatMarkerStatuses;
import com.pelberen.sdk.models.chat.ChatMessage;
import com.pelberen.sdk.models.chat.MessageReaction;
import com.pelberen.sdk.models.chat.SplashMessageState;
import com.pelberen.sdk.models.contacts.Contact;
import com.pelberen.sdk.models.contacts.Group;
import com.pelberen.sdk.models.interactionData.InteractToSend;
import com.pelberen.sdk.services.chatService.chatDbHelper.ChatConversationDao;
import com.pelberen.sdk.services.chatService.chatDbHelper.ChatDbHelper;
import com.pelberen.sdk.services.chatService.chatDbHelper.ChatMessageDao;
import com.pelberen.sdk.services.chatService.chatDbHelper.MessageReactionDao;
import com.pelberen.sdk.services.contactsService.ContactServiceBase;
import com.pelberen.sdk.services.xmpp.XmppService;

import app.contacts.events.ContactsChangedEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.location2.LocationService;

import app.helpers.EventBusRegistry;
import app.helpers.FileUtils;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Localpart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.core2.StatisticsReporter;
import app.core2.SettingsStore;

import app.calls.PttVoipService;

import xmppevents.XmppConnectionStateEvent;

import org.greenrobot.eventbus.Subscribe;

import app.calllog.CallLogService;

/**
 * The service fields below are package-private and are never assigned inside this class, so they
 * must be set from outside before any method that uses them runs.
 */
public class ChatManager2 {

    private static final Logger LOGGER = LoggerFactory.getLogger("ChatService");

    Context context;

    ContactServiceBase contactsService;

    XmppService xmppService;

    PttVoipService pttVoipService;

    SettingsStore settingsStore;

    CallLogService callLogService;

    LocationService locationService;

    ChatAttachmentFileHelper chatAttachmentFileHelper;

    RetrofitManager retrofitManager;

    /**
     * Maps participant id to ChatConversation. createConversation stores entries under the
     * lower-cased id. Writes in createConversation, removeConversation and clearAll are done under
     * synchronized(this), and readers such as findConversationById iterate over a copied list of
     * the values.
     */
    private final HashMap conversations = new HashMap();
    /**
     * Orders each incoming batch by date before it is posted; see MessageDateComparator for how
     * null dates are placed.
     */
    private final MessageDateComparator messageDateComparator = new MessageDateComparator();

    private final HashSet messageIdsBeingProcessed = new HashSet();
    private final HashSet messageKnownIds = new HashSet();
    /**
     * Maps chat id to the sender who is currently composing. Entries are added on a composing
     * event and removed on any other chat state or when the timeout fires.
     */
    private final HashMap composingStates = new HashMap();
    /**
     * Interactions requested while XMPP is not connected and authenticated. resendWaitingMessages
     * drains this list after a connected event.
     */
    private final List interactsToSend = new ArrayList();
    /**
     * Maps message id to its current list of reactions. An entry is removed rather than kept empty
     * when the last reaction goes away.
     */
    private final Map reactionCache = new ConcurrentHashMap();

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * composing timeouts run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The only pending composing timeout. Each chat state event replaces it, so at most one is
     * scheduled at a time.
     */
    private Runnable composingTimeout;

    private Boolean Ready = true;
    private ChatConversationDao chatConversationDao = null;
    private ChatMessageDao chatMessageDao = null;
    private MessageReactionDao messageReactionDao = null;

    private final Runnable resetReadyAction = this::resetReady;
    private final long cacheExpiryMillis = 1000L * 60L * 60L; // 1 hour

    /**
     * Looks up contactId as given, while createConversation stores under the lower-cased id, so
     * callers must pass the lower-cased id to reach a cached entry. The result is still null when
     * createConversation rejects a null id or the insert fails.
     */
    private ChatConversation getOrCreateConversation(String contactId) {
        ChatConversation CC = getCachedConversation(contactId);
        if (CC == null) {
            CC = createConversation(contactId);
        }
        return CC;
    }

    /**
     * Builds a ChatMessage from an XmppMessage and inserts it. It then widens the conversation's
     * date range and unread count in memory only, and the caller must persist the conversation
     * afterwards. It returns null only when conversation is null.
     */
    private ChatMessage createIncomingMessage(XmppMessage im, ChatConversation conversation, Boolean isUnread) {
        ChatMessage chatMessage;
        ChatAttachment chatAttachment = null;
        String from = im.getFrom();

        com.pelberen.sdk.common.logging.Logger.logDebug(LOGGER,
                String.format("XmppIncomingGroupMessageEvent: From: %s", from));

        if (conversation == null) {
            return null;
        }
        String Message = im.getMessage();
        String messageId = im.getMessageId();
        boolean hasPlaybackUrl = !TextUtils.isEmpty(im.getPlaybackUrl());

        // An attachment object is created whenever a type is present. Its URL, size and media
        // fields are copied only when a download or playback URL is non-empty, and the thumbnail
        // URL is copied on its own.
        if (im.getChatAttachmentType() != null) {
            chatAttachment = new ChatAttachment();
            chatAttachment.setChatAttachmentType(im.getChatAttachmentType());
            if (!TextUtils.isEmpty(im.getDownloadUrl()) || hasPlaybackUrl) {
                chatAttachment.setDownloadUrl(im.getDownloadUrl());
                chatAttachment.setPlaybackUrl(im.getPlaybackUrl());
                chatAttachment.setFileName(im.getFileName());
                chatAttachment.setAttachmentSize(im.getAttachmentSize());
                chatAttachment.setDuration(im.getAttachmentDuration());
                chatAttachment.setMediaWidth(im.getMediaWidth());
                chatAttachment.setMediaHeight(im.getMediaHeight());
                chatAttachment.setTranscript(im.getTranscription());
            }
            if (!TextUtils.isEmpty(im.getVideoThumbnailUrl())) {
                chatAttachment.setVideoThumbnailUrl(im.getVideoThumbnailUrl());
            }
        }

        // When the stanza carries no display name, the sender's contact entry supplies one. If
        // neither exists, the name stays empty or null.
        String fromDisplayName = im.getFromDisplayName();
        if (TextUtils.isEmpty(fromDisplayName)) {
            Contact contactFromId = contactsService.getContact(im.getFrom());
            if (contactFromId != null) {
                fromDisplayName = contactFromId.getDisplayName();
            }}

        chatMessage = new ChatMessage();
        chatMessage.setMessage(Message);
        chatMessage.setOutGoing(im.isOutgoing());
        chatMessage.setFromId(im.getFrom());
        chatMessage.setFromDisplayName(fromDisplayName);
        chatMessage.setState(im.getChatConversationMessageState());
        chatMessage.setChatConversation(conversation);
        chatMessage.setExternalId(messageId);
        chatMessage.setChatConversationId(conversation.getStringId());
        chatMessage.setDate(im.getDate());
        chatMessage.setChatAttachment(chatAttachment);
        chatMessage.setLocation(im.getLocation());
        chatMessage.setThreadId(im.getThreadId());
        chatMessage.setSplash(im.isSplash());
        chatMessage.setForward(im.isForward());
        chatMessage.setUnreadMessage(isUnread);
        chatMessage.setAffiliation(im.getAffiliation());
        chatMessage.setBodies(im.getBodies());
        // splash messages older than a week are dismissed right away
        if (im.isSplash() && im.getDate() != null && im.getDate().before(new Date(System.currentTimeMillis() - 604800000L))) {
            chatMessage.setSplashMessageState(SplashMessageState.dismissed);
        }
        // The id is set only when insert returns 0 or more. A failed insert leaves the message
        // without an id, but it is still returned and counted.
        long chatMessageId = chatMessageDao.insert(chatMessage);
        if (chatMessageId > -1) {
            chatMessage.setId(chatMessageId);
        }

        // The range only ever widens, and only when both dates are present. Example: first date
        // 10:00 and a message dated 09:30 make the first date 09:30, while a message at 10:15
        // leaves it unchanged.
        if (im.getDate() != null && conversation.getFirstUpdatedDate() != null) {
            if (im.getDate().getTime() < conversation.getFirstUpdatedDate().getTime())
                conversation.setFirstUpdatedDate(im.getDate());
        }

        if (im.getDate() != null && conversation.getLastUpdatedDate() != null) {
            if (im.getDate().getTime() > conversation.getLastUpdatedDate().getTime())
                conversation.setLastUpdatedDate(im.getDate());
        }

        // The increment happens only on the in-memory conversation. onEvent(XmppMessageBatch)
        // writes it to the database through chatConversationDao.update.
        if (chatMessage.isUnreadMessage()) {
            conversation.setUnreadMessages(conversation.getUnreadMessages() + 1L);
        }

        // Incoming messages are reported with true; sendMessage reports outgoing ones with false.
        if (settingsStore.getSettingsModel().isReportStatistics()) {
            StatisticsReporter.reportChatMessage(true, im.getChatConversationMessageState());
        }

        return chatMessage;
    }

    /**
     * Rejects null reactions, reactions without a message id, and calls made before initDatabases.
     * It then inserts the reaction and reloads that message's cache entry.
     */
    private void saveReaction(MessageReaction messageReaction) {
        if (messageReaction == null || TextUtils.isEmpty(messageReaction.getMessageId()) || messageReactionDao == null)
            return;
        String messageId = messageReaction.getMessageId();
        messageReactionDao.insert(messageReaction);
        refreshReactions(messageId);
    }

    /**
     * Deletes the given sender's reaction on the message, then reloads the cache and notifies
     * listeners the same way saveReaction does.
     */
    private void removeReaction(String messageId, String senderId) {
        if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(senderId) || messageReactionDao == null) {
            return;
        }
        messageReactionDao.deleteByMessageAndSender(messageId, senderId);
        refreshReactions(messageId);
    }

    /**
     * Reloads the reactions from the DAO rather than patching the cache. The MessageIdHolder is
     * posted on the XMPP bus even when the list becomes empty, so listeners also learn of
     * removals.
     */
    private void refreshReactions(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        List<MessageReaction> reactions =
                messageReactionDao.getByMessage(messageId);
        if (!reactions.isEmpty()) {
            reactionCache.put(messageId, reactions);
        } else {
            reactionCache.remove(messageId);
        }
        EventBusRegistry.getBus(XMPP)
                .post(new MessageIdHolder(messageId));
    }

    /**
     * Runs from the composing timeout and reports Paused for the chat and sender captured when the
     * timeout was created.
     */
    private void clearComposingState(ChatStateEvent event) {
        composingStates.remove(event.chatId);
        EventBusRegistry.getDefaultBus()
                .post(new ChatStateNotificationHolder(event.chatId,
                        ChatStateNotification.Paused, event.sender));
    }


    /**
     * Decodes the full image, or for a video its thumbnail file, only to read its width and
     * height. With no usable path, a null decode, or an OutOfMemoryError during decoding, the
     * attachment's dimensions are left unchanged.
     */
    private void loadMediaDimensions(ChatAttachment chatAttachment) {

        Bitmap bitmap;
        try {
            if (chatAttachment.getChatAttachmentType().isImage() && !TextUtils.isEmpty(chatAttachment.getPath())) {
                bitmap = BitmapFactory.decodeFile(chatAttachment.getPath());
            } else if (chatAttachment.getChatAttachmentType().isVideo() && !TextUtils.isEmpty(chatAttachment.getVideoThumbnailPath())) {
                bitmap = BitmapFactory.decodeFile(chatAttachment.getVideoThumbnailPath());
            } else {
                return;
            }
            if (bitmap == null) {
                return;
            }
            chatAttachment.setMediaWidth(bitmap.getWidth());
            chatAttachment.setMediaHeight(bitmap.getHeight());
        } catch (OutOfMemoryError o) {
        }
    }

    /**
     * Sends an already-stored message on one of three paths (location, file attachment, or plain
     * text with an optional OOB URL) and writes the resulting external id and state back to the
     * DAO. The recipient comes only from the cached conversation, so a conversation missing from
     * the cache leaves contact null.
     */
    private void dispatchMessage(ChatMessage chatMessage) {
        ChatAttachment chatAttachment;
        boolean isGroup = false;
        ChatAttachmentType chatAttachmentType = null;
        String filePath = null;
        String contact = null;
        ChatConversation CC = findConversationById(chatMessage.getChatConversationId());
        if (CC != null) {
            contact = CC.getParticipantId();
            chatMessage.setChatConversation(CC);
        }
        chatAttachment = chatMessage.getChatAttachment();
        if (chatMessage.getChatAttachment() != null) {
            chatAttachmentType = chatMessage.getChatAttachment().getChatAttachmentType();
        }
        if (chatMessage.getChatAttachment() != null) {
            filePath = chatMessage.getChatAttachment().getPath();
        }

        // A recipient counts as a group only when the contacts service returns a Group instance
        // for it.
        Contact uContact = contactsService.getContact(contact);
        if (uContact instanceof Group) {
            isGroup = true;
        }
        String result;

        // An OOB extension is built only when the attachment has a download URL, and only the text
        // path attaches it.
        OobExtension.OobExtensionBuilder oobExtBuilder = null;
        if (chatAttachment != null && chatAttachment.getDownloadUrl() != null) {
            oobExtBuilder = new OobExtension.OobExtensionBuilder();
        }

        if (chatAttachment != null) {
            if (chatAttachment.getDownloadUrl() != null) {
                oobExtBuilder.setUrl(chatAttachment.getDownloadUrl());
                oobExtBuilder.setDescription(chatAttachment.getDownloadUrl());
            }
            chatAttachmentType = chatAttachment.getChatAttachmentType();
            if (chatAttachmentType != ChatAttachmentType.location) {
                filePath = chatAttachment.getPath();
            }
        }

        // A location attachment is sent as location data taken from the message itself, not as a
        // file.
        if (chatAttachmentType == ChatAttachmentType.location) {
            //here chatAttachment is a location object
            if (xmppService.isConnectedAndAuthenticated()) {
                result = xmppService.sendLocation(isGroup,
                        contact, chatMessage.getMessage(), chatMessage.getThreadId(),
                        chatMessage.getLocation(), chatMessage.isSplash(), chatMessage.isForward());
                chatMessage.setExternalId(result);
                chatMessage.setState(Sending);
            } else {
                chatMessage.setState(WaitingForDelivery);
            }
            // For one-to-one chats the state depends only on whether an external id exists.
            // Example: connected, but sendLocation returns null, gives Sending from the block
            // above and then WaitingForDelivery here.
            if (!isGroup) {
                if (chatMessage.getExternalId() != null) {
                    chatMessage.setState(Sending);
                } else {
                    //for 1-2-1 message
                    chatMessage.setState(WaitingForDelivery);
                }
            }
        } else if ((filePath != null && !TextUtils.isEmpty(filePath))) {
            if (chatAttachmentType != null && chatAttachmentType.isImage()) {
                File imageFile = new File(filePath);
                File compressedImgFile = FileUtils.compressImage(imageFile);

                if (compressedImgFile != null) {
                    filePath = compressedImgFile.getPath();
                    chatAttachment.setPath(filePath);
                }
            }

            // sendAttachment changes nothing when sendFile returns null, so the message then keeps
            // the state it had on entry, such as WaitingForDelivery from sendMessage.
            if (xmppService.isConnectedAndAuthenticated()) {
                sendAttachment(isGroup, contact, chatMessage);
            } else {
                chatMessage.setState(WaitingForDelivery);
                // The Failed event is posted on the XMPP bus, which this object is registered on,
                // so onEvent(AttachmentStateEvent) also records the Failed state on the stored
                // attachment.
                AttachmentStateEvent progressInfo = new AttachmentStateEvent(chatMessage.getStringId(), contact, ChatAttachmentState.Failed, 0.0f);
                EventBusRegistry.getBus(XMPP).post(progressInfo);
            }
        } else {
            // Unlike the location and file paths, the text path calls the service without first
            // checking the connection, and a null id from the service marks the message
            // WaitingForDelivery.
            if (isGroup) {
                result = xmppService.sendGroupMessage(contact,
                        chatMessage.getMessage(), chatMessage.getLocation(), chatMessage.getThreadId(),
                        chatMessage.isForward(), oobExtBuilder != null ? oobExtBuilder.build() : null);
                chatMessage.setExternalId(result);
                if (result == null) {
                    chatMessage.setState(WaitingForDelivery);
                } else {
                    chatMessage.setState(Sending);
                }
            } else {
                result = xmppService.sendMessageIfReady(contact, chatMessage.getMessage(), chatMessage.getThreadId(),
                        chatMessage.isForward(), chatMessage.getLocation(),
                        oobExtBuilder != null ? oobExtBuilder.build() : null);
                chatMessage.setExternalId(result);
                if (chatMessage.getExternalId() != null) {
                    chatMessage.setState(Sending);
                } else {
                    //for 1-2-1 message
                    chatMessage.setState(WaitingForDelivery);
                }
            }
        }
        // Every path ends here, so the external id and state chosen above are always written back.
        // This includes messages that sendAttachment has already updated.
        chatMessageDao.update(chatMessage);
    }

    private void resetReady() {
        this.Ready = true;
    }

    /**
     * Resends every stored WaitingForDelivery message. For each message whose state changed, it
     * posts a marker so the UI leaves the waiting state. Queued interactions are then resent in
     * order.
     */
    protected void resendWaitingMessages() {
        List<ChatMessage> waitingMessages = chatMessageDao.getByState(ChatConversationMessageState.WaitingForDelivery);
        for (ChatMessage waitingMessage : waitingMessages) {
            dispatchMessage(waitingMessage);
            if (waitingMessage.getState() != WaitingForDelivery) {
                String contact = waitingMessage.getChatConversation() != null ? waitingMessage.getChatConversation().getParticipantId() : null;
                EventBusRegistry.getDefaultBus()
                        .post(new ChatMessageMarkers(waitingMessage.getExternalId(), contact, waitingMessage.getState(), null, null));
            }
        }

        if (interactsToSend.isEmpty() == false) {
            // Iterating over a copy lets interactsToSend be modified inside the loop, because
            // sendInteraction may add to it again if the connection drops.
            Iterator iterator = new ArrayList(interactsToSend).iterator();
            while (iterator.hasNext()) {
                InteractToSend interactToSend = (InteractToSend)iterator.next();
                // Queued interactions are always resent with isSplash set to true, whatever the
                // original call passed.
                sendInteraction(interactToSend.getData(), interactToSend.getBody(),
                        interactToSend.getContactId(), interactToSend.getAttachment(),
                        true);
                interactsToSend.remove(interactToSend);
            }

        }
    }

    void initDatabases() {
        EventBusRegistry.registerFor(this, EventBusType.GENERAL, XMPP);
        System.loadLibrary("sqlcipher");
        EncryptedDatabaseHelper.encryptDatabase(context, "Chat.db", EncryptedDatabaseHelper.getOrCreatePassPhrase(context));
        EncryptedDatabaseHelper.encryptDatabase(context, "CallLogs.db", EncryptedDatabaseHelper.getOrCreatePassPhrase(context));
        ChatDbHelper chatDbHelper = ChatDbHelper.Companion.getInstance(context);
        if (chatDbHelper != null) {
            chatConversationDao = chatDbHelper.getChatConversationDao();
            chatMessageDao = chatDbHelper.getChatMessageDao();
            messageReactionDao = chatDbHelper.getMessageReactionDao();
        }
    }


    /**
     * Returns null for a null id or a failed insert. The conversation is cached only after the
     * insert returns an id, and it is keyed by the lower-cased participant id. An unknown contact
     * gets an empty display name.
     */
    public ChatConversation createConversation(String participantId) {
        if (participantId == null) {
            return null;
        }

        ChatConversation conversation = new ChatConversation();
        conversation.setParticipantId(participantId.toLowerCase());
        conversation.setDisplayName(getContactDisplayName(conversation.getParticipantId()));
        conversation.setLastUpdatedDate(new Date());
        conversation.setFirstUpdatedDate(new Date());

        long chatConversationId = chatConversationDao.insert(conversation);
        if (chatConversationId != -1L) {
            conversation.setId(chatConversationId);
            synchronized (this) {
                conversations.put(conversation.getParticipantId(), conversation);
            }
            return conversation;
        }
        return null;
    }


    /**
     * Turns a batch of stanzas into stored messages and posts one snapshot. Muted, non-splash
     * messages are kept apart from the others. Each conversation is persisted after each message
     * so its dates and unread count are saved.
     */
    @Subscribe
    public void onEvent(XmppMessageBatch event) {
        if (event.messages == null) {
            return;
        }

        ArrayList<ChatMessage> messagesBuffer = new ArrayList<>();
        ArrayList<ChatMessage> mutedBuffer = new ArrayList<>();

        for (XmppMessage message : event.messages) {
            boolean hasPlaybackUrl = !TextUtils.isEmpty(message.getPlaybackUrl());
            // A stanza with no body, no download URL, no affiliation and no playback URL carries
            // nothing to show and is skipped.
            if ((message.getMessage() == null || message.getMessage().isEmpty())
                    && (message.getDownloadUrl() == null || message.getDownloadUrl().isEmpty())
                    && message.getAffiliation() == null
                    && !hasPlaybackUrl)
                continue;

            ChatConversation conversation = resolveConversation(message);
            // Stanzas whose sender cannot be resolved, or whose message id is already stored for
            // that conversation, are dropped, so a redelivered stanza is stored only once.
            if (conversation == null
                    || chatMessageDao.exists(conversation.getStringId(), message.getMessageId())) {
                continue;
            }

            Contact sender = contactsService.getContact(conversation.getParticipantId());
            boolean isMuted = sender != null ? sender.isMuteChat() : false;

            // Messages with a playback URL are marked read by default, so they are stored as not
            // unread and do not raise the unread count.
            if (hasPlaybackUrl) {
                message.setDefaultRead(true);
            }
            ChatMessage chatMessage = createIncomingMessage(message, conversation,
                    !message.isDefaultRead());
            if (chatMessage == null) {
                continue;
            }

            chatConversationDao.update(conversation);

            // Splash messages are delivered normally even from muted contacts.
            if (isMuted && !chatMessage.isSplash()) {
                mutedBuffer.add(chatMessage);
            } else {
                messagesBuffer.add(chatMessage);
            }
        }

        // Only the visible messages are sorted, oldest first with undated ones at the front. The
        // muted list keeps arrival order.
        Collections.sort(messagesBuffer, messageDateComparator);
        EventBusRegistry.getDefaultBus().post(new ChatMessageSnapshot(messagesBuffer, mutedBuffer));
    }

    /**
     * Scans a copy of the cached conversations, so only conversations already in memory can be
     * found by id.
     */
    public ChatConversation findConversationById(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }
        ArrayList<ChatConversation> snapshot = new ArrayList<>(conversations.values());
        for (ChatConversation conversation : snapshot) {
            if (conversation == null) {
                continue;
            }
            if (conversationId.equals(conversation.getStringId())) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * Only known contacts get a conversation, so a stanza from an unknown JID yields null and is
     * dropped by the batch handler. The conversation is then looked up or created under the
     * lower-cased JID.
     */
    public ChatConversation resolveConversation(XmppMessage message) {
        String jid = resolveConversationId(message);
        if (jid == null) {
            return null;
        }
        Contact c = contactsService.getContact(jid);
        if (c == null) {
            return null;
        }
        return getOrCreateConversation(jid.toLowerCase());
    }

    public ChatConversation getCachedConversation(String contact) {
        return (ChatConversation) conversations.get(contact);
    }

    /**
     * The destination takes precedence over the group id, and the group id over the sender.
     * Example: a stanza with a group id and no destination resolves to the group id, and adding a
     * destination makes the destination win.
     */
    public String resolveConversationId(XmppMessage message) {
        String jid = !TextUtils.isEmpty(message.getGroupId()) ? message.getGroupId() : message.getFrom();
        if (message.getDestination() != null && !message.getDestination().isEmpty()) {
            jid = message.getDestination();
        }
        return jid;
    }

    /**
     * First moves messages left InProgress to Failed, then loads every stored conversation into
     * the cache. Entries already cached under the same participant id are replaced, and other
     * entries are kept.
     */
    public void loadConversations() {

        //move all in progress items to failed state
        chatMessageDao.migrateState(ChatConversationMessageState.InProgress.toString(),
                ChatConversationMessageState.Failed.toString());

        List<ChatConversation> _conversations = chatConversationDao.getAll();
        for (ChatConversation conversation : _conversations) {
            conversations.put(conversation.getParticipantId(), conversation);
        }
        EventBusRegistry.getDefaultBus().post(new ChatConversationList(new ArrayList<>(conversations.values())));
    }

    /**
     * Clears the unread count in memory and marks the conversation's stored messages as read.
     * Nothing happens when the contact has no cached conversation.
     */
    public void markConversationRead(String contact) {
        ChatConversation conversation = getCachedConversation(contact);
        if (conversation == null) {
            return;
        }

        conversation.setUnreadMessages(0L);
        chatMessageDao.updateUnread(conversation.getStringId(), false);
    }

    /**
     * The cache entry is removed only when the DAO reports that the conversation was removed, so
     * memory and database stay consistent.
     */
    public void removeConversation(String contact) {
        ChatConversation conversation = getCachedConversation(contact);
        if (conversation == null) return;
        boolean result = chatConversationDao.removeConversation(conversation.getStringId());
        if (result) {
            synchronized (this) {
                conversations.remove(contact);
            }
        }
    }

    public ChatMessage getMessageById(String messageId) {
     return chatMessageDao.getById(messageId);
    }

    /**
     * Deletes all conversations, messages, reactions and the media directory. The cache maps are
     * cleared under the same lock used by createConversation and removeConversation.
     */
    public void clearAll() {
        chatConversationDao.deleteAll();
        chatMessageDao.deleteAll();
        messageReactionDao.deleteAll();
        chatAttachmentFileHelper.deleteMediaDirectory();
        synchronized (this) {
            conversations.clear();
            reactionCache.clear();
        }

    }

    /**
     * When XMPP is not ready, the call is queued and replayed by resendWaitingMessages. With a
     * body, an outgoing message is stored and linked to the interaction's id. Without a body, the
     * interaction is only sent and nothing is stored.
     */
    public void sendInteraction(String data, String body, String contact, ChatAttachment chatAttachment, boolean isSplash) {
        if (xmppService.isConnectedAndAuthenticated() == false) {
            interactsToSend.add(new InteractToSend(data, body, contact, chatAttachment));
            return;
        }

        ChatMessage chatMessage;

        if (body != null) {
            ChatConversation conversation = getOrCreateConversation(contact);
            chatMessage = new ChatMessage();
            chatMessage.setMessage(body);
            chatMessage.setChatConversationId(conversation.getStringId());
            chatMessage.setChatConversation(conversation);
            chatMessage.setDate(new Date());
            chatMessage.setOutGoing(true);
            chatMessage.setUnreadMessage(false);
            chatMessage.setSplash(isSplash);

            if (chatAttachment != null) {
                    chatMessage.setChatAttachment(chatAttachment);
            }

            long messageId = chatMessageDao.insert(chatMessage);
            chatMessage.setId(messageId);
            conversation.setLastUpdatedDate(chatMessage.getDate());
            chatConversationDao.update(conversation);
            String result;
            result = xmppService.sendInteraction(data, body, contact, chatAttachment);
            chatMessage.setExternalId(result);
            // The state is set to Sending only when the service returns an id. Otherwise the
            // message keeps whatever state a new ChatMessage starts with.
            if (chatMessage.getExternalId() != null) {
                chatMessage.setState(Sending);
            }
            chatMessageDao.update(chatMessage);

        } else {
            xmppService.sendInteraction(data, null, contact, chatAttachment);
        }
    }

    /**
     * Stores an outgoing message as WaitingForDelivery, or Failed when there is no contact, and
     * then dispatches it. The stored message is returned with its database id and whatever state
     * dispatchMessage left.
     */
    public ChatMessage sendMessage(String message, ChatAttachment chatAttachment, String contact, String threadId,
                                   boolean isSplash, boolean isForward, Location location) {
        ChatMessage chatMessage;

        // Only new, non-forwarded attachments are reset to Created and measured. Forwarded
        // attachments keep their existing state and dimensions.
        if (chatAttachment != null && isForward == false) {
            chatAttachment.setChatAttachmentState(ChatAttachmentState.Created);
            OobExtension.OobExtensionBuilder builder = null;

            if (chatAttachment.getDownloadUrl() != null) {
                builder = new OobExtension.OobExtensionBuilder();
                builder.setUrl(chatAttachment.getDownloadUrl());
                builder.setDescription(chatAttachment.getDownloadUrl());
            }

            if (chatAttachment.getVideoThumbnailUrl() != null) {
                if (builder == null) {
                    builder = new OobExtension.OobExtensionBuilder();
                }
                builder.setThumbnailUrl(chatAttachment.getVideoThumbnailUrl());
            }

            loadMediaDimensions(chatAttachment);

        }

        // When the caller passes no location, the last known location is attached to the message.
        if (location == null) {
            location = locationService.getLastLocation();
        }

        ChatConversation conversation = getOrCreateConversation(contact);

        chatMessage = new ChatMessage();
        chatMessage.setMessage(message);
        chatMessage.setChatConversationId(conversation != null ? conversation.getStringId() : null);
        chatMessage.setChatConversation(conversation);
        chatMessage.setFromId(settingsStore.getAccountSettings()
                .getUserName());
        chatMessage.setFromDisplayName(settingsStore.getAccountSettings()
                .getDisplayName());
        chatMessage.setDate(new Date());
        chatMessage.setOutGoing(true);
        chatMessage.setUnreadMessage(false);
        chatMessage.setChatAttachment(chatAttachment);
        chatMessage.setLocation(location);
        chatMessage.setThreadId(threadId);
        chatMessage.setForward(isForward);
        chatMessage.setSplash(isSplash);
        chatMessage.setState(WaitingForDelivery);
        if (TextUtils.isEmpty(contact)) {
            com.pelberen.sdk.common.logging.Logger.logError(LOGGER, "Nothing got from contact list to send im");
            chatMessage.setState(ChatConversationMessageState.Failed);
        }
        // The insert must come before dispatchMessage, because dispatch only updates the row and
        // relies on the id set here.
        long chatMessageId = chatMessageDao.insert(chatMessage);
        chatMessage.setId(chatMessageId);
        if (conversation != null) {
            conversation.setLastUpdatedDate(chatMessage.getDate());
            chatConversationDao.update(conversation);
        }

        if (settingsStore.getSettingsModel().isReportStatistics()) {
            StatisticsReporter.reportChatMessage(false, chatMessage.getState());
        }
        // The message is also recorded with the call log service before sending is attempted.
        callLogService.addChatMessage(chatMessage);
        dispatchMessage(chatMessage);
        return chatMessage;
    }

    /**
     * Applies a delivery or read marker to the matching stored message. The whole handler runs
     * under the object's lock, and priority 8 means it runs before lower-priority subscribers on
     * the same bus. For a conversation with no cached entry or no matching stanza id, nothing is
     * changed.
     */
    @Subscribe(priority = 8)
    public void onEvent(ChatMarkerEvent event) {
        synchronized(this) {
        ChatMessage chatMessage;
        Localpart localpart = event.from.asBareJid().getLocalpartOrNull();
        int participantsCount = -1;
        int result = -1;
        if (localpart != null) {
            ChatConversation conversation = getCachedConversation(localpart.toString());
            // The participant count is one less than the number of rows returned by
            // countByParticipant for this local part, and both group paths below compare against
            // it.
            participantsCount = chatConversationDao.countByParticipant(localpart.toString()) - 1;
            if (conversation != null) {
                chatMessage = chatMessageDao.getByStanzaId(conversation.getStringId(), event.messageId);
                if (chatMessage == null) {
                    return;
                }
                // Groups are told apart by the sender's domain. Splash messages track a marker for
                // each nickname, and other group messages keep only running counters.
                if (isConferenceJid(event.from)) {
                    if (chatMessage.isSplash()) {
                        String nickname = event.from.getResourceOrNull()
                                .toString();
                        if (nickname.isEmpty())
                            return;
                        boolean allReceived = true;
                        boolean allDisplayed = true;
                        int messageReadCount = 0;
                        ChatMarkerStatuses chatMarkerStatuses = chatMessage.getGroupChatMarkerStatus();
                        // A later marker from the same nickname replaces that participant's
                        // earlier one.
                        chatMarkerStatuses.getGroupChatMarkerStatus()
                                .put(nickname, new ChatMarkerStatuses.ChatMarkerStatus(event.timestamp, event.state));

                        // aggregate the markers of all group participants
                        Iterator it = chatMarkerStatuses.getGroupChatMarkerStatus()
                                .entrySet()
                                .iterator();
                        // Example with participantsCount 3 and markers {a: Displayed, b:
                        // Displayed, c: Received}: allDisplayed and allReceived are both false and
                        // the read count is 2, so the state is unchanged and the text becomes
                        // "2/3". allReceived needs every marker to be exactly Received, so one
                        // Displayed marker stops Received from being set here.
                        while (it.hasNext()) {
                            Map.Entry<String, ChatMarkerStatuses.ChatMarkerStatus> pair = (Map.Entry<String, ChatMarkerStatuses.ChatMarkerStatus>)it.next();
                            if (pair.getValue().getState() != Displayed) {
                                allDisplayed = false;
                            }
                            if (pair.getValue().getState() != Received) {
                                allReceived = false;
                            }
                            if (pair.getValue().getState() == Displayed) {
                                messageReadCount++;
                            }
                        }

                        if (allReceived && chatMarkerStatuses.getGroupChatMarkerStatus().size() >= participantsCount)
                            chatMessage.setState(Received);
                        if (allDisplayed && chatMarkerStatuses.getGroupChatMarkerStatus().size() >= participantsCount)
                            chatMessage.setState(Displayed);

                        // The event's state is overwritten with the aggregated message state, so
                        // the marker posted below, and any lower-priority subscriber, sees the
                        // combined result rather than one participant's marker.
                        event.state = chatMessage.getState();
                        chatMarkerStatuses.setStringReadFrom(messageReadCount + "/" + participantsCount);
                        result = chatMessageDao.update(chatMessage);
                    } else {
                        // Counters grow by one for each marker event, with no check for repeats
                        // from the same participant. Example with participantsCount 2: the second
                        // Displayed marker makes the message Displayed.
                        if (event.state == Received) {
                            chatMessage.setReceiveCounter(chatMessage.getReceiveCounter() + 1);
                        } else if (event.state == Displayed) {
                            chatMessage.setDisplayCounter(chatMessage.getDisplayCounter() + 1);
                        }
                        chatMessageDao.update(chatMessage);
                        if (chatMessage.getDisplayCounter() >= participantsCount && event.state == Displayed) {
                            chatMessage.setState(Displayed);
                            result = chatMessageDao.update(chatMessage);
                        }
                        if (chatMessage.getReceiveCounter() >= participantsCount && event.state == Received) {
                            chatMessage.setState(Received);
                            result = chatMessageDao.update(chatMessage);
                        }
                    }
                } else {
                    // One-to-one: a Received marker updates this message, and a Displayed marker
                    // marks every message in the conversation as Displayed. Other states are set
                    // on the object but not stored, so result stays -1 and nothing is posted.
                    chatMessage.setState(event.state);
                    if (event.state == Received) {
                        result = chatMessageDao.update(chatMessage);
                    } else {
                        if (event.state == Displayed) {
                            result = chatMessageDao.updateStateByConversation(conversation.getStringId(), Displayed.get());
                        }
                    }
                }

                // The marker is posted only when one of the updates above assigned result a value
                // other than -1.
                if (result != -1) {
                    EventBusRegistry.getDefaultBus()
                            .post(new ChatMessageMarkers(event.messageId, conversation.getParticipantId(), event.state,
                                    chatMessage.getGroupChatMarkerStatus()
                                            .getStringReadFrom(), chatMessage.getGroupChatMarkerStatus()
                                            .getGroupChatMarkerStatus()));
                }
            }
        }
    }
    }

    /**
     * A composing state is stored and posted, and Paused is posted automatically after 8000 ms
     * unless a newer event arrives first. Because there is a single timeout shared by all chats,
     * an event from any chat cancels the pending timeout left by the previous one.
     */
    @Subscribe
    public void onEvent(ChatStateEvent event) {
        com.pelberen.sdk.common.logging.Logger.logDebug(LOGGER,
                String.format("XmppChatStateNotificationEvent: Message Id: %s", event.chatId));
        handler.removeCallbacks(composingTimeout);
        composingTimeout = () -> clearComposingState(event);

        if (event.chatState == ChatState.composing) {
            composingStates.put(event.chatId, event.sender);
            EventBusRegistry.getDefaultBus().post(new ChatStateNotificationHolder(event.chatId, ChatStateNotification.Composing, event.sender));
            handler.postDelayed(composingTimeout, 8000);
        } else {
            composingStates.remove(event.chatId);
            EventBusRegistry.getDefaultBus().post(new ChatStateNotificationHolder(event.chatId,
                    ChatStateNotification.Paused, event.sender));
        }
    }

    /**
     * Receives attachment progress, including the events this class posts itself. The message is
     * written only when the state or progress has actually changed, which avoids a database write
     * for each repeated event.
     */
    @Subscribe
    public void onEvent(AttachmentStateEvent chatAttachmentProgress) {
        ChatMessage chatMessage = chatMessageDao.getById(chatAttachmentProgress.messageId);
        if (chatMessage == null) {
            return;
        }
        if (chatAttachmentProgress.state != chatMessage.getChatAttachment()
                .getChatAttachmentState()
                || chatAttachmentProgress.progress != chatMessage.getChatAttachment()
                .getProgress()) {
            chatMessage.getChatAttachment()
                    .setChatAttachmentState(chatAttachmentProgress.state);
            chatMessage.getChatAttachment()
                    .setProgress(chatAttachmentProgress.progress);
            chatMessageDao.update(chatMessage);
        }
    }

    /**
     * For each changed contact id, cached conversations with exactly that participant id
     * (case-sensitive) get the contact's current display name and are persisted. Conversations
     * whose contact is no longer found keep their old name.
     */
    @Subscribe
    public void onEvent(ContactsChangedEvent event) {
         for (String contact : event.contactIds) {
            ArrayList<ChatConversation> allConversations = new ArrayList(conversations.values());
            for (ChatConversation conversation : allConversations) {
                if (TextUtils.equals(conversation.getParticipantId(), contact)) {
                    if (contactsService.getContact(contact) != null) {
                        conversation
                                .setDisplayName(contactsService.getContact(contact)
                                        .getDisplayName());
                        chatConversationDao.update(conversation);
                    }
                }
            }
        }
    }

    /**
     * Each reconnection retries every WaitingForDelivery message and every queued interaction.
     */
    @Subscribe
    public void onEvent(XmppConnectionStateEvent event) {
        if (event.connected) {
            resendWaitingMessages();
        }
    }

    /**
     * The latest reaction per sender wins by timestamp. An incoming reaction that is not strictly
     * newer than the stored one is ignored, and an empty emoji means removal. Example: stored at
     * 10:00, incoming at 09:59 is ignored, while incoming at 10:01 with an empty emoji deletes it.
     */
    @Subscribe
    public void onEvent(MessageReactionHolder holder) {
        MessageReaction reaction = holder.getMessageReaction();
        if (reaction == null)
            return;
        MessageReaction current = messageReactionDao.getByMessageAndSender(reaction.getMessageId(), reaction.getSenderId());
        if (current != null && !reaction.getTimestamp().after(current.getTimestamp())) {
            com.pelberen.sdk.common.logging.Logger.logInfo(LOGGER, "Ignoring a newer reaction found");
            return;
        }
        if (TextUtils.isEmpty(reaction.getReactionEmoji())) {
            removeReaction(reaction.getMessageId(), reaction.getSenderId());
        } else {
            saveReaction(reaction);
        }
    }

    /**
     * Exact, case-sensitive comparison of the JID's domain with a single fixed conference domain.
     * Any other domain is treated as one-to-one.
     */
    private boolean isConferenceJid(Jid jid) {
            return jid.getDomain()
                    .toString()
                    .equals("conference.messaging.example");
    }


    /**
     * Returns an empty string for an unknown contact, so a new conversation never receives a null
     * name from this method.
     */
    private String getContactDisplayName(String jid) {
        Contact contact = contactsService.getContact(jid);
        if (contact != null)
            return contact.getDisplayName();
        return "";
    }

    /**
     * Sorts by date ascending. A null message counts as undated, and undated entries sort before
     * dated ones. Example: dates (null, 10:00) compare as -1, and (10:00, null) as 1.
     */
    public class MessageDateComparator implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage left, ChatMessage right) {
            Date leftDate = null;
            Date rightDate = null;

            if (left != null)
                leftDate = left.getDate();

            if (right != null)
                rightDate = right.getDate();

            if (leftDate == null && rightDate == null) {
                return 0;
            } else if (rightDate == null) {
                return 1;
            } else if (leftDate == null) {
                return -1;
            } else {
                return leftDate.compareTo(rightDate);
            }
        }
    }

    /**
     * Uploads and sends the file with the last known location rather than the message's stored
     * one. Only on a non-null result does it set Sending and Completed, persist the message, and
     * post a Sending marker and a Completed event at 100 on the XMPP bus, which
     * onEvent(AttachmentStateEvent) here also receives.
     */
    protected void sendAttachment(boolean isGroup, String contact, ChatMessage chatMessage) {
        String result;
        result = xmppService.sendFile(isGroup, contact, locationService.getLastLocation(), chatMessage);
        if (result != null) {
            chatMessage.setExternalId(result);
            chatMessage.setState(Sending);
            chatMessage.getChatAttachment().setChatAttachmentState(ChatAttachmentState.Completed);
            chatMessageDao.update(chatMessage);
            EventBusRegistry.getBus(XMPP).post(new ChatMessageMarkers(result, contact, Sending, null, null));
            EventBusRegistry.getBus(XMPP).post(new AttachmentStateEvent(chatMessage.getStringId(), contact, ChatAttachmentState.Completed, 100.0f));
        }
    }

}
