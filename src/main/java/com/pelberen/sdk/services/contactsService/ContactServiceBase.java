/*
 * Keeps an in-memory cache of users, groups and cameras, indexed by id in contactsById and split
 * into per-type lists, and mirrors it into an encrypted Contacts.db through a repository.
 * initDatabase must run before initialize: initialize starts a HandlerThread, builds workerHandler
 * on it and synchronously fills the cache from the repository, and every post* helper needs that
 * handler. After that, the cache changes mainly through EventBus handlers for roster loads,
 * additions, removals, presence and extended-data updates, while public calls change mute and pin
 * state. Multi-step edits of the lists and map run under lock, most repository writes are queued
 * on the worker thread, and changes are announced as bus events.
 */
package com.pelberen.sdk.services.contactsService;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import app.contacts.ContactRepository;
import app.core2.BasePermissions;
import app.core2.SettingsStore;
import app.calls.PttVoipService;
import app.device.UserSettingSyncManager;
import app.helpers.EventBusRegistry;
import app.helpers.ListUtils;
import app.helpers.LocationUtils;
import app.helpers.SipUri;

import com.pelberen.sdk.http.RetrofitManager;
import com.pelberen.sdk.models.LogModel;
import com.pelberen.sdk.models.UserPresenceUpdateModel;
import com.pelberen.sdk.models.contacts.Camera;
import com.pelberen.sdk.models.contacts.Contact;
import com.pelberen.sdk.models.contacts.Group;
import com.pelberen.sdk.models.contacts.Permission;
import com.pelberen.sdk.models.contacts.RoleModel;
import com.pelberen.sdk.models.contacts.TaskGroup;
import com.pelberen.sdk.models.contacts.User;
import com.pelberen.sdk.models.entities.CommunicationType;
import com.pelberen.sdk.models.presence.GroupMemberPresenceUpdate;
import com.pelberen.sdk.models.presence.Presence;
import com.pelberen.sdk.models.presence.PresenceType;
import com.pelberen.sdk.models.userProfile.Account;
import com.pelberen.sdk.models.userProfile.UserExtendedData;
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper;
import com.pelberen.sdk.services.xmpp.XmppService;

import settings.AccountSettingsChangedEvent;
import settings.SettingsChangedEvent;

import app.account.events.AccountEvent;

import network.ApiResponse;
import network.ResponseCallback;

import tasks.TaskGroupRemovedEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import app.contacts.events.ContactGroupsEvent;
import app.contacts.events.ContactsChangedEvent;
import app.contacts.events.ContactsRemovedEvent;
import contactevents.GroupMemberPresenceEvent;
import app.contacts.events.PresenceUpdateEvent;

import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.contacts.events.ContactsAddedEvent;
import xmppevents.RosterLoadedEvent;
import xmppevents.ContactsUpdatedEvent;
import xmppevents.ExtendedRosterLoadedEvent;
import xmppevents.ExtendedUsersUpdatedEvent;
import xmppevents.PresenceUpdatesEvent;

import org.greenrobot.eventbus.Subscribe;

public class ContactServiceBase {
    private static final Logger LOG = LoggerFactory.getLogger("ContactsService");
    /**
     * One shared formatter for every instance; initDatabase sets its time zone to UTC.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    XmppService xmppService;
    SettingsStore settingsStore;
    RetrofitManager retrofitManager;
    private Account currentAccount;
    /**
     * Built in initialize on the looper of handlerThread. Runnables posted to it run one at a time
     * in posting order, so queued saves, adds and removes never overlap each other.
     */
    private Handler workerHandler;
    /**
     * Ids returned by the server's online-contacts call. It is null whenever no such result is
     * waiting, and applyPendingMutes drops it after use.
     */
    private HashSet pendingMutes;
    /**
     * True from construction and after reset, so the next RosterLoadedEvent asks the server for
     * online ids. While it is true, copyLocalFields does not carry a group's PTT mute over from
     * the cached instance. It is cleared after the server answer is applied, or when the answer
     * has no body.
     */
    private boolean needsOnlineSync;

    private ContactDbHelper contactDbHelper = null;
    private ContactRepository contactRepository = null;
    /**
     * Guards initialize so handlerThread is started only once; starting a Java thread a second
     * time throws IllegalThreadStateException.
     */
    private boolean initialized = false;
    private boolean loaded = false;
    /**
     * Register domain taken from the latest settings, or empty when the settings are null. The
     * current user's SIP URI is built from it only when it is non-empty.
     */
    private String currentDomain = "";
    private User currentUser = null;
    /**
     * Guards multi-step changes to the three lists and to contactsById, and the single repository
     * insert in saveContact. Readers such as getContact and getMutedPttIds do not take it and rely
     * on the map being concurrent.
     */
    private final Object lock = new Object();

    private ArrayList<Group> groups = new ArrayList<>();
    private ArrayList<User> users = new ArrayList<>();
    private ArrayList<Camera> cameras = new ArrayList<>();
    /**
     * Every contact held in the three lists is also put here under its id. The current user is
     * kept separately and is only in this map if the roster contains it.
     */
    private ConcurrentHashMap<String, Contact> contactsById = new ConcurrentHashMap<>();

    /**
     * Maps a contact id to a Runnable posted on workerHandler. When a group is removed, the
     * Runnable stored under its id is taken off the handler's queue.
     */
    private Hashtable scheduledRunnables;
    /**
     * Replaced as a whole by updateRoleModels, never edited in place, so a reader holding the old
     * table sees a consistent snapshot.
     */
    private Hashtable roleModels;
    /**
     * Ids of contacts flagged as favorite, rebuilt from the repository in loadFromRepository and
     * pruned in removeContacts.
     */
    private ArrayList<String> favoriteIds;
    /**
     * Ids of pinned contacts in pin order. setPinned adds to and removes from it,
     * loadFromRepository rebuilds it, and removeOrphans and removeContacts prune it.
     */
    private ArrayList<String> pinnedIds;
    /**
     * Cap on pinned contacts. setPinned refuses a new pin once pinnedIds already holds this many
     * ids.
     */
    private int maxPinned = 3;

