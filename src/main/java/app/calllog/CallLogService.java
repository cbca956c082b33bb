/*
 * Builds and keeps the app's activity history from chat messages, push-to-talk and push-to-video
 * transmissions, outgoing PTT attempts and contacts entering emergency presence. Event-bus
 * handlers build CallLog entries and pass them to addLogs, which appends them to an in-memory list
 * capped near 500 and to a queue of unsaved entries. A main-looper poll, begun by start, hands
 * that queue to a thread pool once a second for writing to the database. Per-contact transmission
 * state lives in activeTransmissions, and pendingStarts remembers a log id and start time so that
 * a later end of transmission can set that entry's duration. initStorage must run before start,
 * which needs a context; stop ends polling and clears both storage and memory, and every change is
 * announced with CallLogsChangedEvent.
 */
package app.calllog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelberen.sdk.models.ActiveTransmission;
import com.pelberen.sdk.models.CallLog;
import com.pelberen.sdk.models.CallLogAction;
import com.pelberen.sdk.models.CallLogState;
import com.pelberen.sdk.models.PttState;
import com.pelberen.sdk.models.TransmissionType;
import com.pelberen.sdk.models.UserPresenceUpdateModel;
import com.pelberen.sdk.models.chat.ChatAttachmentType;
import com.pelberen.sdk.models.chat.ChatConversation;
import com.pelberen.sdk.models.chat.ChatConversationMessageState;
import com.pelberen.sdk.models.chat.ChatMessage;
import com.pelberen.sdk.models.contacts.Contact;
import com.pelberen.sdk.models.contacts.User;
import com.pelberen.sdk.models.presence.UserSynchPresenceUpdate;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.models.sip.RegisterState;
import com.pelberen.sdk.services.callLogsService.callLogDbHelper.CallLogDbHelper;
import com.pelberen.sdk.services.chatService.ChatManager2;
import com.pelberen.sdk.services.contactsService.ContactServiceBase;

import app.chat.ChatConversationList;
import app.chat.ChatMessageSnapshot;
import app.data.calllog.CallLogRepository;
import app.data.calllog.ContactSource;
import app.helpers.EventBusRegistry;

import app.calllog.events.CallLogsChangedEvent;

import app.contacts.events.ContactGroupsEvent;
import app.contacts.events.ContactsChangedEvent;
import app.contacts.events.ContactsRemovedEvent;
import app.contacts.events.PresenceUpdateEvent;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.sip.events.PttEvent;
import app.sip.events.RegisterEvent;

import app.transmission.events.ContactTransmissionChangeEvent;

import events.SynchPresenceUpdates;

import org.greenrobot.eventbus.Subscribe;

public class CallLogService {

    private static final Logger logger = LoggerFactory.getLogger("ActivityService");

    /**
     * DAO for call-log rows; set together with cache in initStorage, and left unset when the
     * database helper is not obtained.
     */
    private CallLogRepository store;
    private ContactSource cache;
    /**
     * Set once, under lock, when chat history is turned into entries; together with started it
     * gates the ChatConversationList handler.
     */
    boolean historyLoaded;
    /**
     * In-memory entries, newest at the end; start replaces the whole list with what loadLogs
     * returns, dropping anything added earlier.
     */
    private ArrayList callLogs = new ArrayList();
    /**
     * Entries added since the last save; every access except the size check in scheduleSave
     * synchronizes on this list, because saveBatch drains it on executor threads while handlers
     * fill it.
     */
    private final ArrayList unsavedLogs = new ArrayList();
    private ArrayList restoredLogs = new ArrayList();
    private final Object lock = new Object();

    private CallLogDbHelper dbHelper;
    /**
     * Runs saveBatch off the main thread; the poll submits one task per tick only when entries are
     * waiting.
     */
    ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * Contact id to that contact's current ActiveTransmission, maintained by updateTransmission
     * and emptied when registration is lost.
     */
    Hashtable activeTransmissions = new Hashtable();
    Context context;
    boolean started = false;
    ContactServiceBase contacts;
    ChatManager2 chat;
    /**
     * Contact id to a SimpleEntry of (log id, start time in millis); a second start for the same
     * contact replaces the first, and finishTransmission removes the pair.
     */
    private final HashMap pendingStarts = new HashMap();
    private final Handler pollHandler = new Handler(Looper.getMainLooper());