    private HandlerThread handlerThread = new HandlerThread("SdkContactsService-Thread");
    Context context;
    BasePermissions permissions;
    PttVoipService pttVoipService;
    UserSettingSyncManager settingsSync;
    /**
     * Maps a group id to a java.util.Timer. cancelTimer removes and cancels the timer when the
     * group is removed or replaced.
     */
    private Hashtable timers;
    private Handler mainHandler;
    private int[] retryDelays = {5, 15};

    /**
     * Creates the id tables and lists. needsOnlineSync starts true, so the first roster load asks
     * the server which contacts are online. Getting the main looper works from any thread, so
     * construction is not tied to the UI thread.
     */
    public ContactServiceBase() {
        needsOnlineSync = true;
        scheduledRunnables = new Hashtable();
        roleModels = new Hashtable();
        this.favoriteIds = new ArrayList<>();
        this.pinnedIds = new ArrayList<>();
        this.timers = new Hashtable();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Compares against the names of the three satellite permissions. The argument must be
     * non-null, because equals is called on it.
     */
    public boolean isSatelliteType(String permission) {
        return permission.equals(Permission.satelliteOneWay.toString()) || permission.equals(Permission.satelliteTwoWay.toString()) || permission.equals(Permission.satellite.toString());
    }

    private void reloadContacts() {
        if (contactRepository != null) {
            this.contactRepository.reload();
        }
    }

    /**
     * The current user is checked first with a case-insensitive match, and it wins over any map
     * entry. Other ids use the map's exact, case-sensitive lookup. For example, with a current
     * user id "Alice", both getContact("alice") and getContact("Alice") return currentUser. A null
     * or empty id returns null without touching the map.
     */
    public Contact getContact(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        if (this.currentUser != null && this.currentUser.getId().equalsIgnoreCase(id)) {
            return this.currentUser;
        }
        return this.contactsById.get(id);
    }

    /**
     * Unlike getContact, this compares ids exactly, case included. It returns false when either
     * side is null or has a null or empty id.
     */
    public boolean isCurrentUser(Contact contact) {
        if (contact != null && contact.getId() != null && !contact.getId().isEmpty() && this.currentUser != null && this.currentUser.getId() != null && !this.currentUser.getId().isEmpty()) {
            return contact.getId().equals(this.currentUser.getId());
        } else {
            return false;
        }
    }

    /**
     * Builds a new list of the groups whose communication type allows chat. The list is empty when
     * there are no groups. The lock is not taken.
     */
    public List<Group> getChatEnabledGroups() {
        List<Group> result = new ArrayList();
        if (this.groups != null && !this.groups.isEmpty()) {
            Iterator iterator = this.groups.iterator();

            while(iterator.hasNext()) {
                Group group = (Group)iterator.next();
                if (CommunicationType.Companion.isChatEnabled(group.getCommunicationType())) {
                    result.add(group);
                }
            }
        }

        return result;
    }

    /**
     * Runs on the worker thread through postSaveContact. A null contact is ignored.
     */
    private void saveContact(Contact contact) {
        synchronized(this.lock) {
            if (contact != null) {
                this.contactRepository.insert(contact);
            }
        }

    }

    /**
     * Queues the repository write on the worker thread. Because the handler runs its tasks in
     * order, successive saves of the same contact land in the order they were requested.
     */
    private void postSaveContact(final Contact contact) {
        this.workerHandler.post(() -> saveContact(contact));
    }

    /**
     * Scans every cached contact, of any type, for the PTT mute flag. The result is a new list.
     */
    public ArrayList<String> getMutedPttIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Contact contact : contactsById.values()) {
            if (contact.isMutePtt()) {
                ids.add(contact.getId());
            }
        }
        return ids;
    }

    public void clearCurrentUser() {
        this.currentUser = null;
    }

    public User getCurrentUser() {
        return this.currentUser;
    }

    /**
     * Returns the live list, not a copy like the list getters below, so changes the caller makes
     * reach the pin state directly.
     */
    public ArrayList<String> getPinnedIds() {
        return this.pinnedIds;
    }

    /**
     * Shallow copy: the caller gets its own list, but the User objects in it are the cached ones.
     */
    public List<User> getUsers() {
        return (List)this.users.clone();
    }

    public List<Group> getGroups() {
        return (List)this.groups.clone();
    }

    public List<Camera> getCameras() {
        return (List)this.cameras.clone();
    }

    /**
     * Order matters here. The worker handler must exist before initialLoad, and loadFromRepository
     * reads contactRepository, which only initDatabase assigns. Later calls do nothing.
     */
    public void initialize() {
        if (!initialized) {
            handlerThread.start();
            this.workerHandler = new Handler(handlerThread.getLooper());
            initialized = true;
            initialLoad();
            com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "ContactsService initialized");
        }
    }

    private void initialLoad() {
        this.loadFromRepository();
    }

    /**
     * Only the in-memory caches are emptied. The repository, currentUser and roleModels are left
     * as they are.
     */
    public void clearAll() {
        this.contactsById.clear();
        this.cameras.clear();
        this.users.clear();
        this.groups.clear();
        this.favoriteIds.clear();
        this.pinnedIds.clear();
    }

    /**
     * Restores the state a new session expects. needsOnlineSync is set to true again so the next
     * roster load fetches the server's online ids, and any mute list still waiting is dropped.
     */
    public void reset() {
        this.clearAll();
        this.reloadContacts();
        this.clearCurrentUser();
        this.needsOnlineSync = true;
        this.pendingMutes = null;
    }

    /**
     * For a group, the server must confirm the mute with a body of true before the local flag
     * changes; users and cameras change locally only. The new flag is then saved on the worker
     * thread. It returns false for a null id, for an id not in contactsById, or when the server
     * call fails.
     */
    public boolean setMute(String id, boolean mute) {
        if (id == null) {
            com.pelberen.sdk.common.logging.Logger.logWarn(LOG, String.format("setMute(%s) was called with null contactId!", mute));
            return false;
        } else if (this.contactsById == null) {
            return false;
        } else {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("setMute %s, for contact %s", mute, id));
            if (this.contactsById.get(id) == null) {
                com.pelberen.sdk.common.logging.Logger.logError(LOG, String.format("setMute failed to find contact %s", id));
                return false;
            } else {
                Contact contact = this.contactsById.get(id);
                if (contact == null) {
                    return false;
                } else {
                    if (contact instanceof Group) {
                        // This call returns its result directly, so the calling thread waits for
                        // the server's answer.
                        ApiResponse<Boolean> response = this.retrofitManager.setMuteContact(contact, mute);
                        if (response == null || response.getBody() == null || !response.getBody()) {
                            com.pelberen.sdk.common.logging.Logger.logError(LOG, String.format("setMute for contact %s failed, retrofitManager error", id));
                            return false;
                        }
                    }

                    contact.setMutePtt(mute);
                    this.postSaveContact(contact);
                    return true;
                }
            }
        }
    }

    /**
     * The transmission mute goes only to contacts whose setMute succeeded, but one mutes update is
     * queued at the end whether or not any of them succeeded. contactIds must be non-null.
     */
    public void setMuteContacts(List<String> contactIds, boolean mute) {
        for(String contactId : contactIds) {
            if (this.setMute(contactId, mute)) {
                this.pttVoipService.setContactTransmissionMuted(contactId, mute);
            }
        }

        this.settingsSync.queueMutesUpdate();
    }

    /**
     * Unlike setMuteContacts, the settings sync is queued only when the mute succeeded.
     */
    public boolean setMuteContact(String id, boolean mute) {
        boolean success = this.setMute(id, mute);
        if (success) {
            this.pttVoipService.setContactTransmissionMuted(id, mute);
            this.settingsSync.queueMutesUpdate();
        }
        return success;
    }

    /**
     * Unpinning is always allowed for a known contact. Pinning fails once pinnedIds holds
     * maxPinned ids, even if this id is already pinned. For example, with pins [a, b, c],
     * setPinned("a", true, false) returns false, because 3 is not below 3. An unknown id or a null
     * id returns false. skipUpdate lets batch callers skip the per-call settings sync. No
     * ContactsChangedEvent is posted here.
     */
    public boolean setPinned(String id, boolean pinned, boolean skipUpdate) {
        if (id != null && this.contactsById != null) {
            boolean success = true;

            if (!pinned || this.pinnedIds.size() < this.maxPinned) {
                Contact contact = this.contactsById.get(id);
                if (contact == null) {
                    return false;
                }

                contact.setPinned(pinned);
                if (pinned && !this.pinnedIds.contains(id)) {
                    this.pinnedIds.add(id);
                } else if (!pinned) {
                    this.pinnedIds.remove(id);
                }

                this.postSaveContact(contact);
                if (!skipUpdate) {
                    this.settingsSync.queuePinnedUpdate();
                }
            } else {
                success = false;
            }

            return success;
        } else {
            return false;
        }
    }

    /**
     * Every pinned id that is not in the list is unpinned first, and then new ids are pinned. A
     * null list unpins everything. Subscribers get a single ContactsChangedEvent that covers every
     * id touched.
     */
    public void setPinnedContacts(List<String> contactIds) {
        HashSet<String> changedIds = new HashSet<>();

        // Iterates over a copy because setPinned removes entries from pinnedIds, which would break
        // an iterator over the live list.
        ArrayList<String> currentPinned = new ArrayList<>(pinnedIds);
        for(String pinnedId : currentPinned) {
            if (contactIds == null || !contactIds.contains(pinnedId)) {
                setPinned(pinnedId, false, true);
                changedIds.add(pinnedId);
            }
        }

        if (contactIds != null) {
            for(String contactId : contactIds) {
                // Empty ids and ids that are already pinned are skipped. Unpinning runs first so
                // that freed slots count toward the cap. For example, with pins [a, b] and a list
                // [b, c, d]: a is unpinned, leaving [b], then c and d are pinned, giving [b, c,
                // d]. A fourth new id would fail the cap and would not be reported. Because
                // skipUpdate is true in every call here, no pinned-settings sync is queued.
                if (!TextUtils.isEmpty(contactId) && !pinnedIds.contains(contactId)) {
                    if (setPinned(contactId, true, true)) {
                        changedIds.add(contactId);
                    }
                }
            }
        }

        if (changedIds.size() > 0) {
            EventBusRegistry.getDefaultBus().post(new ContactsChangedEvent(changedIds));
        }
    }

    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.ASYNC
    )
    public void onEvent(SettingsChangedEvent event) {
        if (event.getSettings() != null) {
            this.currentDomain = event.getSettings().getRegisterDomain();
            if (this.currentUser == null) {
                this.currentUser = new User();
                this.currentUser.setId("");
            } else {
                this.currentUser.setUri(SipUri.buildUri(this.currentUser.getId(), this.currentDomain, true, false));
            }
        } else {
            this.currentDomain = "";
        }

    }

    /**
     * Registers this object on the bus, makes sure Contacts.db is encrypted with a pass phrase
     * stored for this context, opens the database and keeps its DAO as contactRepository. It must
     * run before initialize, which reads from that repository.
     */
    protected void initDatabase() {
        EventBusRegistry.registerAll(this);
        EncryptedDatabaseHelper.encryptDatabase(this.context, "Contacts.db", EncryptedDatabaseHelper.getOrCreatePassPhrase(this.context));
        this.contactDbHelper = ContactDbHelper.Companion.getDatabase(this.context);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.contactRepository = this.contactDbHelper.getContactDao();
    }

    private void persistContacts(List<Contact> contacts) {
        this.contactRepository.insertAll(contacts);
    }

    /**
     * In the only shown caller, replaceContacts, the first argument is the freshly loaded contact
     * and the second is the cached instance it replaces. Per-device settings and extended fields
     * therefore survive a roster reload. While needsOnlineSync is true, a group's PTT mute is not
     * copied, so the server's online mute list decides it instead.
     */
    private void copyLocalFields(Contact localContact, Contact serverContact) {
        if (!(localContact instanceof Group) || !this.needsOnlineSync) {
            localContact.setMutePtt(serverContact.isMutePtt());
        }

        localContact.setMuteChat(serverContact.isMuteChat());

        localContact.setFavorite(serverContact.isFavorite());
        localContact.setPinned(serverContact.isPinned());
        localContact.setPushToAction(serverContact.getPushToAction());

        localContact.setPermission(serverContact.getPermission());
        localContact.setPttTime(serverContact.getPttTime());
        localContact.setPriority(serverContact.getPriority());
        localContact.setInfo(serverContact.getInfo());
        localContact.setColor(serverContact.getColor());
        localContact.setRole(serverContact.getRole());
        localContact.setDepartment(serverContact.getDepartment());
        localContact.setEmail(serverContact.getEmail());
        localContact.setPhone(serverContact.getPhone());
        localContact.setShortCode(serverContact.getShortCode());
        localContact.setEnabledPttLocking(serverContact.isEnabledPttLocking());
        localContact.setUserTypeId(serverContact.getUserTypeId());
        localContact.setCommunicationType(serverContact.getCommunicationType());

        // For users: a non-empty push-to-action marks the new instance as Connected. Otherwise the
        // old presence is kept unless it is disconnected, so a reload does not reset a user who is
        // known to be online.
        if (localContact instanceof User && serverContact instanceof User) {
            if (!TextUtils.isEmpty(serverContact.getPushToAction())) {
                ((User) localContact).getPresence().setPresenceType(PresenceType.Connected);
            } else if (!((User) serverContact).getPresence().isDisconnected()) {
                ((User) localContact).setPresence(((User) serverContact).getPresence());
            }
        }
        // Properties related to group type
        localContact.setGroupOnlyBroadcast(serverContact.isGroupOnlyBroadcast());
        localContact.setGroupAdmin(serverContact.isGroupAdmin());
    }

    /**
     * Passes the ids to the repository's fetchByIds; a null list is ignored.
     */
    private void saveContactIds(List<String> ids) {
        if (ids == null) {
            return;
        }
        this.contactRepository.fetchByIds(ids);
    }

    /**
     * True only for a broadcast-only group in which the current user is not an admin.
     */
    public boolean isReadOnlyGroup(Contact contact) {
        return contact instanceof Group && contact.isGroupOnlyBroadcast() && !contact.isGroupAdmin();
    }

    /**
     * Drops pinned ids whose contact is no longer cached, using iterator.remove to edit the list
     * safely while walking it. favoriteIds is not pruned here.
     */
    private void removeOrphans() {
        Iterator iterator = this.pinnedIds.iterator();

        String id;
        while(iterator.hasNext()) {
            id = (String)iterator.next();
            if (!this.contactsById.containsKey(id)) {
                iterator.remove();
            }
        }

    }

    /**
     * The users list is read while holding lock. The result is a new table built from scratch and then
     * swapped in. The first user seen with a role sets its color, and later users with that role
     * can only set its online flags to true.
     */
    private void updateRoleModels() {
        Hashtable newModels = new Hashtable();
        synchronized(this.lock) {
        if (this.users != null) {
            for (User user : this.users) {
                if (TextUtils.isEmpty(user.getRole())) {
                    continue;
                }

                boolean isOnline = user.getPresence() != null && user.getPresence().isConnected();
                boolean locationEnabled = user.getLocation() != null;
                // Example: u1 with role "A", offline, is seen first and sets A's color and flags
                // to false. Then u2 with role "A", online and with a location, sets both flags to
                // true. A later offline user cannot clear them. Users with an empty role are
                // skipped.
                if (newModels.get(user.getRole()) == null) {
                    RoleModel newRole = new RoleModel(user.getRole(), user.getColor(), isOnline, locationEnabled);
                    newModels.put(user.getRole(), newRole);
                } else if (isOnline) {
                    ((RoleModel)newModels.get(user.getRole())).setHaveOnlineUsers(true);
                    if (locationEnabled) {
                        ((RoleModel)newModels.get(user.getRole())).setHaveMapOnlineUsers(true);
                    }
                }
            }
        }
        }
        this.roleModels = newModels;
    }

    /**
     * Marks every listed id that is still cached as PTT-muted and saves it. Ids with no cached
     * contact are skipped, but the ContactsChangedEvent still carries the whole set. In every case
     * the sync flag is cleared and the set is dropped afterward, so this runs at most once per
     * sync.
     */
    private void applyPendingMutes() {
        if (this.needsOnlineSync && this.pendingMutes != null) {
            Iterator<String> iterator = this.pendingMutes.iterator();

            while (iterator.hasNext()) {
                String onlineId = iterator.next();
                Contact contact = this.contactsById.get(onlineId);
                if (contact != null) {
                    contact.setMutePtt(true);
                    this.postSaveContact(contact);
                }
            }

            EventBusRegistry.getDefaultBus().post(new ContactsChangedEvent(this.pendingMutes));
        }

        this.needsOnlineSync = false;
        this.pendingMutes = null;
    }

    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.ASYNC
    )
    public void onEvent(AccountSettingsChangedEvent event) {
        if (event.getAccount() != null) {
            if (this.currentUser == null) {
                this.currentUser = new User();
            }

            this.currentUser.setId(event.getAccount().getUserName());
            if (!TextUtils.isEmpty(this.currentDomain)) {
                this.currentUser.setUri(SipUri.buildUri(this.currentUser.getId(), this.currentDomain, true, false));
            }
        }

    }

    @Subscribe
    public void onEvent(AccountEvent event) {
        if (event.getAccount() != null) {
            this.currentAccount = event.getAccount();
            if (this.currentUser == null) {
                this.currentUser = new User();
            }

            this.currentUser.setId(SipUri.normalizeUser(event.getAccount().getUserId(), true, true));
            this.currentUser.setUri(event.getAccount().getUserId());
            this.currentUser.setDisplayName(event.getAccount().getDisplayName());
            this.currentUser.setRole(event.getAccount().getRole());
            this.currentUser.setColor(event.getAccount().getColor());
            this.currentUser.setDepartment(event.getAccount().getDepartmentName());
            this.currentUser.setShortCode(event.getAccount().getShortCode());
            this.currentUser.setImage(event.getAccount().getUserPicture());
            this.currentUser.setInfo(event.getAccount().getInfo());
            this.currentUser.setPhone(event.getAccount().getPhoneNumber());
            this.currentUser.setEmail(event.getAccount().getEmail());
            LogModel.myId = this.currentUser.getId();
        }

    }

    @Subscribe(
            priority = 10
    )
    public void onEvent(RosterLoadedEvent event) {
        synchronized(this.lock) {
            this.loaded = true;
            if (this.needsOnlineSync) {
                this.retrofitManager.getOnlineContactIds(new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (response != null && response.getBody() != null) {
                            // The response body is treated as a collection of contact ids, which
                            // applyPendingMutes then marks as muted.
                            pendingMutes = new HashSet((Collection) response.getBody());
                            applyPendingMutes();
                        } else {
                            needsOnlineSync = false;
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
            }

            this.replaceContacts(new ArrayList<>(event.users), new ArrayList<>(event.groups), new ArrayList<>(event.cameras));
            this.updateRoleModels();
            this.removeOrphans();
        }
    }

    /**
     * The lists are handed to the worker thread, and the add happens there.
     */
    private void postAddContacts(final ArrayList<User> newUsers, final ArrayList<Group> newGroups, final ArrayList<Camera> newCameras) {
        this.workerHandler.post(() -> ContactServiceBase.this.addContacts(newUsers, newGroups, newCameras));
    }

    /**
     * contactsById.contains checks the map's values, as ConcurrentHashMap's legacy contains does,
     * so a contact equal to an instance already cached is skipped. New contacts go into the map
     * and the matching list under lock. The sticky event and the repository write happen after the
     * lock is released. A write is made even when nothing new was added, in which case the list is
     * empty.
     */
    private void addContacts(ArrayList<User> newUsers, ArrayList<Group> newGroups, ArrayList<Camera> newCameras) {
        List<User> savedUsers = new ArrayList();
        List<Group> savedGroups = new ArrayList();
        List<Camera> savedCameras = new ArrayList();
        synchronized(this.lock) {
            if (newUsers != null) {
                Iterator iterator = newUsers.iterator();

                while(iterator.hasNext()) {
                    User user = (User)iterator.next();
                    if (!this.contactsById.contains(user)) {
                        this.contactsById.put(user.getId(), user);
                        this.users.add(user);
                        savedUsers.add(user);
                    }
                }
            }

            if (newGroups != null) {
                Iterator iterator = newGroups.iterator();

                while(iterator.hasNext()) {
                    Group group = (Group)iterator.next();
                    if (!this.contactsById.contains(group)) {
                        this.contactsById.put(group.getId(), group);
                        this.groups.add(group);
                        savedGroups.add(group);
                        // Each newly added group gets a local group message, so it shows in the chats.
                        this.xmppService.addLocalGroupMessage(group.getId());
                    }
                }
            }

            if (newCameras != null) {
                Iterator iterator = newCameras.iterator();

                while(iterator.hasNext()) {
                    Camera camera = (Camera)iterator.next();
                    if (!this.contactsById.contains(camera)) {
                        this.contactsById.put(camera.getId(), camera);
                        this.cameras.add(camera);
                        savedCameras.add(camera);
                    }
                }
            }
        }

        if (savedUsers.size() > 0 || savedGroups.size() > 0 || savedCameras.size() > 0) {
            EventBusRegistry.getDefaultBus().postSticky(new ContactGroupsEvent(savedUsers, savedGroups, savedCameras));
        }

        List<Contact> allContacts = new ArrayList();
        allContacts.addAll(savedCameras);
        allContacts.addAll(savedUsers);
        allContacts.addAll(savedGroups);
        this.persistContacts(allContacts);
    }

    @Subscribe(
            priority = 10,
            threadMode = ThreadMode.BACKGROUND
    )
    public void onEvent(ContactsAddedEvent event) {
        synchronized(this.lock) {
            this.postAddContacts(new ArrayList<>(event.users), new ArrayList<>(event.groups), new ArrayList<>(event.cameras));
            this.updateRoleModels();
        }
    }

    private void postRemoveContacts(final ArrayList<String> ids) {
        this.workerHandler.post(() -> removeContacts(ids));
    }

    /**
     * For each cached id, the contact is taken out of its type list, the pins and favorites, and
     * the map. For groups, the group's timer and any scheduled Runnable are also cancelled, and a
     * task group posts TaskGroupRemovedEvent. Unknown ids are skipped. Role models are rebuilt and
     * a sticky ContactsRemovedEvent is posted only when at least one contact was removed. Every
     * passed id, known or not, then goes to saveContactIds.
     */
    private void removeContacts(ArrayList<String> ids) {
        List<User> removedUsers = new ArrayList();
        List<Group> removedGroups = new ArrayList();
        List<Camera> removedCameras = new ArrayList();

        synchronized(this.lock) {
            for (String id : ids) {
                if (!this.contactsById.containsKey(id)) {
                    continue;
                }
                Contact contact = this.contactsById.get(id);
                if (contact instanceof Group) {
                    this.cancelTimer(contact.getId());
                    removedGroups.add((Group)contact);
                    this.groups.remove(contact);
                    if (this.workerHandler != null && this.scheduledRunnables.containsKey(contact.getId())) {
                        this.workerHandler.removeCallbacks((Runnable)this.scheduledRunnables.get(contact.getId()));
                    }

                    if (contact instanceof TaskGroup) {
                        EventBusRegistry.getDefaultBus().post(new TaskGroupRemovedEvent(contact.getId()));
                    }
                } else if (contact instanceof User) {
                    removedUsers.add((User)contact);
                    this.users.remove(contact);
                } else if (contact instanceof Camera) {
                    removedCameras.add((Camera)contact);
                    this.cameras.remove(contact);
                }

                if (this.pinnedIds.contains(contact.getId())) {
                    this.pinnedIds.remove(contact.getId());
                }

                if (this.favoriteIds.contains(contact.getId())) {
                    this.favoriteIds.remove(contact.getId());
                }

                this.contactsById.remove(id);
            }
        }

        if (removedGroups.size() > 0 || removedUsers.size() > 0 || removedCameras.size() > 0) {
            this.updateRoleModels();
            EventBusRegistry.getDefaultBus().postSticky(new ContactsRemovedEvent(removedUsers, removedGroups, removedCameras));
        }

        this.saveContactIds(ids);
    }

    @Subscribe(
            priority = 10
    )
    public void onEvent(xmppevents.ContactsRemovedEvent event) {
        synchronized(this.lock) {
            this.postRemoveContacts(event.contactIds);
            this.updateRoleModels();
        }
    }

    @Subscribe(
            priority = 10
    )
    public void onEvent(PresenceUpdatesEvent event) {
        if (event.presences != null) {
            Hashtable updatedContacts = new Hashtable();
            synchronized(this.lock) {
                Iterator iterator = event.presences.keySet().iterator();

                while(iterator.hasNext()) {
                    String presenceSender = (String)iterator.next();
                    Contact userContact = this.contactsById.get(presenceSender);
                    if (userContact != null && userContact instanceof User) {
                        User user = (User)userContact;
                        Presence newPresence = event.presences.get(presenceSender);
                        if (!newPresence.equals(user.getPresence())) {
                            Presence oldPresence = user.getPresence().copy();
                            if (!newPresence.getPresenceStatuses().isEmpty()) {
                                user.getPresence().setPresenceStatuses(newPresence.getPresenceStatuses());
                            }

                            user.getPresence().setPresenceType(newPresence.getPresenceType());
                            UserPresenceUpdateModel userUpdated = new UserPresenceUpdateModel(user, user.getPresence(), oldPresence);
                            updatedContacts.put(presenceSender, userUpdated);
                        }
                    }
                }
            }

            EventBusRegistry.getDefaultBus().post(new PresenceUpdateEvent(updatedContacts));
            this.updateRoleModels();
        }
    }

    @Subscribe(
            priority = 10
    )
    public void onEvent(xmppevents.GroupMemberPresenceEvent event) {
        ArrayList<GroupMemberPresenceUpdate> updatedMembers = new ArrayList();

        for(GroupMemberPresenceUpdate update : event.updates) {
            if (update != null && !this.contactsById.containsKey(update.getMemberId())) {
                updatedMembers.add(update);
            }
        }

        EventBusRegistry.getDefaultBus().post(new GroupMemberPresenceEvent(updatedMembers));
    }

    @Subscribe
    public void onEvent(ContactsUpdatedEvent event) {
        if (event.contacts != null) {
            List<Contact> contacts = new ArrayList();
            HashSet<String> updatedIds = new HashSet();
            Iterator iterator = event.contacts.iterator();

            while(true) {
                while(true) {
                    Contact contact;
                    Contact currentContact;
                    do {
                        if (!iterator.hasNext()) {
                            if (updatedIds.size() > 0) {
                                EventBusRegistry.getDefaultBus().post(new ContactsChangedEvent(updatedIds));
                            }

                            this.persistContacts(contacts);
                            return;
                        }

                        contact = (Contact)iterator.next();
                    } while(contact == null);

                    currentContact = this.contactsById.get(contact.getId());
                    if (currentContact == null) {
                        continue;
                    }

                    currentContact.setDisplayName(contact.getDisplayName());
                    contacts.add(currentContact);
                    updatedIds.add(contact.getId());
                }
            }
        }
    }

    /**
     * For each entry whose contact is cached, 17 incoming values are compared with the contact. If
     * any of them differ, all of the fields are rewritten and the contact is queued for updateAll
     * and the ContactsChangedEvent. A null entry returns at once, before the repository update and
     * the event.
     */
    private void applyExtendedData(ArrayList<UserExtendedData> data) {
        HashSet<String> updatedIds = new HashSet();
        ArrayList<Contact> updatedContacts = new ArrayList();
        Iterator iterator = data.iterator();

        while(true) {
            while(iterator.hasNext()) {
                UserExtendedData extendedData = (UserExtendedData)iterator.next();
                if (extendedData == null) {
                    return;
                }

                String id = extendedData.getUserId();
                Contact contact = this.contactsById.get(id);
                if (contact != null) {
                    String role = extendedData.getUserRole();
                    String department = extendedData.getDepartment();
                    String shortCode = extendedData.getShortCode();
                    String color = extendedData.getColor();
                    String info = extendedData.getInfo();
                    String phone = extendedData.getPhone();
                    String email = extendedData.getEmail();
                    String pushToAction = extendedData.getPushToAction();
                    String displayName = extendedData.getDisplayName();
                    String permission = extendedData.getPermission();
                    int pttTime = extendedData.getPttTime();
                    int priority = extendedData.getPriority();
                    boolean pttLocking = extendedData.isPttLocking();
                    boolean groupOnlyBroadcast = extendedData.isGroupOnlyBroadcast();
                    boolean groupAdmin = extendedData.isGroupAdmin();
                    String userTypeId = extendedData.getUserTypeId();
                    int communicationType;
                    // Only groups take the server's communication type. Users and cameras are
                    // always compared against and given the combined PTT, PTV and chat mask.
                    if (contact instanceof Group) {
                        communicationType = extendedData.getCommunicationType();
                    } else {
                        communicationType = CommunicationType.ptt_and_ptv_and_chat.getMask();
                    }

                    if (!ListUtils.areEqual(role, contact.getRole()) || !ListUtils.areEqual(department, contact.getDepartment()) || !ListUtils.areEqual(shortCode, contact.getShortCode()) || !ListUtils.areEqual(color, contact.getColor()) || !ListUtils.areEqual(info, contact.getInfo()) || !ListUtils.areEqual(pushToAction, contact.getPushToAction()) || !ListUtils.areEqual(displayName, contact.getDisplayName()) || !ListUtils.areEqual(permission, contact.getPermission()) || !ListUtils.areEqual(userTypeId, contact.getUserTypeId()) || pttTime != contact.getPttTime() || priority != contact.getPriority() || pttLocking != contact.isEnabledPttLocking() || communicationType != contact.getCommunicationType() || groupOnlyBroadcast != contact.isGroupOnlyBroadcast() || groupAdmin != contact.isGroupAdmin() || !ListUtils.areEqual(phone, contact.getPhone()) || !ListUtils.areEqual(email, contact.getEmail())) {
                        // Empty or null strings are stored as "" for role, department, short code,
                        // info, phone, email, push-to-action and permission. Color and userTypeId
                        // are stored as received, and the display name is replaced only when the
                        // new one is non-empty.
                        if (!TextUtils.isEmpty(role)) {
                            contact.setRole(role);
                        } else {
                            contact.setRole("");
                        }

                        if (!TextUtils.isEmpty(department)) {
                            contact.setDepartment(department);
                        } else {
                            contact.setDepartment("");
                        }

                        if (!TextUtils.isEmpty(shortCode)) {
                            contact.setShortCode(shortCode);
                        } else {
                            contact.setShortCode("");
                        }

                        contact.setColor(color);
                        if (!TextUtils.isEmpty(info)) {
                            contact.setInfo(info);
                        } else {
                            contact.setInfo("");
                        }

                        if (!TextUtils.isEmpty(phone)) {
                            contact.setPhone(phone);
                        } else {
                            contact.setPhone("");
                        }

                        if (!TextUtils.isEmpty(email)) {
                            contact.setEmail(email);
                        } else {
                            contact.setEmail("");
                        }

                        if (!TextUtils.isEmpty(pushToAction)) {
                            contact.setPushToAction(pushToAction);
                        } else {
                            contact.setPushToAction("");
                        }

                        if (!TextUtils.isEmpty(permission)) {
                            contact.setPermission(permission);
                        } else {
                            contact.setPermission("");
                        }

                        contact.setPttTime(pttTime);
                        contact.setPriority(priority);
                        if (!TextUtils.isEmpty(displayName)) {
                            contact.setDisplayName(displayName);
                        }

                        // Groups take the server's PTT-locking flag and users are always set to
                        // true. Cameras keep their current value.
                        if (contact instanceof Group) {
                            contact.setEnabledPttLocking(pttLocking);
                        } else if (contact instanceof User) {
                            contact.setEnabledPttLocking(true);
                        }

                        if (contact instanceof User && !TextUtils.isEmpty(pushToAction)) {
                            ((User)contact).getPresence().setPresenceType(PresenceType.Connected);
                        }

                        // Only cameras take their location, parsed from the entry, and their URI
                        // from the extended data.
                        if (contact instanceof Camera) {
                            ((Camera)contact).setLocation(LocationUtils.parseLocation(extendedData.getLocation()));
                            contact.setUri(extendedData.getUri());
                        }

                        contact.setCommunicationType(communicationType);
                        contact.setGroupOnlyBroadcast(extendedData.isGroupOnlyBroadcast());
                        contact.setGroupAdmin(extendedData.isGroupAdmin());
                        contact.setUserTypeId(userTypeId);
                        updatedIds.add(contact.getId());
                        updatedContacts.add(contact);
                    }
                }
            }

            this.contactRepository.updateAll(updatedContacts);
            if (updatedIds.size() > 0) {
                EventBusRegistry.getDefaultBus().post(new ContactsChangedEvent(updatedIds));
            }

            return;
        }
    }

    /**
     * Logs at error level, then applies the data on the worker thread, after any task already
     * queued there.
     */
    private void queueExtendedData(final ArrayList<UserExtendedData> extendedUsers) {
        com.pelberen.sdk.common.logging.Logger.logError(LOG, String.format("updateUsersExtendedData"));
        this.workerHandler.post(() -> ContactServiceBase.this.applyExtendedData(extendedUsers));
    }

    @Subscribe
    public void onEvent(ExtendedRosterLoadedEvent event) {
        if (event.getExtendedUsers() != null) {
            ArrayList<UserExtendedData> extendedUsers = new ArrayList(event.getExtendedUsers().values());
            this.queueExtendedData(extendedUsers);
            this.updateRoleModels();
        }
    }

    @Subscribe
    public void onEvent(ExtendedUsersUpdatedEvent event) {
        this.queueExtendedData(event.extendedUsers);
        this.updateRoleModels();
    }

    /**
     * Runs on the worker thread after a roster replace. It writes every cached contact, then
     * passes the ids removed by the replace to saveContactIds.
     */
    private void publishAll(List<String> ids) {
        List<Contact> contacts = new ArrayList(this.contactsById.values());
        this.persistContacts(contacts);
        if (!ids.isEmpty()) {
            this.saveContactIds(ids);
        }

    }

    /**
     * Removes the timer from the table before cancelling it, so a second call for the same id does
     * nothing.
     */
    private void cancelTimer(String id) {
        if (!TextUtils.isEmpty(id) && this.timers != null && this.mainHandler != null) {
            Timer timer = (Timer)this.timers.remove(id);
            if (timer != null) {
                timer.cancel();
            }

        }
    }

    /**
     * Called under lock from the RosterLoadedEvent handler. The old lists are copied first, the
     * new lists are swapped in, and each type's old ids are removed from the map before the new
     * ones are inserted. Survivors then get their local fields from the old instance. Example: old
     * users [a, b] and new users [b, c]. Contact a ends in removedUsers and updatedIds, b takes
     * its mute, pin and other fields from the old b, and c keeps what the roster gave it.
     */
    private void replaceContacts(ArrayList<User> users, ArrayList<Group> groups, ArrayList<Camera> cameras) {
        ArrayList<User> oldUsers = (ArrayList)this.users.clone();
        ArrayList<Group> oldGroups = (ArrayList)this.groups.clone();
        ArrayList<Camera> oldCameras = (ArrayList)this.cameras.clone();
        ArrayList<User> removedUsers = new ArrayList();
        ArrayList<Group> removedGroups = new ArrayList();
        ArrayList<Camera> removedCameras = new ArrayList();
        List<String> updatedIds = new ArrayList();
        synchronized(this.lock) {
            Hashtable<String, Contact> oldContactsById = new Hashtable(this.contactsById);
            this.users = users;
            this.groups = groups;
            this.cameras = cameras;

            Iterator iterator = oldUsers.iterator();
            while(iterator.hasNext()) {
                User oldUser = (User)iterator.next();
                this.contactsById.remove(oldUser.getId());
            }

            // New users keep the live presence and location of the previous instance
            for (User newCur : users) {
                this.contactsById.put(newCur.getId(), newCur);
                if (oldContactsById.containsKey(newCur.getId()) && oldContactsById.get(newCur.getId()) instanceof User) {
                    User old = (User)oldContactsById.get(newCur.getId());
                    if (!old.getPresence().isDisconnected()) {
                        newCur.setPresence(old.getPresence());
                    }

                    newCur.setLocation(old.getLocation());
                }
            }

            iterator = oldGroups.iterator();
            while(iterator.hasNext()) {
                Group oldGroup = (Group)iterator.next();
                this.cancelTimer(oldGroup.getId());
                this.contactsById.remove(oldGroup.getId());
            }

            for (Group newCur : groups) {
                this.contactsById.put(newCur.getId(), newCur);
            }

            iterator = oldCameras.iterator();
            while(iterator.hasNext()) {
                Camera oldCamera = (Camera)iterator.next();
                this.contactsById.remove(oldCamera.getId());
            }

            for (Camera newCur : cameras) {
                this.contactsById.put(newCur.getId(), newCur);
            }

            // Survivors are taken off the old-list copies, so what remains there afterward is
            // exactly the set of removed contacts.
            iterator = oldUsers.iterator();
            while(iterator.hasNext()) {
                User oldUser = (User)iterator.next();
                Contact cur = this.contactsById.get(oldUser.getId());
                if (cur != null) {
                    this.copyLocalFields(cur, oldUser);
                    iterator.remove();
                    continue;
                }
                removedUsers.add(oldUser);
                updatedIds.add(oldUser.getId());
            }

            iterator = oldGroups.iterator();
            while(iterator.hasNext()) {
                Group oldGroup = (Group)iterator.next();
                Contact cur = this.contactsById.get(oldGroup.getId());
                if (cur != null) {
                    this.copyLocalFields(cur, oldGroup);
                    iterator.remove();
                    continue;
                }
                removedGroups.add(oldGroup);
                updatedIds.add(oldGroup.getId());
                if (oldGroup instanceof TaskGroup) {
                    EventBusRegistry.getDefaultBus().post(new TaskGroupRemovedEvent(oldGroup.getId()));
                }
            }

            // Surviving cameras keep only their old location; their other fields come from the new
            // roster.
            iterator = oldCameras.iterator();
            while(iterator.hasNext()) {
                Camera oldCamera = (Camera)iterator.next();
                Camera cur = (Camera)this.contactsById.get(oldCamera.getId());
                if (cur != null) {
                    cur.setLocation(oldCamera.getLocation());
                    iterator.remove();
                    continue;
                }
                removedCameras.add(oldCamera);
                updatedIds.add(oldCamera.getId());
            }
        }

        // The full new lists are posted as copies every time. The removal event follows only when
        // some contact disappeared. The repository write is queued on the worker thread.
        EventBusRegistry.getDefaultBus().postSticky(new ContactGroupsEvent((List)this.users.clone(), (List)this.groups.clone(), (List)this.cameras.clone()));
        if (!updatedIds.isEmpty()) {
            EventBusRegistry.getDefaultBus().postSticky(new ContactsRemovedEvent(removedUsers, removedGroups, removedCameras));
        }

        this.workerHandler.post(() -> publishAll(updatedIds));
    }

    /**
     * Reads a snapshot from the repository under lock, empties the caches, and sorts the contacts
     * into the three lists. Contacts that are not users, groups or cameras are skipped and never
     * reach the map. The favorite and pin lists are rebuilt from each contact's flags without
     * duplicates.
     */
    private void loadFromRepository() {
        synchronized(this.lock) {
            ArrayList<Contact> contacts = this.contactRepository.getContactsSnapshot();
            this.clearAll();
            this.loaded = true;
            Iterator iterator = contacts.iterator();

            while(iterator.hasNext()) {
                Contact contact = (Contact)iterator.next();
                if (contact instanceof User) {
                    this.users.add((User)contact);
                } else if (contact instanceof Group) {
                    this.groups.add((Group)contact);
                } else if (!(contact instanceof Camera)) {
                    continue;
                } else {
                    this.cameras.add((Camera)contact);
                }

                if (contact.isFavorite() && !this.favoriteIds.contains(contact.getId())) {
                    this.favoriteIds.add(contact.getId());
                }

                if (contact.isPinned() && !this.pinnedIds.contains(contact.getId())) {
                    this.pinnedIds.add(contact.getId());
                }

                this.contactsById.put(contact.getId(), contact);
            }
        }

        // The sticky event is posted only if something was loaded, and it passes the lists
        // themselves, not copies.
        if (this.contactsById.size() > 0) {
            EventBusRegistry.getDefaultBus().postSticky(new ContactGroupsEvent(this.users, this.groups, this.cameras));
        }

    }
}