    /**
     * Checks audio, video, image and document in that order and returns the first match, so a type
     * reporting more than one kind maps to the earliest; anything else falls back to Message.
     */
    private CallLogAction actionForAttachment(ChatAttachmentType type){
        if(type.isAudio()){
            return CallLogAction.AudioMessage;
        }
        if(type.isVideo()){
            return CallLogAction.VideoMessage;
        }
        if(type.isImage()){
            return CallLogAction.ImageMessage;
        }
        if(type.isDocument()){
           return  CallLogAction.DocumentMessage;
        }
        return CallLogAction.Message;
    }

    /**
     * The same entries go to both the visible list and the save queue. Past 500 only the single
     * oldest entry is dropped per call, so adding one entry to 500 leaves 500, while adding three
     * to 499 leaves 501. The returned id is that of the last entry in the list, which is the last
     * one added unless the collection was empty; null only when the list is empty.
     */
    private String addLogs(Collection logs) {
        callLogs.addAll(logs);
        synchronized (unsavedLogs) {
            unsavedLogs.addAll(logs);
        }
        // Keep at most 500 entries in memory by dropping the oldest one
        if (callLogs.size() > 500) callLogs.subList(0, 1).clear();
        return callLogs.isEmpty() ? null : ((CallLog)callLogs.get(callLogs.size()-1)).getCallLogId();
    }


    /**
     * Each element of groups is cast to a List of Contact and flattened into one list of contact
     * ids, duplicates included.
     */
    private ArrayList collectContactIds(List groups) {
        ArrayList ids = new ArrayList();
        for (Object group : groups) {
            for (Contact contact : (List<Contact>) group) {
                ids.add(contact.getId());
            }
        }
        return ids;
    }

    private void notifyChanged() {
        EventBusRegistry.getDefaultBus().post(new CallLogsChangedEvent());
    }

    /**
     * Builds one entry for a chat message and adds it without a home-list copy; the caller is
     * responsible for notifying.
     */
    private void addMessageLog(ChatMessage chatMessage) {
        if (chatMessage == null) {
            return;
        }
        if (chatMessage.getChatConversation() == null) {
            return;
        }
        // Messages whose attachment already has a playback URL are not logged
        if(chatMessage.getChatAttachment() != null && !TextUtils.isEmpty(chatMessage.getChatAttachment().getPlaybackUrl())){
            return;
        }
        CallLog callLog = new CallLog();
        // The id is the current time in milliseconds, so entries created within the same
        // millisecond share an id.
        callLog.setCallLogId("" + System.currentTimeMillis());
        callLog.setCallLogState(chatMessage.isOutGoing() ? CallLogState.Outgoing : CallLogState.Incoming);
        // A failed message overrides the incoming or outgoing state set just above.
        if(chatMessage.getState() == ChatConversationMessageState.Failed){
            callLog.setCallLogState(CallLogState.Chat_Error);
        }
        // The action stays Message for every chat entry; the attachment kind is kept separately in
        // typeOfChatMessage.
        callLog.setCallLogAction(CallLogAction.Message);
        if(chatMessage.getChatAttachment() != null){
            callLog.setTypeOfChatMessage(actionForAttachment(chatMessage.getChatAttachment().getChatAttachmentType()));
        }
        callLog.setAffiliation(chatMessage.getAffiliation());
        callLog.setChatMessage(chatMessage.getMessage());
        callLog.setDate(chatMessage.getDate());
        callLog.setLastActiveSpeakerId(chatMessage.getFromId());
        callLog.setAddress(chatMessage.getChatConversation().getParticipantId());
        callLog.setHasAttachment(chatMessage.getChatAttachment() != null);
        if(callLog.getAddress() != null) {
            // The stored address drops the "_vid" marker, but the contact lookup below still uses
            // the unmodified participant id.
            callLog.setAddress(callLog.getAddress().replace("_vid", ""));
        }
        Contact c = this.contacts.getContact(chatMessage.getChatConversation().getParticipantId());
        if (c != null) {
            callLog.setContactDisplayName(c.getDisplayName());
        }
        Contact lastActiveSpeaker = this.contacts.getContact(callLog.getLastActiveSpeakerId());
        if (lastActiveSpeaker != null) {
            callLog.setLastActiveSpeakerDisplayName(lastActiveSpeaker.getDisplayName());
            callLog.setLastActiveSpeakerRoleColor(lastActiveSpeaker.getColor());
        }
        addLogs(Collections.singletonList(callLog));
    }

    /**
     * Records the start so a later None transmission for this contact can compute the duration of
     * the entry with this id.
     */
    private void recordTransmissionStart(String logId, String contactId) {
        long now = System.currentTimeMillis();
        pendingStarts.put(contactId, new AbstractMap.SimpleEntry(logId, now));
    }

    public void stop() {
        // Ends the once-a-second save that start began.
        pollHandler.removeCallbacksAndMessages(null);
        releaseStorage();
        this.callLogs.clear();
    }

    /**
     * Reads stored entries and, for each one with a speaker id, copies the speaker's current
     * display name and color from the contact service when both the service and the contact are
     * found.
     */
    protected ArrayList<CallLog> loadLogs() {
        ArrayList<CallLog> result = (ArrayList) this.store.getCallLogs();
        for (Object item : result) {
            CallLog log = (CallLog) item;
            if (!TextUtils.isEmpty(log.getLastActiveSpeakerId())) {
                ContactServiceBase svc = this.contacts;
                if (svc != null) {
                    Contact c = svc.getContact(log.getLastActiveSpeakerId());
                    if (c != null) {
                        log.setLastActiveSpeakerDisplayName(c.getDisplayName());
                        log.setLastActiveSpeakerRoleColor(c.getColor());
                    }
                }
            }
        }
        return result;
    }


    /**
     * Inserts entries one at a time and calls fetchCallLogs(500) after each insert, so a batch of
     * n entries makes n such calls.
     */
    protected void saveLogs(ArrayList<CallLog> pending) {
        for (CallLog log : pending) {
            this.store.insert(log);
            this.store.fetchCallLogs(500);
        }
    }

    /**
     * Sets each entry's transmission to the current map value for its address, which becomes null
     * once the map has been cleared.
     */
    private void attachTransmissions(ArrayList logs) {
        for (CallLog log : (ArrayList<CallLog>) logs) {
            if (log == null) continue;
            if (!TextUtils.isEmpty(log.getAddress())) {
                log.setActiveTransmission((ActiveTransmission) activeTransmissions.get(log.getAddress()));
            }
        }
    }

    /**
     * Touches only entries whose address or speaker id is among ids; both names and the speaker
     * color are looked up again, and each matching entry is written back to the store even when no
     * contact is found.
     */
    private void refreshDisplayNames(ArrayList logs, ArrayList ids) {
        if (ids == null || ids.isEmpty()) return;
        for (CallLog log : (ArrayList<CallLog>) logs) {
            if (log == null) continue;
            if (ids.contains(log.getAddress()) || ids.contains(log.getLastActiveSpeakerId())) {
                Contact c = this.contacts.getContact(log.getAddress());
                if (c != null) {
                    log.setContactDisplayName(c.getDisplayName());
                }
                Contact speaker = this.contacts.getContact(log.getLastActiveSpeakerId());
                if (speaker != null) {
                    log.setLastActiveSpeakerDisplayName(speaker.getDisplayName());
                    log.setLastActiveSpeakerRoleColor(speaker.getColor());
                }
                this.store.update(log);
            }
        }
    }

    /**
     * Refreshes the pinned cache and then clears every stored call log.
     */
    protected void releaseStorage() {
        this.cache.refresh();
        this.store.clearCallLogs();
    }

    /**
     * Gets or creates the contact's transmission and updates the incoming side (type, active
     * speaker, mute, recording) or only the outgoing type. The entry is dropped once both
     * directions are None. A busy, interrupted or idle type also removes it, except when an
     * outgoing stop arrives while incoming is still active: then only the outgoing side is reset
     * to None, so the incoming transmission survives.
     */
    private void updateTransmission(ContactTransmissionChangeEvent e) {
        ActiveTransmission transmission = (ActiveTransmission) this.activeTransmissions.get(e.getContactId());
        if (transmission == null) {
            transmission = new ActiveTransmission();
            this.activeTransmissions.put(e.getContactId(), transmission);
        }
        if (e.isIncoming()) {
            transmission.setIncomingTransmissionType(e.getTransmissionType());
            transmission.setActiveContactId(e.getActiveContactId());
            transmission.setActiveContactDisplayName(e.getActiveContactDisplayName());
            transmission.setIsCurrentTransmissionMuted(e.isCurrentTransmissionMuted());
            transmission.setIsRecorded(e.recorded);
        } else {
            transmission.setOutgoingTransmissionType(e.getTransmissionType());
        }
        if (transmission.getOutgoingTransmissionType() == TransmissionType.None && transmission.getIncomingTransmissionType() == TransmissionType.None) {
            this.activeTransmissions.remove(e.getContactId());
        }
        if (TransmissionType.isBusy(e.getTransmissionType()) || TransmissionType.isStopInterrupted(e.getTransmissionType()) || TransmissionType.isIdle(e.getTransmissionType())) {
            if (!e.isIncoming() && TransmissionType.isActive(transmission.getIncomingTransmissionType())) {
                transmission.setOutgoingTransmissionType(TransmissionType.None);
            } else {
                this.activeTransmissions.remove(e.getContactId());
            }
        }
    }

    /**
     * Returns true only when the user is not the current user and presence changes from
     * non-emergency to emergency; a user who stays in emergency adds nothing. Two entries are
     * added: an Emergency entry and a HomeCallLogs copy of it.
     */
    private boolean addEmergencyLog(User user, boolean wasEmergentCall, boolean isEmergentCall) {
        if (this.contacts.isCurrentUser(user)) {
            return false;
        }
        if (!isEmergentCall) {
            return false;
        }
        if (wasEmergentCall) {
            return false;
        }
        CallLog log = new CallLog();
        log.setCallLogId("" + System.currentTimeMillis());
        log.setCallLogState(CallLogState.Incoming);
        log.setCallLogAction(CallLogAction.Emergency);
        log.setDate(new Date());
        log.setAddress(user.getId());
        log.setContactDisplayName(user.getDisplayName());
        Contact lastActiveSpeaker = this.contacts.getContact(log.getLastActiveSpeakerId());
        if (lastActiveSpeaker != null) {
            log.setLastActiveSpeakerDisplayName(lastActiveSpeaker.getDisplayName());
        }
        addLogs(Collections.singletonList(log));
        CallLog homeLog = new CallLog(log);
        homeLog.setCallLogAction(CallLogAction.HomeCallLogs);
        addLogs(Collections.singletonList(homeLog));
        return true;
    }

    /**
     * Maps the event to PTT, or PTV for video types, and to a state. Incoming BusyAudio or
     * BusyVideo gives Busy_Incoming, other incoming types give Incoming; outgoing busy gives
     * Busy_Outgoing, idle gives Idle_Outgoing and anything else Outgoing. The speaker name and
     * color come from the contact when found, otherwise from the event with no color. The returned
     * id is that of the main entry, taken before the home copy is added.
     */
    private String addTransmissionLog(ContactTransmissionChangeEvent transmissionChange) {
        CallLog callLog = new CallLog();
        callLog.setCallLogId("" + System.currentTimeMillis());
        callLog.setAddress(transmissionChange.getContactId());
        Contact c = this.contacts.getContact(callLog.getAddress());
        callLog.setDuration(0L);
        callLog.setCallLogState(transmissionChange.isIncoming() ? CallLogState.Incoming : CallLogState.Outgoing);
        if (c != null) {
            callLog.setContactDisplayName(c.getDisplayName());
        }
        callLog.setCallLogAction(CallLogAction.PTT);
        if (TransmissionType.isVideo(transmissionChange.getTransmissionType())) {
            callLog.setCallLogAction(CallLogAction.PTV);
        }
        if (transmissionChange.isIncoming()) {
            if (transmissionChange.getTransmissionType() == TransmissionType.BusyVideo || transmissionChange.getTransmissionType() == TransmissionType.BusyAudio) {
                callLog.setCallLogState(CallLogState.Busy_Incoming);
            } else {
                callLog.setCallLogState(CallLogState.Incoming);
            }
        } else if (transmissionChange.getTransmissionType() == TransmissionType.BusyVideo || transmissionChange.getTransmissionType() == TransmissionType.BusyAudio) {
            callLog.setCallLogState(CallLogState.Busy_Outgoing);
        } else if (TransmissionType.isIdle(transmissionChange.getTransmissionType())) {
            callLog.setCallLogState(CallLogState.Idle_Outgoing);
        } else {
            callLog.setCallLogState(CallLogState.Outgoing);
        }
        callLog.setLastActiveSpeakerId(transmissionChange.getActiveContactId());
        Contact lastActiveSpeaker = this.contacts.getContact(callLog.getLastActiveSpeakerId());
        if (lastActiveSpeaker != null) {
            callLog.setLastActiveSpeakerDisplayName(lastActiveSpeaker.getDisplayName());
            callLog.setLastActiveSpeakerRoleColor(lastActiveSpeaker.getColor());
        } else {
            callLog.setLastActiveSpeakerDisplayName(transmissionChange.getActiveContactDisplayName());
            callLog.setLastActiveSpeakerRoleColor(null);
        }
        callLog.setDate(new Date());
        String newLogId = addLogs(Collections.singletonList(callLog));
        // Incoming busy transmissions are not added to the home list
        if (callLog.getCallLogState() != CallLogState.Busy_Incoming) {
            CallLog homeLog = new CallLog(callLog);
            homeLog.setCallLogAction(CallLogAction.HomeCallLogs);
            addLogs(Collections.singletonList(homeLog));
        }
        return newLogId;
    }


    /**
     * The pending start is removed before the null check, so each start is finished at most once.
     */
    private void finishTransmission(String contactId) {
        AbstractMap.SimpleEntry pending = (AbstractMap.SimpleEntry) this.pendingStarts.get(contactId);
        this.pendingStarts.remove(contactId);
        if (pending == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Elapsed seconds since the transmission started, at least one
        long duration = (now - (Long) pending.getValue()) / 1000L;
        String logId = (String) pending.getKey();
        // The in-memory entry and the stored row both get the same value.
        this.updateDuration(logId, duration > 0L ? duration : 1L);
        this.persistDuration(logId, duration > 0L ? duration : 1L);
    }

    /**
     * Creates one Message entry per conversation, skipping conversations for which the chat
     * service returns no message, adds them in a single addLogs call and notifies once; no home
     * copies are made.
     */
    private void loadChatHistory(List conversations) {
        if (conversations == null) {
            return;
        }
        ArrayList newLogs = new ArrayList();
        for (Object item : conversations) {
            ChatConversation conversation = (ChatConversation) item;
            // The message is looked up with the conversation's own string id.
            ChatMessage message = this.chat.getMessageById(conversation.getStringId());
            if (message == null) {
                continue;
            }
            CallLog callLog = new CallLog();
            callLog.setCallLogId("" + System.currentTimeMillis());
            callLog.setCallLogAction(CallLogAction.Message);
            callLog.setAddress(conversation.getParticipantId());
            callLog.setDate(message.getDate());
            callLog.setLastActiveSpeakerId(message.getFromId());
            callLog.setChatMessage(message.getMessage());
            callLog.setHasAttachment(message.getChatAttachment() != null);
            if (message.getState() == ChatConversationMessageState.Failed) {
                callLog.setCallLogState(CallLogState.Chat_Error);
            } else {
                callLog.setCallLogState(message.isOutGoing() ? CallLogState.Outgoing : CallLogState.Incoming);
            }
            Contact contact = this.contacts.getContact(callLog.getAddress());
            if (contact != null) {
                callLog.setLastActiveSpeakerDisplayName(contact.getDisplayName());
                callLog.setContactDisplayName(contact.getDisplayName());
                callLog.setLastActiveSpeakerRoleColor(contact.getColor());
            }
            newLogs.add(callLog);
        }
        addLogs(newLogs);
        notifyChanged();
    }

    /**
     * Copying and clearing under one lock means entries added while the copy is being written land
     * in the next batch and are neither lost nor saved twice.
     */
    private void saveBatch() {
        ArrayList<CallLog> batch;
        // The queue is copied and cleared together, then the copy is saved.
        synchronized (this.unsavedLogs) {
            batch = new ArrayList<CallLog>(this.unsavedLogs);
            this.unsavedLogs.clear();
        }
        saveLogs(batch);
    }

    private void scheduleSave() {
        if(this.unsavedLogs.size() > 0) {
            executor.submit(()-> this.saveBatch());
        }
    }

    // Writes pending logs to storage once a second on the main looper
    private void startPolling() {
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleSave();
                // The runnable posts itself again after each run, so ticks continue until stop
                // removes every callback on this handler.
                pollHandler.postDelayed(this, 1000L);
            }
        }, 1000L);
    }

    protected void persistDuration(String logId, long duration) {
        this.store.updateCallLogDuration(logId, duration);
    }



    /**
     * getCallLogs returns a new list that holds the same CallLog objects, so setting the duration
     * here changes the entries the service keeps; every entry with a matching id is updated.
     */
    public void updateDuration(String logId, long duration) {

        ArrayList<CallLog> list = getCallLogs();
        for (CallLog log : list) {
            if (log == null) {
                continue;
            }
            if (log.getCallLogId() == null) {
                continue;
            }
            if (log.getCallLogId().equals(logId)) {
                log.setDuration(duration);
            }
        }

    }

    public void addChatMessage(ChatMessage chatMessage) {
        this.addMessageLog(chatMessage);
        this.notifyChanged();
    }

    /**
     * Registers with the event bus first, so events can arrive before storage is available, and
     * before start has run.
     */
    protected void initStorage() {
        EventBusRegistry.registerAll(this);
        dbHelper = CallLogDbHelper.Companion.getInstance(context);
        if (dbHelper != null) {
            store = dbHelper.getCallLogDao();
            cache = dbHelper.getPinnedCallLogDao();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatMessageSnapshot event) {
        // Only a null message list ends the handler early; every message and pending message is
        // logged, followed by a single notification.
        if (event.getMessages() == null) {
            return;
        }
        for (Object item : event.getMessages()) {
            this.addMessageLog((ChatMessage) item);
        }
        for (Object item : event.getPendingMessages()) {
            this.addMessageLog((ChatMessage) item);
        }
        this.notifyChanged();
    }

    /**
     * Deletes stored rows for the contact, removes in-memory entries whose address equals the id,
     * then removes the chat conversation; entries still waiting in the save queue are not
     * affected.
     */
    public void removeLogsFor(String contactID) {
        this.store.deleteCallLog(contactID);
        Iterator it = this.callLogs.iterator();
        while (it.hasNext()) {
            CallLog log = (CallLog) it.next();
            if (log == null) continue;
            if (log.getAddress() == null) continue;
            if (log.getAddress().equals(contactID)) {
                it.remove();
            }
        }
        this.chat.removeConversation(contactID);
    }

    public ActiveTransmission getActiveTransmission(String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return null;
        }
        return (ActiveTransmission) this.activeTransmissions.get(contactId);
    }

    /**
     * A shallow copy: callers can iterate or change the returned list without touching the
     * service's list, but the entries themselves are shared.
     */
    public ArrayList<CallLog> getCallLogs() {
        return new ArrayList<CallLog>(callLogs);
    }

    public void start() {
        // Without a context nothing is loaded and polling never starts, though listeners are still
        // notified.
        if (this.context == null) {
            com.pelberen.sdk.common.logging.Logger.logWarn(logger, "Call logs not started");
            notifyChanged();
            return;
        }

        this.callLogs = this.loadLogs();
        this.restoredLogs = (ArrayList) this.cache.getContactIds();
        startPolling();
        notifyChanged();
    }

    /**
     * Only incoming, non-None transmissions create an entry and a pending start; outgoing starts
     * are recorded by the PttEvent handler. A None type for a contact with a pending start closes
     * it and sets the entry's duration.
     */
    @Subscribe(priority = 10)
    public void onEvent(ContactTransmissionChangeEvent event) {
        if (TextUtils.isEmpty(event.getContactId())) {
            return;
        }
        this.updateTransmission(event);
        if (event.getTransmissionType() != TransmissionType.None) {
            if (event.isIncoming()) {
                this.recordTransmissionStart(addTransmissionLog(event), event.getContactId());
            }
        } else if (pendingStarts.containsKey(event.getContactId())) {
            this.finishTransmission(event.getContactId());
        }
        this.notifyChanged();
    }

    @Subscribe
    public void onEvent(ContactsChangedEvent event) {
        ArrayList logs = this.getCallLogs();
        List contactIds = new ArrayList(event.contacts);
        this.refreshDisplayNames(logs, new ArrayList(contactIds));
        this.notifyChanged();
    }

    /**
     * Sticky, so a removal posted before registration is still delivered. Both removed contacts
     * and removed members lose their transmission state and their entries.
     */
    @Subscribe(sticky = true)
    public void onEvent(ContactsRemovedEvent event) {
        for (Contact c : event.removedContacts) {
            activeTransmissions.remove(c.getId());
            this.removeLogsFor(c.getId());
        }
        for (Contact c : event.removedMembers) {
            activeTransmissions.remove(c.getId());
            this.removeLogsFor(c.getId());
        }
        this.notifyChanged();
    }


    @Subscribe(sticky = true)
    public void onEvent(ContactGroupsEvent event) {
        // The three groups are flattened into one id list, and every entry involving any of those
        // contacts gets its names refreshed.
        List ids = this.collectContactIds(Arrays.asList(event.firstGroup, event.secondGroup, event.thirdGroup));
        this.refreshDisplayNames(this.getCallLogs(), new ArrayList(ids));
        this.notifyChanged();
    }

    // Chat history is turned into call logs only once, after the service has started
    @Subscribe(sticky = true)
    public void onEvent(ChatConversationList event) {
        synchronized (this.lock) {
            if (!this.historyLoaded && this.started) {
                this.historyLoaded = true;
                this.loadChatHistory(event.getConversations());
            }
        }
    }

    @Subscribe
    public void onEvent(RegisterEvent event) {
        // Any state other than Registered clears all transmissions and reattaches them, which
        // leaves every entry with a null transmission.
        if (event.state != RegisterState.Registered) {
            this.activeTransmissions.clear();
            this.attachTransmissions(this.getCallLogs());
            this.notifyChanged();
        }
    }


    @Subscribe(priority = 9)
    public void onEvent(PttEvent event) {
        // Only Pending, Error and Busy create an entry; Pending maps to Outgoing, Error to Error
        // and Busy to Busy_Outgoing. Speaker fields are cleared because the attempt is the local
        // user's own, and the start is recorded under the event address so a later None
        // transmission sets the duration.
        if (event.state == PttState.Pending || event.state == PttState.Error || event.state == PttState.Busy) {
            CallLog callLog = new CallLog();
            callLog.setCallLogId("" + System.currentTimeMillis());
            callLog.setAddress(event.address);
            Contact c = this.contacts.getContact(callLog.getAddress());
            callLog.setDuration(0L);
            switch (event.state) {
                case Error:
                    callLog.setCallLogState(CallLogState.Error);
                    break;
                case Busy:
                    callLog.setCallLogState(CallLogState.Busy_Outgoing);
                    break;
                case Pending:
                default:
                    callLog.setCallLogState(CallLogState.Outgoing);
                    break;
            }
            if (c != null) {
                callLog.setContactDisplayName(c.getDisplayName());
            }
            if (event.mediaType == MediaType.Video) {
                callLog.setCallLogAction(CallLogAction.PTV);
            } else {
                callLog.setCallLogAction(CallLogAction.PTT);
            }
            callLog.setLastActiveSpeakerId(null);
            callLog.setLastActiveSpeakerDisplayName(null);
            callLog.setLastActiveSpeakerRoleColor(null);
            callLog.setDate(new Date());
            String newLogId = addLogs(Collections.singletonList(callLog));
            this.recordTransmissionStart(newLogId, event.address);
            CallLog homeLog = new CallLog(callLog);
            homeLog.setCallLogAction(CallLogAction.HomeCallLogs);
            addLogs(Collections.singletonList(homeLog));
        }
    }


    @Subscribe
    public void onEvent(PresenceUpdateEvent event) {
        boolean changed = false;
        for (Object item : event.updates.values()) {
            UserPresenceUpdateModel booleans = (UserPresenceUpdateModel) item;
            // addEmergencyLog is called before the previous result is combined with or, so every
            // update is processed rather than being skipped by short-circuit evaluation.
            changed = this.addEmergencyLog(booleans.user, booleans.previousPresence.isEmergency(), booleans.presence.isEmergency()) || changed;
        }
        if (changed) {
            this.notifyChanged();
        }
    }

    @Subscribe
    public void onEvent(SynchPresenceUpdates event) {
        boolean changed = false;
        for (Object item : event.getPresenceUpdates()) {
            UserSynchPresenceUpdate update = (UserSynchPresenceUpdate) item;
            // Updates without synch presence are skipped; the rest are handled as in the
            // PresenceUpdateEvent handler.
            if (update.getSynchPresence() == null) {
                continue;
            }
            changed = this.addEmergencyLog(update.getUser(), update.getSynchPresence().isPrevEmergency(), update.getSynchPresence().isEmergency()) || changed;
        }
        if (changed) {
            this.notifyChanged();
        }
    }
}
