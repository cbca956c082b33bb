/*
 * Runs the app's messaging connection over the Smack XMPP library. It connects and logs in,
 * registers one instance as the listener for roster, extended roster, one-to-one and group chat,
 * chat markers, chat states, PEP and pubsub events, and turns incoming stanzas into app models
 * posted on the XMPP and GENERAL event buses. Connection work and debounced flushes run on one
 * handler thread, which start() creates. Incoming changes go into pending collections, each
 * guarded by its own lock, and are posted in batches after 250–1000 ms. Outgoing presence and
 * synch publishes made while unauthenticated wait in one slot per type and are replayed after
 * authentication or roster load, once ready is set.
 */
package com.pelberen.sdk.services.xmpp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.account.events.AccountChangedEvent;
import app.intent2.NetworkChangedEvent;

import app.device.NetKeeperController;
import app.device.NetKeeper;
import app.device.SessionDataStore;

import chatevents.AttachmentStateEvent;
import chatevents.ChatMarkerEvent;
import chatevents.ChatStateEvent;
import app.chat.XmppMessageBatch;
import app.chat.MessageReactionHolder;

import com.google.android.libraries.places.api.Places;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pelberen.sdk.common.logging.XmppDebugger;
import com.pelberen.sdk.models.AccountSettings;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.LogoType;
import com.pelberen.sdk.models.OrganizationProfile;
import com.pelberen.sdk.models.Sensor;
import com.pelberen.sdk.models.SettingsModel;
import com.pelberen.sdk.models.Team;
import com.pelberen.sdk.models.XmppMessage;
import com.pelberen.sdk.models.chat.ChatAttachment;
import com.pelberen.sdk.models.chat.ChatAttachmentState;
import com.pelberen.sdk.models.chat.ChatAttachmentType;
import com.pelberen.sdk.models.chat.ChatConversationMessageState;
import com.pelberen.sdk.models.chat.ChatMessage;
import com.pelberen.sdk.models.chat.MessageReaction;
import com.pelberen.sdk.models.contacts.Bot;
import com.pelberen.sdk.models.contacts.Camera;
import com.pelberen.sdk.models.contacts.Contact;
import com.pelberen.sdk.models.contacts.ContactType;
import com.pelberen.sdk.models.contacts.Group;
import com.pelberen.sdk.models.contacts.MucAffiliation;
import com.pelberen.sdk.models.contacts.PreArrangedGroup;
import com.pelberen.sdk.models.contacts.TaskGroup;
import com.pelberen.sdk.models.contacts.User;
import com.pelberen.sdk.models.entities.AssigneeItem;
import com.pelberen.sdk.models.entities.CommunicationType;
import com.pelberen.sdk.models.entities.GeofenceExtendedData;
import com.pelberen.sdk.models.entities.MapEntity;
import com.pelberen.sdk.models.entities.TaskEntity;
import com.pelberen.sdk.models.entities.TaskStatuses;
import com.pelberen.sdk.models.entities.poi.Exposure;
import com.pelberen.sdk.models.entities.poi.PoiExtendedData;
import com.pelberen.sdk.models.eventCollecting.EventCollectorData;
import com.pelberen.sdk.models.eventCollecting.EventCollectorReason;
import com.pelberen.sdk.models.eventCollecting.EventCollectorType;
import com.pelberen.sdk.models.interactionData.DialogData;
import com.pelberen.sdk.models.interactionData.FormData;
import com.pelberen.sdk.models.interactionData.InteractDataModel;
import com.pelberen.sdk.models.interactionData.InteractionType;
import com.pelberen.sdk.models.interactionData.InteractionView;
import com.pelberen.sdk.models.interactionData.OpenContactData;
import com.pelberen.sdk.models.interactionData.TaskAssigneeStatusUpdate;
import com.pelberen.sdk.models.interactionData.TaskAssignmentRetraction;
import com.pelberen.sdk.models.interactionData.TaskAssignmentRetractionReason;
import com.pelberen.sdk.models.interactionData.TaskMergedData;
import com.pelberen.sdk.models.interactionData.TaskUpdateData;
import com.pelberen.sdk.models.presence.BaseSynchModel;
import com.pelberen.sdk.models.presence.GroupMemberPresenceUpdate;
import com.pelberen.sdk.models.presence.Presence;
import com.pelberen.sdk.models.presence.PresenceStatus;
import com.pelberen.sdk.models.presence.PresenceType;
import com.pelberen.sdk.services.xmpp.Show;
import com.pelberen.sdk.models.presence.SynchAppDataModel;
import com.pelberen.sdk.models.presence.SynchDeviceDataModel;
import com.pelberen.sdk.models.presence.SynchLocationModel;
import com.pelberen.sdk.models.presence.SynchPresenceModel;
import com.pelberen.sdk.models.presence.UserSynchLocationUpdate;
import com.pelberen.sdk.models.presence.UserSynchPresenceUpdate;
import com.pelberen.sdk.models.presence.PelbeRenPresence;
import com.pelberen.sdk.models.userProfile.Account;
import com.pelberen.sdk.models.userProfile.OrganizationsTaskSettings;
import com.pelberen.sdk.models.userProfile.Statuses;
import com.pelberen.sdk.models.userProfile.UserExtendedData;
import com.pelberen.sdk.services.chatService.ChatAttachmentFileHelper;
import com.pelberen.sdk.services.chatService.ChatManager2;
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper;
import com.pelberen.sdk.services.contactsService.ContactServiceBase;
import com.pelberen.sdk.services.sensorService.SensorService;
import com.pelberen.sdk.services.teamService.TeamService;
import com.pelberen.sdk.services.xmpp.extendedRoster.ExtendedRosterManager;
import com.pelberen.sdk.services.xmpp.extendedRoster.ExtendedRosterPacketProvider;
import com.pelberen.sdk.services.xmpp.extendedRoster.ExtendedRosterUpdateListener;
import com.pelberen.sdk.services.xmpp.extendedRoster.RosterIq;
import com.pelberen.sdk.services.xmpp.extendedRoster.RosterLoadListener;
import com.pelberen.sdk.services.xmpp.organizationProfile.OrganizationProfileElement;
import com.pelberen.sdk.services.xmpp.organizationProfile.OrganizationProfileElementProvider;
import com.pelberen.sdk.services.xmpp.pep.synch.BaseXmppSynch;
import com.pelberen.sdk.services.xmpp.pep.synchPresence.XmppSynchPresence;
import com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence.PelbeRenPresenceConverter;
import com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence.PelbeRenPresenceManager;
import com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence.XmppPelbeRenPresence;
import com.pelberen.sdk.services.xmpp.userSettings.UserSettingsExtensionElement;

import custompep.CustomPepManager;

import event.EventCollectorEvent;

import app.helpers.EventBusRegistry;
import app.helpers.SipUri;

import interact.InteractExtension;
import interact.InteractExtensionProvider;

import app.interaction.ContactMuteStateChangedEvent;
import app.interaction.DialogState;
import app.interaction.FormState;
import app.interaction.StringWrapper;
import app.interaction.TaskAssigneeStatusUpdatedEvent;
import app.interaction.TaskAssignmentRetraction2;
import app.interaction.TaskUpdateHolder;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IllformedLocaleException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import kotlin.Pair;

import app.core.UserSettingsListener;

import com.pelberen.sdk.models.location.LocationConverter;

import mapentity.MapEntityService;

import tasks.MapExtendedDataEvent;
import mapevents.MapEntitiesRemovedEvent;
import tasks.TaskIdList;

import app.oob.OobExtension;
import app.oob.OobExtensionProvider;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.PresenceEventListener;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.roster.rosterstore.RosterStore;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.Async;
import org.jivesoftware.smackx.caps.EntityCapsManager;
import org.jivesoftware.smackx.caps.cache.EntityCapsPersistentCache;
import org.jivesoftware.smackx.caps.cache.SimpleDirectoryPersistentCache;
import org.jivesoftware.smackx.chat_markers.ChatMarkersListener;
import org.jivesoftware.smackx.chat_markers.ChatMarkersManager;
import org.jivesoftware.smackx.chat_markers.ChatMarkersState;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.geoloc.packet.GeoLocation;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.muc.AutoJoinFailedCallback;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubException;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import presencepull.PresenceListExtension;
import presencepull.PresencePullManager;

import reactions.ReactionsExtension;
import reactions.ReactionsExtensionProvider;

import security.SslContextFactory;
import javax.net.ssl.X509TrustManager;

import app.sensors.events.SensorsRemovedEvent;
import app.sensors.events.SensorsUpdatedEvent;

import app.core2.SettingsStore;

import app.xmpp.pep.SynchManager;
import app.xmpp.pep.LocationListener2;
import app.xmpp.pep.PresenceListener2;

import com.pelberen.sdk.services.xmpp.pep.synchAppData.SynchAppDataManager;

import com.pelberen.sdk.services.xmpp.pep.synchDeviceData.SynchDeviceDataManager;

import app.presence.location.SynchLocationManager;

import xmpp.presence.PresenceMapper;
import xmpp.presence.SynchPresenceExtension;

import teamevents.TeamRemovedEvent;
import teamevents.TeamsUpdatedEvent;

import usersettings.UserSettingsManager;
import usersettings.UserSettingsProvider;

import video.VideoConverter;

import wbe.WbeExtension;
import wbe.WbeExtensionProvider;

import app.pep.PresenceRetrievalIq;

import app.contacts.events.ContactsAddedEvent;
import xmppevents.ContactsRemovedEvent;
import xmppevents.ContactsUpdatedEvent;
import app.intent2.DeviceAlertEvent;
import xmppevents.ExtendedRosterLoadedEvent;
import xmppevents.ExtendedUsersUpdatedEvent;
import xmppevents.GroupMemberPresenceEvent;
import app.sync.events.OrganizationProfileEvent;
import xmppevents.PresenceUpdatesEvent;
import xmppevents.RosterLoadedEvent;
import events.SynchLocationUpdates;
import events.SynchPresenceUpdates;
import events.TaskMergedEvent;
import xmppevents.UserSettingsEvent;
import xmppevents.XmppBadCredentialsEvent;
import xmppevents.XmppConnectionStateEvent;
import xmppevents.XmppDeactivatedEvent;
import xmppevents.XmppDisconnectingEvent;

import org.jivesoftware.smackx.muc.packet.MUCUser;
import xmppextensions.PepEventListener;
import xmppextensions.PepManager;
import xmppextensions.TaskSubjectExtension;

/**
 * Implements every listener interface the Smack managers and the PEP, synch and extended-roster
 * helpers need, so connect() and authenticated() can register this one object everywhere. The
 * manager fields are rebuilt for each new connection, and reconnect() and disconnect() drop them.
 */
public class XmppService implements ConnectionListener, IncomingChatMessageListener, RosterListener, MessageListener,
        FileTransferListener, RosterLoadedListener, AutoJoinFailedCallback, PresenceListener, app.pep.PresenceListener2,
        PresenceEventListener, RosterLoadListener, ExtendedRosterUpdateListener, ChatMarkersListener, ChatStateListener,
        PepEventListener, SmackDebuggerFactory, UserSettingsListener, LocationListener2, PresenceListener2 {

    /**
     * Logger named by a fixed string. All output goes through the SDK logging wrapper, which takes
     * this logger as its first argument.
     */
    private static final Logger LOG = LoggerFactory.getLogger("XmppService");

    /**
     * Service discovery manager for the current connection. Besides setting the client identity,
     * it adds and removes the no-presence feature in stopUsersPresence() and
     * setEnableUsersPresence().
     */
    private ServiceDiscoveryManager discoManager;
    /**
     * Created in authenticated(), so it stays null until the first login succeeds. Until then
     * publishPelbeRenPresenceNow() cannot publish and setEnableUsersLocations() cannot enable
     * notifications.
     */
    private PelbeRenPresenceManager pelbeRenPresenceManager;
    /**
     * Used by sendFile() and uploadFileWithRetry(). sendFile() checks isUploadServiceDiscovered()
     * first and posts a Failed attachment state when no upload service was found.
     */
    private HttpFileUploadManager httpUploadManager;
    /**
     * Created and subscribed in connect() before login. Its listener callback is
     * onUserSettingsUpdated(), and it reads and writes settings on the user's own bare JID.
     */
    private UserSettingsManager userSettingsManager;
    /**
     * Synch presence manager created in authenticated(). It serves as publisher in
     * publishSynchPep(), as the source of the user's stored tags in pullPersonalSynchPresence(),
     * and as a notify feature toggled with the location setting.
     */
    private SynchPresenceExtension synchPresenceManager;
    /**
     * Application context, set by the owner of this service. It supplies encrypted preferences,
     * external file directories, the download manager and the trust manager.
     */
    Context appContext;
    private SynchLocationManager synchLocationManager;
    /**
     * Local contact store. Conversions look contacts up by id here, and user presence and location
     * are written straight into the User objects it returns.
     */
    ContactServiceBase contactsService;
    private SynchDeviceDataManager synchDeviceDataManager;
    ChatAttachmentFileHelper fileStorageService;
    private SynchAppDataManager synchAppDataManager;
    /**
     * When shouldKeepAlive() is false, both publish paths return without publishing and without
     * keeping the model as pending, so that update is lost.
     */
    NetKeeper netKeeper;
    /**
     * Source of the messaging URL, XMPP port, register domain, attachment switch and account
     * settings read during connect and message conversion.
     */
    SettingsStore settingsProvider;
    /**
     * Used only to work out the conversation id of dialog and banner interactions in
     * handleInteraction().
     */
    ChatManager2 participantResolver;
    /**
     * Consulted by downloadFile(): a download still pending while no network is available is
     * abandoned.
     */
    NetKeeperController connectivityMonitor;
    SensorService sensorService;
    TeamService teamService;
    /**
     * Task and POI cache. isTaskDone(), the task-interaction flush, entriesDeleted() and subject
     * messages all use it.
     */
    MapEntityService taskService;

    /**
     * Credentials and profile node id stored by login(). connect() and reconnect() reuse them, so
     * every reconnect logs in as the same account.
     */
    private String userId;
    private String password;
    private String displayName;
    /**
     * Pubsub node that carries the organization profile. start() fills it with the account's
     * organization id, and an empty value skips the profile listener entirely.
     */
    private String profileNodeId;

    /**
     * Current TCP connection. It is set in connect() and cleared by reconnect() and disconnect(),
     * so null means no session, and many methods treat it that way.
     */
    private XMPPTCPConnection xmppConnection;
    private PubSubManager pubSubManager;
    private MultiUserChatManager multiUserChatManager;
    private ChatManager chatManager;
    private ChatStateManager chatStateManager;
    private Roster roster;
    private ExtendedRosterManager extendedRoster;
    private OrganizationProfile organizationProfile;
    /**
     * Handler on handlerThread, created in start(). login(), the schedulers and every debounced
     * flush post to it, so start() must run before any of them.
     */
    private Handler handler;
    private ChatMarkersManager chatMarkersManager;
    /**
     * The latest debounced PelbeRen publish. publishPelbeRenPresence() cancels it before
     * scheduling a new one, so only the last data within 500 ms is published.
     */
    private Runnable pendingPresenceRunnable;
    /**
     * Obtained in authenticated() for the live connection. connect() disables and detaches it
     * first, so an automatic reconnect of an old connection cannot run while a new one is built.
     */
    private ReconnectionManager reconnectionManager;
    /**
     * Entity capabilities manager, enabled on each new connection. Its persistent cache is set
     * separately in setupEntityCaps().
     */
    private EntityCapsManager entityCapsManager;
    DownloadManager downloadManager;

    private final String domain = "widebridgecloud.com";
    /**
     * Set by login() and cleared only by disconnect(..., true). While it is false, network change
     * events are ignored.
     */
    private boolean started = false;
    private int connectionState = 0;

    /**
     * The user's own presence as last applied or received. getCurrentPresence() exposes it only
     * while connected and authenticated; logout() resets it to a default Presence.
     */
    private Presence presence = new Presence();
    /**
     * Pending publishes, one slot per model type. A publish made while unauthenticated overwrites
     * its slot, so only the newest value is replayed after a fresh login or once the roster is
     * loaded.
     */
    private PelbeRenPresence pendingPelbeRenPresence = null;
    private SynchPresenceModel pendingSynchPresence = null;
    private SynchLocationModel pendingSynchLocation = null;
    private SynchDeviceDataModel pendingSynchDevice = null;
    private SynchAppDataModel pendingSynchApp = null;
    /**
     * The PelbeRen presence last handed to the manager. It is given to the converter together with
     * the new data, and pullPersonalSynchPresence() updates its tags.
     */
    private PelbeRenPresence pelbeRenPresence = null;

    /**
     * Entity-caps cache directory. It is created once and then reused for every connection in
     * setupEntityCaps().
     */
    private EntityCapsPersistentCache persistentCache = null;
    private CustomPepManager customPepManager = null;
    private PresencePullManager contactPresenceManager = null;
    private PepManager pepManager = null;
    private LastActivityManager lastActivityManager = null;

    /**
     * Guards the roster pending lists below together with pendingUsers presence updates in
     * presenceChanged().
     */
    private final Object presenceLock = new Object();
    /**
     * Guards pendingExtendedUsers and pendingExtendedEntries across the extended-roster callbacks,
     * the retry and the flush.
     */
    private final Object extendedRosterLock = new Object();
    /**
     * Ids removed from the roster but not yet announced. If entriesAdded() sees the same id before
     * the flush, the id leaves this list and the contact is reported as updated instead.
     */
    private final ArrayList<String> pendingNewContactNames = new ArrayList<>();
    private final ArrayList<User> pendingUsers = new ArrayList<>();
    private final ArrayList<Group> pendingGroups = new ArrayList<>();
    private final ArrayList<Camera> pendingCameras = new ArrayList<>();
    /**
     * Contacts changed in place. flushRosterChanges() reports them in one ContactsUpdatedEvent.
     */
    private final ArrayList<Contact> pendingContactUpdates = new ArrayList<>();
    /**
     * Extended data for contacts already known to the contacts service. Keyed by id, so a later
     * update for the same id replaces an earlier one before the 500 ms flush.
     */
    private final Hashtable<String, UserExtendedData> pendingExtendedUsers = new Hashtable<>();
    /**
     * Extended data that arrived before its contact existed. retryPendingExtendedEntries() moves
     * each entry into pendingExtendedUsers once contactsService knows the id.
     */
    private final Hashtable<String, UserExtendedData> pendingExtendedEntries = new Hashtable<>();
    /**
     * Upload state per message string id. sendFile() stores TRUE for a video while it is being
     * uploaded. A FALSE value makes sendFile(), uploadFileWithRetry() and onUploadProgress() stop
     * and return at their next check, and sendFile() writes FALSE to an existing entry after
     * sending.
     */
    private final Hashtable<String, Boolean> cancelledUploads = new Hashtable<>();
    /**
     * Ids of videos currently being compressed. A second sendFile() for the same id returns null
     * instead of compressing again.
     */
    private final ArrayList<String> uploadingMessageIds = new ArrayList<>();
    private ConcurrentMap<String, String> pendingMap = new ConcurrentHashMap<>();
    /**
     * Wanted notification states. They are kept while not ready or not authenticated and applied
     * 1.5 s after the roster becomes ready.
     */
    private boolean locationsEnabled = false;
    private boolean presenceEnabled = false;
    /**
     * Set in authenticated(). It is cleared on connect, close, reconnect, disconnect and network
     * loss, and it gates all publishing.
     */
    private boolean authenticated = false;
    /**
     * True once the roster has loaded, failed to load, or was already loaded at a fresh login.
     * Until then setEnableUsersLocations() and setEnableUsersPresence() only record the wanted
     * value.
     */
    private boolean ready = false;
    /**
     * Set when the network drops or a resumed session fails to authenticate. The next network-up
     * event consumes it and calls reconnect().
     */
    private boolean needsReconnect = false;
    /**
     * True while Smack's reconnection manager reports it is retrying, so the network event does
     * not start a second, manual reconnect at the same time.
     */
    private boolean reconnecting = false;
    /**
     * Consecutive not-authorized SASL failures. On the third one connect() stops retrying; a
     * successful login, a close and network changes reset it.
     */
    private int badCredentialRetries = 0;
    /**
     * Failures reported by the reconnection manager since registerReconnectionListener() last
     * reset it. It is used to slow retries at the fifteenth failure.
     */
    private int reconnectAttempts = 0;
    private final ArrayList<XmppMessage> pendingMessages = new ArrayList<>();
    private final Object messageLock = new Object();
    private long lastPresenceFlush = 0L;
    /**
     * Synch presence updates keyed by user id. Only the latest per user survives until
     * flushSynchPresence() posts them.
     */
    private final Hashtable<String, UserSynchPresenceUpdate> pendingSynchPresenceUpdates = new Hashtable<>();
    /**
     * Time of the last synch presence flush, in epoch milliseconds. updateUserPresence() uses it
     * to decide between flushing now and waiting up to 1 s.
     */
    private long lastSynchPresenceFlush = 0L;
    /**
     * Location updates keyed by user id, throttled the same way as synch presence using
     * lastLocationFlush.
     */
    private final Hashtable<String, UserSynchLocationUpdate> pendingLocationUpdates = new Hashtable<>();
    private long lastLocationFlush = 0L;
    private final Object groupPresenceLock = new Object();
    private final Object synchPresenceLock = new Object();
    private final Object locationLock = new Object();
    /**
     * Stanza ids of presences this client sent. presenceAvailable() drops the server's echo of
     * such a stanza and forgets the id.
     */
    private final HashSet<String> sentStanzaIds = new HashSet<>();
    /**
     * Group member presences received through processPresence(), flushed as one
     * GroupMemberPresenceEvent 500 ms after the last one.
     */
    private final ArrayList<GroupMemberPresenceUpdate> pendingGroupPresenceUpdates = new ArrayList<>();
    private final Object groupPresenceFlushLock = new Object();
    /**
     * The single background thread behind handler. start() starts it only if it is still in the
     * NEW state, so a second start() reuses it.
     */
    private final HandlerThread handlerThread = new HandlerThread("XmppService-Thread");
    /**
     * Created once and then attached to each new reconnection manager in
     * registerReconnectionListener().
     */
    private ReconnectionListener reconnectionListener = null;
    /**
     * Cleared on the first connection close. After that, authenticated() reports a reconnection
     * event to the event collector.
     */
    private boolean firstConnection = true;
    /**
     * While true, network-up events do not reconnect. Setting it also clears doNotDisturb.
     */
    private boolean presenceStopped = false;
    /**
     * Remembers Dnd across reconnects, so onRosterLoaded() restores Dnd rather than Connected when
     * no connected presence is stored.
     */
    private boolean doNotDisturb = false;
    /**
     * Task interactions waiting to be posted: task id to interaction type to a pair of message
     * timestamp and event object. Only the newest event per type and task is kept.
     */
    private final HashMap<String, HashMap<InteractionType, Pair<Long, Object>>> pendingTaskInteractions = new HashMap<>();
    private final Object interactionLock = new Object();
    /**
     * Last account seen by onAccountChanged(). Its map setting decides whether location
     * notifications may be enabled.
     */
    private Account account = null;
    /**
     * Organization profile listener, the node it is on, and whether it is attached.
     * removeOrgProfileListener() resets all three so the next connection can attach again.
     */
    private ItemEventListener itemListener = null;
    private LeafNode leafNode = null;
    private boolean listenerAttached = false;

    /**
     * Each flush is held as one fixed Runnable so handler.removeCallbacks() can cancel a pending
     * run; a new lambda each time would never match the posted one.
     */
    private final Runnable synchPresenceFlush = this::flushSynchPresence;
    private final Runnable locationFlush = this::flushLocationUpdates;
    private final Runnable groupPresenceFlush = this::flushGroupPresence;
    private final Runnable messageFlush = this::flushPendingMessages;
    private final Runnable rosterFlush = this::flushRosterChanges;
    private final Runnable extendedUsersFlush = this::flushExtendedUsers;
    private final Runnable extendedEntriesRetry = this::retryPendingExtendedEntries;
    private final Runnable presenceStopTask = this::onPresenceStopTimeout;
    private final Runnable taskInteractionFlush = this::flushTaskInteractions;

    /**
     * Roster store that persists only the roster version. Entries are rebuilt from the local
     * contacts service, so a versioned roster request can be answered from contacts the app
     * already has.
     */
    private RosterStore rosterStore = new RosterStore() {
        @Override
        public boolean addEntry(RosterPacket.Item item, String version) {
            // Entries are not stored here; contactsService is the source of entries, so only the
            // version is saved.
            saveRosterVersion(version);
            return true;
        }

        @Override
        public List<RosterPacket.Item> getEntries() {
            com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "RosterStore.getEntries() called");
            List<Contact> contacts = new ArrayList<>();
            contacts.addAll(contactsService.getUsers());
            contacts.addAll(contactsService.getGroups());
            contacts.addAll(contactsService.getCameras());
            List<RosterPacket.Item> items = new ArrayList<>();
            for (Contact contact : contacts) {
                try {
                    // An id that fails stringprep is only logged and skipped, so one bad contact
                    // does not empty the whole cached roster.
                    BareJid jid = JidCreate.bareFrom(String.format("%s@%s", contact.getId(),
                            settingsProvider.getSettingsModel().getRegisterDomain()));
                    RosterPacket.Item item = new RosterPacket.Item(jid, contact.getDisplayName());
                    item.addGroupName(getRosterGroupName(contact));
                    items.add(item);
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
            }
            if (teamService.getTeam() != null) {
                try {
                    RosterPacket.Item item = new RosterPacket.Item(JidCreate.bareFrom(String.format("%s@%s",
                            teamService.getTeam().getId(), settingsProvider.getSettingsModel().getRegisterDomain())),
                            teamService.getTeam().getName());
                    item.addGroupName("team");
                    items.add(item);
                } catch (XmppStringprepException e) {
                    // Unlike contacts, a team id that fails stringprep aborts the whole call.
                    throw new RuntimeException(e);
                }
            }
            return items;
        }

        @Override
        public RosterPacket.Item getEntry(Jid jid) {
            com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "RosterStore.getEntry() called");
            String id = getLocalpartString(jid);
            Contact contact = id != null ? contactsService.getContact(id) : null;
            if (contact != null) {
                return new RosterPacket.Item(jid.asBareJid(), contact.getDisplayName());
            }
            return null;
        }

        @Override
        public String getRosterVersion() {
            return XmppService.this.getRosterVersion();
        }

        @Override
        public boolean removeEntry(Jid jid, String version) {
            saveRosterVersion(version);
            return true;
        }

        @Override
        public boolean resetEntries(Collection<RosterPacket.Item> items, String version) {
            saveRosterVersion(version);
            return true;
        }

        @Override
        public void resetStore() {
            // Stores an empty version, which getRosterVersion() then returns on the next load.
            saveRosterVersion("");
        }
    };

    /**
     * True if any comma-separated group token is "task". For example "PTT,task" gives true and
     * "PTT,locking" gives false.
     */
    private boolean containsTaskType(String[] groupName) {
        for (String name : groupName) {
            if (TextUtils.equals(name, "task")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a one-to-one chat message and returns its stanza id, or null when the chat manager is
     * missing or any step throws.
     */
    private String sendChatMessage(String to, String body, String threadId, boolean forward, ExtensionElement... extensions) {
        if (chatManager == null) {
            return null;
        }

        String result = null;
        try {
            EntityBareJid entityBareJid = JidCreate.entityBareFrom(String.format("%s@%s", to, "widebridgecloud.com"));
            Chat chat = chatManager.chatWith(entityBareJid);

            Message msg = new Message();
            // An empty or null body is replaced by a single space, so the message always carries a
            // body.
            msg.setBody(TextUtils.isEmpty(body) ? " " : body);
            msg.setType(Message.Type.chat);

            if (threadId != null && !threadId.isEmpty()) {
                msg.setThread(threadId);
            }

            // Callers pass optional extensions such as the geolocation directly, so null entries
            // are skipped instead of added.
            for (ExtensionElement extension : extensions) {
                if (extension != null) {
                    msg.addExtension(extension);
                }
            }

            // Added after the callers' extensions. It carries the forward flag, with a blank
            // display name unlike the group variant.
            msg.addExtension(new WbeExtension(" ", forward));

            chat.send(msg);
            result = msg.getStanzaId();
        } catch (Exception ex) {
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "sendMessage(): Error:", ex);
        }

        return result;
    }

    /**
     * Localpart as a string, or null when the JID or its localpart is missing.
     */
    private String getLocalpartString(Jid jid) {
        if (jid != null) {
            Localpart localpart = jid.getLocalpartOrNull();
            if (localpart != null) {
                return localpart.toString();
            }
        }
        return null;
    }

    /**
     * Attaches onOrganizationProfileEvent to the profile pubsub node. It is called from both
     * authenticated() and onRosterLoaded(), and listenerAttached turns the second call into a
     * no-op until a close or reconnect clears it.
     */
    private void setupOrganizationProfileListener() {
        if (TextUtils.isEmpty(profileNodeId)) return;
        if (pubSubManager == null || xmppConnection == null || !xmppConnection.isConnected()) {
            return;
        }
        if (listenerAttached) {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "organizationProfileListener already attached. Skipping.");
            return;
        }
        try {
            leafNode = pubSubManager.getLeafNode(profileNodeId);
            // The method reference is kept in a field so removeOrgProfileListener() can remove the
            // same instance later.
            itemListener = this::onOrganizationProfileEvent;
            leafNode.addItemEventListener(itemListener);
            listenerAttached = true;
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "organizationProfileElement added organizationProfileListener");
        } catch (Exception e) {
            com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOG, "setupOrganizationProfileListener failed.", e);
        }
    }

    /**
     * Uses the delayed-delivery stamp when the server added one, for example to messages stored
     * while the user was offline; otherwise the time of receipt.
     */
    private Date getMessageDate(Message message) {
        Date date = new Date();
        DelayInformation delayInformation = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");

        if (delayInformation != null)
            date = delayInformation.getStamp();

        return date;
    }

    /**
     * Bare JID for a local id on the fixed XMPP domain. It returns null if stringprep rejects the
     * id, and callers pass that null on to the managers.
     */
    private Jid buildJid(String toId) {
        try {
            return JidCreate.entityBareFrom(String.format("%s@%s", toId, "widebridgecloud.com"));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a fresh connection and logs in. It runs on the handler thread from login() and
     * setPresenceTypeAndConnect(), and directly from reconnect(). It returns early if a connection
     * is already up. On failure it either gives up after three bad-credential errors or posts
     * reconnect() after a delay.
     */
    private void connect() {
        synchronized (this) {
            try {
                if (xmppConnection != null && xmppConnection.isConnected()) {
                    com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "connect(): aborting, xmppConnection is already connected");
                    return;
                }

                // Cleared before anything else, so publishes made during the attempt wait as
                // pending until authenticated() sets it again.
                authenticated = false;

                com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("connect() userId %s", userId));

                // Only the host of the messaging URL is used. The port comes from a separate
                // setting, and a non-numeric port throws into the retry path below.
                URL oUrl = new URL(settingsProvider.getSettingsModel().getOrganizationUrls().getMessagingUrl());
                InetAddress iNetAddress = InetAddress.getByName(oUrl.getHost());
                int port = Integer.parseInt(settingsProvider.getSettingsModel().getXmppPort());

                // A global Smack setting: every IQ reply wait on any connection now times out
                // after 10 s.
                SmackConfiguration.setDefaultReplyTimeout(10000);
                ConnectionConfiguration.SecurityMode securityMode = ConnectionConfiguration.SecurityMode.required;

                // An existing reconnection manager is disabled, aborted and detached before the
                // new connection is created, so the old connection cannot reconnect in parallel
                // with this one.
                if (reconnectionManager != null) {
                    reconnectionManager.disableAutomaticReconnection();
                    reconnectionManager.abortPossiblyRunningReconnection();
                    reconnectionManager.removeReconnectionListener(reconnectionListener);
                    reconnectionManager = null;
                }

                X509TrustManager trustManager = SslContextFactory.createTrustManager(appContext);

                // TLS is required and checked with the app's trust manager and the platform
                // hostname verifier. Initial presence is not sent at login, because
                // applyPresence() sends it after the roster loads.
                XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                        .setXmppDomain("widebridgecloud.com")
                        .setUsernameAndPassword(userId, password)
                        .setHostAddress(iNetAddress)
                        .setPort(port)
                        .setKeystoreType(null)
                        .setResource(Resourcepart.from("Mobile"))
                        .setSecurityMode(securityMode)
                        .setHostnameVerifier(XmppService::verifyHostname)
                        .setSendPresence(false)
                        .setConnectTimeout(10000)
                        .setDebuggerFactory(this)
                        .setLanguage(isLocaleValid(Locale.getDefault()) ? Locale.getDefault() : Locale.ENGLISH)
                        .allowEmptyOrNullUsernames()
                        .setCustomX509TrustManager(trustManager)
                        .build();

                xmppConnection = new XMPPTCPConnection(config);
                xmppConnection.addConnectionListener(this);

                // Opens the TCP and TLS stream only. The managers below are attached before login
                // so that they see the login and the first roster load.
                xmppConnection.connect();

                // Posted as sticky after the stream opens, before authentication; authenticated()
                // posts it again after login.
                EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new XmppConnectedEvent());

                entityCapsManager = EntityCapsManager.getInstanceFor(xmppConnection);
                entityCapsManager.enableEntityCaps();
                discoManager = ServiceDiscoveryManager.getInstanceFor(xmppConnection);
                discoManager.setIdentity(new DiscoverInfo.Identity("client", "phone"));

                pubSubManager = PubSubManager.getInstanceFor(xmppConnection);

                multiUserChatManager = MultiUserChatManager.getInstanceFor(xmppConnection);
                // Group rooms are rejoined automatically after a reconnect. Join failures only
                // reach autoJoinFailed(), which logs them.
                multiUserChatManager.setAutoJoinOnReconnect(true);
                multiUserChatManager.setAutoJoinFailedCallback(this);

                chatManager = ChatManager.getInstanceFor(xmppConnection);
                chatManager.addIncomingListener(this);

                chatMarkersManager = ChatMarkersManager.getInstanceFor(xmppConnection);
                chatMarkersManager.addIncomingChatMarkerMessageListener(this);

                chatStateManager = ChatStateManager.getInstance(xmppConnection);
                chatStateManager.addChatStateListener(this);

                roster = Roster.getInstanceFor(xmppConnection);
                // All subscription requests are accepted without asking the user.
                roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
                roster.addRosterLoadedListener(this);
                roster.addPresenceEventListener(this);
                // Must be set before login, so that the versioned roster request during login uses
                // the version and entries from rosterStore.
                roster.setRosterStore(rosterStore);
                // Presences from JIDs outside the roster are not kept by Smack.
                roster.setNonRosterPresenceMapMaxSize(0);

                extendedRoster = ExtendedRosterManager.getInstance(xmppConnection);
                // Sends the stored extended-roster version, so the server can return only the
                // changes since the last session.
                extendedRoster.setVersion(getExtendedRosterVersion());
                extendedRoster.addRosterLoadedListener(this);

                // Providers are registered globally on ProviderManager at every connect;
                // registering the same element and namespace again replaces the earlier provider.
                ProviderManager.addIQProvider("pelberen-x-roster", "pelberen:roster:x", new ExtendedRosterPacketProvider());

                httpUploadManager = HttpFileUploadManager.getInstanceFor(xmppConnection);

                ProviderManager.addExtensionProvider("x", "jabber:x:oob", new OobExtensionProvider());
                ProviderManager.addExtensionProvider("x", "jabber:x:wbe", new WbeExtensionProvider());
                ProviderManager.addExtensionProvider("interact", "pelberen:v1", new InteractExtensionProvider());
                ProviderManager.addExtensionProvider("OrganizationPorfile", "pelberen:org:details", new OrganizationProfileElementProvider());

                customPepManager = CustomPepManager.getInstanceFor(xmppConnection);
                contactPresenceManager = PresencePullManager.getInstanceFor(xmppConnection);
                lastActivityManager = LastActivityManager.getInstanceFor(xmppConnection);

                pepManager = PepManager.getInstanceFor(xmppConnection);
                pepManager.addListener(this);

                userSettingsManager = UserSettingsManager.getInstanceFor(xmppConnection);
                userSettingsManager.setUserJid(String.format("%s@%s", userId, "widebridgecloud.com"));
                userSettingsManager.addListener(this);
                userSettingsManager.subscribe();

                ProviderManager.addExtensionProvider("user_data", "storage:user_data", new UserSettingsProvider());
                ProviderManager.addExtensionProvider("reactions", "urn:xmpp:reactions:0", new ReactionsExtensionProvider());
                if (!TextUtils.isEmpty(userId)) {
                    // Without a user id the connection stays open but never authenticates, so
                    // authenticated() and the roster callbacks never fire.
                    xmppConnection.login();
                }
            } catch (Exception ex) {
                // A not-authorized SASL failure counts as a bad-credential attempt. The first two
                // still fall through to the delayed retry below; the third stops here without
                // scheduling another.
                if (ex instanceof SASLErrorException) {
                    SASLErrorException saslError = (SASLErrorException) ex;
                    if (saslError.getSASLFailure().getSASLErrorString().equals("not-authorized")) {
                        badCredentialRetries++;

                        com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "connect(): Error: bad credentials retry #" + badCredentialRetries, ex);

                        if (badCredentialRetries >= 3) {
                            com.pelberen.sdk.common.logging.Logger.logError(LOG, "connect(): bad credentials, 3 retries limit reached, stopping");

                            // Automatic reconnection is switched off, so nothing retries with the
                            // rejected credentials until the network handler or the caller starts
                            // a new attempt.
                            reconnecting = false;

                            if (reconnectionManager != null) {
                                reconnectionManager.disableAutomaticReconnection();
                                reconnectionManager.abortPossiblyRunningReconnection();
                            }

                            EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new XmppBadCredentialsEvent());

                            // Only this exact descriptive text also reports the account as
                            // deactivated, in addition to bad credentials.
                            if (saslError.getSASLFailure().getDescriptiveText() != null
                                    && saslError.getSASLFailure().getDescriptiveText().equals("Invalid username or password")) {
                                EventBusRegistry.getBus(EventBusType.XMPP).post(new XmppDeactivatedEvent());
                                EventCollectorData data = EventCollectorData.Companion.eventDataFactory(EventCollectorType.XmppDisconnection,
                                        EventCollectorReason.Deactivated, null);
                                EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(data));
                            }

                            return;
                        }
                    }
                }

                // Retry delay: 10 s when the error text starts with the parser end-of-document
                // message, otherwise 3 s. For example a refused socket retries after 3 s.
                long delay = ex.getMessage() != null && ex.getMessage().startsWith("Parser got END_DOCUMENT") ? 10000L : 3000L;

                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "connect(): Error:", ex);

                handler.postDelayed(this::reconnect, delay);
            }
        }
    }

    /**
     * Publishes the PelbeRen presence when authenticated, or keeps it as pending otherwise. During
     * a net keeper hold it drops the data without keeping it.
     */
    private void publishPelbeRenPresenceNow(PelbeRenPresence data) {
        if (!netKeeper.shouldKeepAlive()) {
            com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "publishPelbeRenPresence(): cannot publish during net keeper hold");
            return;
        }

        if (xmppConnection != null && authenticated) {
            com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "publishPelbeRenPresence(): publishing pelbeRenPresence");
            // The pending slot is cleared before publishing, so an exception during the publish
            // does not bring the data back for a later replay.
            this.pendingPelbeRenPresence = null;
            try {
                if (pelbeRenPresenceManager != null) {
                    com.pelberen.sdk.common.logging.Logger.logInfo(LOG, data != null && data.getLocation() != null
                            ? "publishPelbeRenPresence(): publishing PelbeRenPresence with location"
                            : "publishPelbeRenPresence(): publishing PelbeRenPresence");
                    // The converter receives both the new data and the previously published
                    // presence.
                    pelbeRenPresenceManager.publishPresence(PelbeRenPresenceConverter.convert(data, pelbeRenPresence));
                } else {
                    com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "publishPelbeRenPresence(): cannot publish location, pelbeRenPresenceManager is null");
                }

                // Recorded even when the manager is null, so the next conversion compares against
                // this data.
                pelbeRenPresence = data;
            } catch (Exception e) {
                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "publishPelbeRenPresence(): Error:", e);
            }
            return;
        }

        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "publishPelbeRenPresence(): not authenticated, pending pelbeRenPresence until connection is online again");
        this.pendingPelbeRenPresence = data;
    }

    /**
     * Detaches the listener and removes the user's bare-JID subscription from the pubsub node. It
     * does nothing while disconnected and only logs failures.
     */
    private void unregisterNode(String node, ItemEventListener listener) {
        if (pubSubManager == null || node == null) {
            return;
        }

        if (xmppConnection == null || !xmppConnection.isConnected()) {
            return;
        }
        try {
            Node pubSubNode = pubSubManager.getLeafNode(node);
            pubSubNode.removeItemEventListener(listener);

            if (xmppConnection.getUser() == null) return;

            pubSubNode.unsubscribe(xmppConnection.getUser().asBareJid().toString());
        } catch (Exception ex) {
            com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOG, "unregisterNode " + node + " failed.", ex);
        }
    }

    /**
     * Target of the 1.5 s delayed presence schedule; it logs the value and then applies it.
     */
    private void setEnableUsersPresenceDelayed(boolean value) {
        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "setEnableUsersPresenceDelayed() - value " + value);
        setEnableUsersPresence(value);
    }

    /**
     * True when the first token of the entry's first group is "team", the group name rosterStore
     * gives the current team. onRosterLoaded() uses it to tell whether the team is still in the
     * roster.
     */
    private boolean isTeamEntry(RosterEntry entry) {
        if (entry == null)
            return false;

        List<RosterGroup> groups = entry.getGroups();
        if (groups.isEmpty())
            return false;

        if (entry.getJid() == null)
            return false;

        Localpart localpart = entry.getJid().getLocalpartOrNull();
        if (localpart == null)
            return false;

        if (TextUtils.isEmpty(localpart.toString()))
            return false;

        String groupNameStr = groups.get(0).getName();
        if (TextUtils.isEmpty(groupNameStr))
            return false;

        String[] groupName = groupNameStr.split(",");
        if (groupName.length == 0)
            return false;
        return TextUtils.equals(groupName[0], "team");
    }

    /**
     * Splits a comma-separated status string into a set, so repeated values collapse; for example
     * "a,b,a" yields two statuses.
     */
    private HashSet<PresenceStatus> parsePresenceStatuses(String status) {
        String[] values = status.split(",");
        HashSet<PresenceStatus> result = new HashSet<>();
        for (String value : values) {
            result.add(PresenceStatus.getPresenceStatus(value));
        }
        return result;
    }

    /**
     * Asks the server for the stored PelbeRen presences and applies them as if they had arrived
     * live. It is called after a fresh, non-resumed login, and failures are only logged.
     */
    private void loadLastPelbeRenPresence() {
        try {
            PresenceRetrievalIq last = pelbeRenPresenceManager.requestPresence();
            if (last != null) {
                handlePresenceMap(last.getPresences());
            }
        } catch (Exception e) {
            com.pelberen.sdk.common.logging.Logger.logError(LOG, "Error puling PelbeRenPresenceLastData: " + e.getMessage());
        }
    }

    /**
     * Posts a group chat state. A state whose sender resource equals the current user's id is
     * ignored. The event carries the room localpart and the display name from the wbe extension,
     * or an empty name when there is none.
     */
    private void handleChatState(Message message) {
        if (message.getFrom().getResourceOrEmpty().toString().equals(contactsService.getCurrentUser().getId()))
            return;

        String name = message.getExtension("http://jabber.org/protocol/chatstates").getElementName();
        ExtensionElement senderNameExtension = message.getExtension("jabber:x:wbe");
        String from = senderNameExtension instanceof WbeExtension ? ((WbeExtension) senderNameExtension).getDisplayName() : "";
        ChatState chatState;
        try {
            // The element name must match a ChatState constant; any other name is logged and
            // dropped.
            chatState = ChatState.valueOf(name);
        } catch (Exception e) {
            Async.ThrowingRunnable.LOGGER.log(Level.WARNING, "Invalid chat state element name: " + name, e);
            return;
        }
        EventBusRegistry.getBus(EventBusType.XMPP).post(new ChatStateEvent(message.getFrom().asBareJid().getLocalpartOrNull().toString(), chatState, from));
    }

    /**
     * True when the sender's localpart is the id of a known group. newIncomingMessage() drops such
     * messages, and group traffic is handled by processMessage() instead.
     */
    private boolean isGroupMember(Jid from) {
        if (from != null && from.getLocalpartOrNull() != null) {
            String id = from.getLocalpartOrNull().toString();
            for (Group group : contactsService.getGroups()) {
                if (group.getId().equals(id)) return true;
            }
        }
        return false;
    }

    private void scheduleExtendedEntriesRetry() {
        handler.postDelayed(extendedEntriesRetry, 500L);
    }

    /**
     * Replies to the sender's full JID with a received marker naming the incoming stanza id, plus
     * a hint not to store the marker permanently. Failures are only logged.
     */
    private void sendReceivedReceipt(Message message) {
        try {
            Jid to = message.getFrom();

            Message msg = new Message(to);
            msg.setType(Message.Type.chat);
            msg.addExtension(new ChatMarkersElements.ReceivedExtension(message.getStanzaId()));
            msg.addExtension(new NoPermanentStoreHint());

            xmppConnection.sendStanza(msg);
        } catch (Exception ex) {
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "sendReceivedMessage(): Error:", ex);
        }
    }

    /**
     * Converts a group or PEP message. The sender is the JID resource and the group is the JID
     * localpart. Returns null when settings are missing or the group is a task this user has
     * finished.
     */
    private XmppMessage toXmppMessage(Message message) {
        SettingsModel settingsModel = settingsProvider.getSettingsModel();
        if (settingsModel == null) {
            return null;
        }

        String from = getResourceString(message.getFrom());
        String groupId = getLocalpartString(message.getFrom());
        if (isTaskDone(groupId)) {
            return null;
        }

        XmppMessage result = new XmppMessage();
        result.setThreadId(message.getThread());
        ExtensionElement wbeExtension = message.getExtension("jabber:x:wbe");
        MUCUser mucUser = MUCUser.from(message);
        result.setFrom(from);
        result.setGroupId(groupId);
        // The resource equals the user's own id for messages this account sent to the room, so
        // those come back marked outgoing.
        if (TextUtils.equals(from, userId)) {
            result.setOutgoing(true);
        }
        // Messages that carry MUC user data keep the sender's affiliation and start out as read.
        if (mucUser != null) {
            result.setAffiliation(mucUser.getItem() != null && mucUser.getItem().getAffiliation() != null ? MucAffiliation.fromString(mucUser.getItem().getAffiliation().name()) : null);
            result.setDefaultRead(true);
        }
        boolean hasWbe = wbeExtension instanceof WbeExtension;
        result.setFromDisplayName(hasWbe ? ((WbeExtension) wbeExtension).getDisplayName() : null);
        result.setDate(getMessageDate(message));
        result.setMessageId(message.getStanzaId());
        result.setChatConversationMessageState(ChatConversationMessageState.Completed);
        String body = message.getBody();
        // Falls back to the body in the "en" language when there is no default body.
        if (body == null) {
            body = message.getBody("en");
        }
        result.setMessage(body != null ? body.trim() : null);
        result.setBodies(message.getBodies());
        GeoLocation geoLocation = (GeoLocation) message.getExtension("http://jabber.org/protocol/geoloc");
        if (geoLocation != null) {
            result.setLocation(LocationConverter.fromGeoLocation(geoLocation));
        }
        OobExtension oob = (OobExtension) message.getExtension("jabber:x:oob");
        // Attachment fields are copied only while attachments are enabled in settings, but the
        // splash check below reads the out-of-band data either way.
        if (settingsProvider.getSettingsModel().getEnableAttachments()) {
            applyAttachment(oob, result);
        }
        if (oob != null) {
            result.setSplash(TextUtils.equals(oob.getDescription(), "splash.text"));
        }
        // The forward flag is taken from the wbe extension only for messages that are not splash
        // messages.
        if (hasWbe && !result.isSplash()) {
            result.setForward(((WbeExtension) wbeExtension).isForward());
        }
        return result;
    }

    /**
     * True only when the id is a task group, the task lists the current user as an assignee, and
     * that assignee's last status id equals the organization's done status id. For example
     * statuses [open, done] with a matching done id gives true. A missing task or missing settings
     * gives false.
     */
    private boolean isTaskDone(String taskId) {
        if (contactsService.getContact(taskId) instanceof TaskGroup) {
            TaskEntity taskEntity = taskService.getTask(taskId);
            if (taskEntity != null && taskEntity.getAssignees() != null) {
                for (AssigneeItem item : taskEntity.getAssignees()) {
                    if (userId != null && userId.equals(item.getId())) {
                        OrganizationsTaskSettings taskSettings = SessionDataStore.INSTANCE.getTaskSettings();
                        if (taskSettings == null || taskSettings.getTaskStatuses() == null) {
                            LOG.warn("OrganizationsAvailableTaskStatuses is null");
                            return false;
                        }

                        Statuses doneStatus = taskSettings.getDoneStatus();
                        String currentAssigneeStatusId = item.getStatuses() != null && !item.getStatuses().isEmpty()
                                ? item.getStatuses().get(item.getStatuses().size() - 1).getStatusId()
                                : null;
                        if (doneStatus != null && doneStatus.getId() != null && doneStatus.getId().equals(currentAssigneeStatusId)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Maps a roster entry to a contact by the first token of its first group name. PTV and PTT
     * become task or pre-arranged groups with a SIP URI, camera a Camera, user a User with live
     * roster presence, bot a plain User. Anything else, or a missing jid, localpart, name or
     * group, gives null.
     */
    private Contact toContact(RosterEntry rosterEntry) {
        if (rosterEntry == null) {
            return null;
        }

        List<RosterGroup> groups = rosterEntry.getGroups();
        if (groups.size() == 0) {
            return null;
        }

        if (rosterEntry.getJid() == null) {
            return null;
        }

        Localpart localpart = rosterEntry.getJid().getLocalpartOrNull();
        if (localpart == null) {
            return null;
        }

        String jid = localpart.toString();
        if (TextUtils.isEmpty(jid)) {
            return null;
        }

        String displayName = rosterEntry.getName();
        if (TextUtils.isEmpty(displayName)) {
            return null;
        }

        String groupNameStr = groups.get(0).getName();
        if (TextUtils.isEmpty(groupNameStr)) {
            return null;
        }

        String[] groupName = groupNameStr.split(",");
        if (groupName.length == 0) {
            return null;
        }

        String name = groupName[0];
        if (name == null) {
            return null;
        }

        Contact result;

        if (TextUtils.equals(name, "PTV")) {
            if (containsTaskType(groupName)) {
                result = new TaskGroup();
            } else {
                result = new PreArrangedGroup();
            }

            // Group contacts get a SIP URI built from the id and the register domain; cameras and
            // users keep the bare id as their URI.
            result.setUri(SipUri.buildUri(jid, settingsProvider.getSettingsModel().getRegisterDomain(), true, false));
        } else if (TextUtils.equals(name, "PTT")) {
            if (containsTaskType(groupName)) {
                result = new TaskGroup();
            } else {
                result = new PreArrangedGroup();
            }

            result.setUri(SipUri.buildUri(jid, settingsProvider.getSettingsModel().getRegisterDomain(), true, false));
        } else if (TextUtils.equals(name, "camera")) {
            result = new Camera();
            result.setUri(jid);
        } else if (TextUtils.equals(name, "user")) {
            User user = new User();
            user.setUri(jid);

            // Presence is read from the live roster when there is one. rosterStore's conversions
            // run without it and leave the default presence.
            if (roster != null) {
                user.setPresence(fromSmackPresence(roster.getPresence(rosterEntry.getJid())));
            }

            user.setMapSupport(true);
            user.setEnabledPttLocking(true);

            result = user;
        } else if (TextUtils.equals(name, "bot")) {
            result = new User();
            result.setUri(jid);
        } else {
            return null;
        }

        // A "locking" token after the first one turns on PTT locking for any contact type. For
        // example "PTT,locking" yields a pre-arranged group with locking.
        if (groupName.length > 1) {
            for (String s : groupName) {
                if (TextUtils.equals(s, "locking")) {
                    result.setEnabledPttLocking(true);
                }
            }
        }
        result.setId(jid);
        result.setDisplayName(displayName);

        return result;
    }

    /**
     * Maps a pulled show value to a presence type. A null or unlisted value leaves the default
     * Presence.
     */
    private Presence fromShowPresence(Show value) {
        Presence result = new Presence();

        if (value != null) {
            switch (value) {
                case available:
                    result.setPresenceType(PresenceType.Connected);
                    break;
                case dnd:
                    result.setPresenceType(PresenceType.Dnd);
                    break;
                case xa:
                    result.setPresenceType(PresenceType.Away);
                    break;
                case unavailable:
                    result.setPresenceType(PresenceType.Disconnected);
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Called by authenticated() after a new reconnection manager is obtained. It resets the
     * counters and attaches one shared listener, removing it first so it is never registered
     * twice.
     */
    private void registerReconnectionListener() {
        reconnecting = false;
        reconnectAttempts = 0;

        if (reconnectionListener == null) {
            reconnectionListener = new ReconnectionListener() {
                private void reconnectNow() {
                    reconnect();
                }

                @Override
                public void reconnectingIn(int seconds) {
                    // Marks Smack as busy reconnecting, so onEvent(NetworkChangedEvent) does not
                    // start a manual reconnect at the same time.
                    reconnecting = true;
                    com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "reconnectingIn(): smack is handling reconnection");
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    reconnectAttempts++;

                    com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "reconnectionFailed(): attempts count " + reconnectAttempts);

                    // The socket is up but login or stream resumption failed, so a full teardown
                    // and reconnect is posted to the handler thread.
                    if (xmppConnection != null && xmppConnection.isConnected()) {
                        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "reconnectionFailed(): reconnection failed to authenticate/resume, full reconnection is needed");
                        needsReconnect = true;
                        reconnecting = false;

                        handler.post(() -> reconnectNow());
                    } else if (reconnectAttempts == 15) {
                        EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new XmppConnectionStateEvent(false, ""));
                        reconnectionManager.setFixedDelay(30);
                    }
                }
            };
        }

        reconnectionManager.removeReconnectionListener(reconnectionListener);
        reconnectionManager.addReconnectionListener(reconnectionListener);
    }

    /**
     * Advertises the no-presence feature through service discovery. It is posted 30 s after
     * presence is disabled, and setEnableUsersPresence(true) removes the feature again.
     */
    private void stopUsersPresence() {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "stop users presence");
        if (discoManager != null && !discoManager.includesFeature("pelberen:no-presence")) {
            discoManager.addFeature("pelberen:no-presence");
        }
    }

    /**
     * Maps a Smack presence. Unavailable or null gives the default Presence; away and xa both
     * become Away. A non-empty status string adds the comma-separated statuses.
     */
    private Presence fromSmackPresence(org.jivesoftware.smack.packet.Presence smackPresence) {
        Presence result = new Presence();
        if (smackPresence != null && smackPresence.isAvailable()) {
            switch (smackPresence.getMode()) {
                case available:
                    result.setPresenceType(PresenceType.Connected);
                    break;
                case away:
                case xa:
                    result.setPresenceType(PresenceType.Away);
                    break;
                case dnd:
                    result.setPresenceType(PresenceType.Dnd);
                    break;
                default:
                    break;
            }
            String status = smackPresence.getStatus();
            if (status != null && status.length() > 0) {
                result.addPresenceStatuses(parsePresenceStatuses(status));
            }
        }
        return result;
    }

    /**
     * Posts all collected synch presence updates as one event and records the time.
     * updateUserPresence() throttles against that time.
     */
    private void flushSynchPresence() {
        synchronized (synchPresenceLock) {
            lastSynchPresenceFlush = new Date().getTime();

            if (!pendingSynchPresenceUpdates.isEmpty()) {
                EventBusRegistry.getBus(EventBusType.XMPP).post(new SynchPresenceUpdates(new ArrayList<>(pendingSynchPresenceUpdates.values())));
                pendingSynchPresenceUpdates.clear();
            }
        }
    }

    /**
     * Enqueues a download and polls it until it finishes, returning the file or null. A missing
     * row, failure, or pending state without network returns null at once. A paused or pending
     * download returns null once 3 s pass since it was last seen running. It blocks the calling
     * thread until done.
     */
    private File downloadFile(String from, String toPath) {
        File file = new File(toPath);
        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(Uri.parse(from));
        } catch (Exception e) {
            return null;
        }
        request.setDestinationUri(Uri.fromFile(file));
        long downloadId = downloadManager.enqueue(request);
        long startTime = System.currentTimeMillis();

        boolean isDone = false;
        while (!isDone) {
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            cursor.close();
            if (status == DownloadManager.STATUS_PENDING) {
                if (!connectivityMonitor.getNetworkMonitor().isNetworkAvailable()) {
                    return null;
                }
            } else if (status == DownloadManager.STATUS_RUNNING) {
                // Each poll that sees the download running restarts the 3 s stall timer, so only
                // pauses count toward the timeout.
                startTime = System.currentTimeMillis();
                continue;
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                isDone = true;
                continue;
            } else if (status == DownloadManager.STATUS_FAILED) {
                return null;
            } else if (status != DownloadManager.STATUS_PAUSED) {
                continue;
            }

            if (System.currentTimeMillis() - startTime > 3000L) {
                return null;
            }
        }
        return file;
    }

    /**
     * Posts collected location updates as one event and records the flush time used by
     * updateUserLocation().
     */
    private void flushLocationUpdates() {
        synchronized (locationLock) {
            lastLocationFlush = new Date().getTime();

            if (!pendingLocationUpdates.isEmpty()) {
                EventBusRegistry.getBus(EventBusType.XMPP).post(new SynchLocationUpdates(new ArrayList<>(pendingLocationUpdates.values())));
                pendingLocationUpdates.clear();
            }
        }
    }

    /**
     * Inverse of toContact(), used by rosterStore. A task with video enabled gives "PTV,task", a
     * pre-arranged group without it gives "PTT", and any unlisted type falls back to "bot".
     */
    private String getRosterGroupName(Contact contact) {
        if (contact.getType() == ContactType.user) {
            return "user";
        }
        if (contact.getType() == ContactType.preArranged) {
            if (CommunicationType.Companion.isPtvEnabled(contact.getCommunicationType())) {
                return "PTV";
            }
            return "PTT";
        }
        if (contact.getType() == ContactType.camera) {
            return "camera";
        }
        if (contact.getType() == ContactType.task) {
            if (CommunicationType.Companion.isPtvEnabled(contact.getCommunicationType())) {
                return "PTV,task";
            }
            return "PTT,task";
        }
        return "bot";
    }

    /**
     * Sends an interaction JSON to a group room together with the sender's display name. Returns
     * the stanza id or null on any failure.
     */
    private String sendMucInteract(String jsonString, String roomMessage, String to) {
        String result;
        try {
            EntityBareJid entityBareJid = JidCreate.entityBareFrom(String.format("%s@%s", to, "conference.widebridgecloud.com"));
            MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(entityBareJid);

            Message msg = multiUserChat.createMessage();
            if (roomMessage != null)
                msg.setBody(roomMessage);
            msg.addExtension(new InteractExtension(jsonString));
            msg.addExtension(new WbeExtension(displayName, false));

            multiUserChat.sendMessage(msg);

            result = msg.getStanzaId();
        } catch (Exception ex) {
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "sendMUCInteract(): Error:", ex);
            result = null;
        }
        return result;
    }

    /**
     * One-to-one version of the interaction send. When an attachment is given, its download URL,
     * file name, size and media dimensions travel in an out-of-band extension.
     */
    private String sendAttachmentMessage(String jsonString, String roomMessage, String to, ChatAttachment attachment) {
        String result;
        try {
            EntityBareJid entityBareJid = JidCreate.entityBareFrom(String.format("%s@%s", to, "widebridgecloud.com"));
            Chat chat = chatManager.chatWith(entityBareJid);
            Message msg = new Message();

            msg.setType(Message.Type.chat);

            if (roomMessage != null) {
                msg.setBody(roomMessage);
            }

            if (attachment != null) {
                OobExtension oob = new OobExtension.OobExtensionBuilder()
                        .setUrl(attachment.getDownloadUrl())
                        .setDescription(attachment.getFileName())
                        .setSize(attachment.getAttachmentSize())
                        .setMediaWidth(attachment.getMediaWidth())
                        .setMediaHeight(attachment.getMediaHeight())
                        .build();

                msg.addExtension(oob);
            }

            msg.addExtension(new InteractExtension(jsonString));
            msg.addExtension(new WbeExtension(displayName, false));

            chat.send(msg);

            result = msg.getStanzaId();
        } catch (Exception ex) {
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "sendAction(): Error:", ex);
            result = null;
        }
        return result;
    }

    /**
     * Group counterpart of sendChatMessage(): same blank-body rule and null-extension skipping,
     * but the room message carries the user's display name in the wbe extension.
     */
    private String sendMucMessage(String to, String body, String threadId, boolean forward, ExtensionElement... extensions) {
        if (multiUserChatManager == null) {
            return null;
        }

        try {
            EntityBareJid entityBareJid = JidCreate.entityBareFrom(String.format("%s@%s", to, "conference.widebridgecloud.com"));
            MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(entityBareJid);

            Message msg = multiUserChat.createMessage();
            msg.setBody(TextUtils.isEmpty(body) ? " " : body);

            if (threadId != null && !threadId.isEmpty()) {
                msg.setThread(threadId);
            }

            for (ExtensionElement extension : extensions) {
                if (extension != null) {
                    msg.addExtension(extension);
                }
            }

            msg.addExtension(new WbeExtension(displayName, forward));

            multiUserChat.sendMessage(msg);
            return msg.getStanzaId();
        } catch (Exception ex) {
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "sendMUC(): Error:", ex);
            return null;
        }
    }

    /**
     * Path of a cached logo inside a LOGO folder under the app's external files directory. For
     * format "png", id "1a2b" and dark mode the name is "logo_dark1a2b.png".
     */
    private String getLogoPath(String format, String logoId, boolean darkMode) {
        ContextWrapper cw = new ContextWrapper(appContext);
        File appDirectory = new File(cw.getExternalFilesDir(null).getAbsolutePath(), "LOGO");

        if (!appDirectory.exists()) {
            try {
                appDirectory.mkdir();
            } catch (Exception ex) {
                com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "getLogoAppPath() - Failed to create logo file");
            }
        }

        String filePathString = String.format("logo_%s%s.%s", darkMode ? "dark" : "", logoId == null ? "" : logoId, format);
        return new File(appDirectory, filePathString).getPath();
    }

    private String getResourceString(Jid jid) {
        if (jid != null) {
            Resourcepart resourcepart = jid.getResourceOrNull();
            if (resourcepart != null) return resourcepart.toString();
        }
        return null;
    }

    /**
     * Detaches the profile listener and clears the node, listener and flag even when removal
     * throws, so setupOrganizationProfileListener() can attach afresh on the next connection.
     */
    private void removeOrgProfileListener() {
        if (leafNode != null && itemListener != null) {
            try {
                leafNode.removeItemEventListener(itemListener);
                com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "organizationProfileListener removed.");
            } catch (Exception e) {
                com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOG, "Failed to remove organizationProfileListener", e);
            }
            leafNode = null;
            itemListener = null;
            listenerAttached = false;
        }
    }

    /**
     * Reads an attachment from an out-of-band description of the form name.ext. For example
     * "report.pdf" gives file name "report" and a type looked up from "pdf". Location types get
     * only the type. URL, size and media fields are copied only when a download or playback URL
     * exists.
     */
    private void applyAttachment(OobExtension extension, XmppMessage message) {
        if (extension == null || message == null) {
            return;
        }
        String desc = extension.getDescription();
        // Descriptions without a dot carry no file type and are left out entirely.
        if (TextUtils.isEmpty(desc) || !desc.contains(".")) {
            return;
        }
        String type = desc.substring(desc.lastIndexOf(".") + 1);
        String name = desc.substring(0, desc.lastIndexOf("."));
        ChatAttachmentType chatAttachmentType = ChatAttachmentType.fromString(type);
        if (chatAttachmentType != null) {
            if (chatAttachmentType != ChatAttachmentType.location) {
                if (!TextUtils.isEmpty(extension.getUrl()) || !TextUtils.isEmpty(extension.getPlaybackUrl())) {
                    message.setFileName(name);
                    message.setDownloadUrl(extension.getUrl());
                    message.setPlaybackUrl(extension.getPlaybackUrl());
                    message.setAttachmentSize(extension.getSize());
                    message.setAttachmentDuration(extension.getDuration());
                    message.setMediaWidth(extension.getMediaWidth());
                    message.setMediaHeight(extension.getMediaHeight());
                    message.setTranscription(extension.getTranscription());
                }
                if (!TextUtils.isEmpty(extension.getThumbnailUrl())) {
                    message.setVideoThumbnailUrl(extension.getThumbnailUrl());
                }
            }
            message.setChatAttachmentType(chatAttachmentType);
        } else {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("newIncomingMessage() - Ignore file %s, file type %s is not supported", name, type));
        }
    }

    /**
     * Posts all queued group member presences as one event and empties the queue.
     */
    private void flushGroupPresence() {
        synchronized (groupPresenceFlushLock) {
            if (pendingGroupPresenceUpdates.size() != 0) {
                EventBusRegistry.getBus(EventBusType.XMPP).post(new GroupMemberPresenceEvent(new ArrayList<>(pendingGroupPresenceUpdates)));
                pendingGroupPresenceUpdates.clear();
            }
        }
    }

    /**
     * Reads an interaction JSON in two independent passes: the "type" field picks a task, contact
     * or splash action, then the "view" field picks a dialog or picker. Each pass has its own try,
     * so a missing or unknown field in one does not stop the other.
     */
    private void handleInteraction(JsonObject object, XmppMessage message) {
        try {
            InteractionType type = InteractionType.valueOf(object.get("type").getAsString());

            switch (type) {
                case open_contact: {
                    OpenContactData contactData = (OpenContactData) new Gson().fromJson(object.get("data"), InteractionType.open_contact.get());
                    // The contact-open request is posted only if the contact exists locally.
                    if (contactsService.getContact(contactData.getContactId()) != null) {
                        EventBusRegistry.getBus(EventBusType.XMPP).post(new StringWrapper(contactData.getContactId()));
                    }
                    break;
                }
                case splash:
                    message.setSplash(true);
                    // only splash interactions may be flagged as critical
                    try {
                        if (object.get("critical").getAsBoolean()) {
                            EventBusRegistry.getBus(EventBusType.XMPP).post(new DeviceAlertEvent());
                        }
                    } catch (Exception e) {
                    }
                    break;
                // The queued flush skips tasks that are done for this user, so a change into or
                // out of the done status is sent on its own after 250 ms. That path checks only
                // the resolved status. Every other status change is queued.
                case task_assignee_status_updated: {
                    TaskAssigneeStatusUpdate data = (TaskAssigneeStatusUpdate) new Gson().fromJson(object.get("data"), InteractionType.task_assignee_status_updated.get());
                    if (data.getStatus() != null) {
                        String oldStatusId = data.getStatus().getOldStatusId();
                        String newStatusId = data.getStatus().getNewStatusId();
                        if (oldStatusId != null && newStatusId != null) {
                            Statuses doneStatus = null;
                            OrganizationsTaskSettings taskSettings = SessionDataStore.INSTANCE.getTaskSettings();
                            if (taskSettings != null) {
                                doneStatus = taskSettings.getDoneStatus();
                            }
                            if (doneStatus != null && (oldStatusId.equals(doneStatus.getId()) || newStatusId.equals(doneStatus.getId()))) {
                                synchronized (interactionLock) {
                                    handler.postDelayed(() -> dispatchTaskStatusUpdate(data, type), 250L);
                                }
                            } else {
                                queueTaskInteraction(data.getTaskId(), type, message.getDate().getTime(), new TaskAssigneeStatusUpdatedEvent(data));
                            }
                        }
                    }
                    break;
                }
                case task_assignment_retraction: {
                    TaskAssignmentRetraction payload = (TaskAssignmentRetraction) new Gson().fromJson(object.get("data"), InteractionType.task_assignment_retraction.get());
                    if (payload.getTaskId() != null && payload.getReason() != null) {
                        // Retractions for removal or teammate abort go out after 250 ms and drop
                        // every interaction still queued for the task. Other reasons are queued
                        // like normal updates.
                        if (payload.getReason() != TaskAssignmentRetractionReason.Removed
                                && payload.getReason() != TaskAssignmentRetractionReason.TeammateAborted) {
                            queueTaskInteraction(payload.getTaskId(), type, message.getDate().getTime(),
                                    new TaskAssignmentRetraction2(payload.getTaskId(), payload.getTaskTitle(), payload.getReason()));
                        } else {
                            handler.postDelayed(() -> dispatchRetraction(payload), 250L);
                        }
                    }
                    break;
                }
                case show_custom_picker: {
                    // The whole object, not only "data", is parsed into the form model, and the
                    // sender is attached.
                    InteractDataModel<FormData> formData = new Gson().fromJson(object, new TypeToken<InteractDataModel<FormData>>() {}.getType());
                    formData.setFromId(message.getFrom());
                    EventBusRegistry.getBus(EventBusType.XMPP).post(new FormState(formData, false));
                    break;
                }
                case task_priority_updated:
                case task_type_updated: {
                    // Priority and type changes are queued under their own type, so the newest of
                    // each survives for a task.
                    InteractDataModel<TaskUpdateData> taskUpdate = new Gson().fromJson(object, new TypeToken<InteractDataModel<TaskUpdateData>>() {}.getType());
                    queueTaskInteraction(taskUpdate.getData().getTaskId(), type, message.getDate().getTime(), new TaskUpdateHolder(taskUpdate));
                    break;
                }
                case task_merged: {
                    // Queued under the original task id, carrying the merged task's name and id
                    // when present.
                    TaskMergedData mergedData = new Gson().fromJson(object.get("data"), new TypeToken<TaskMergedData>() {}.getType());
                    if (mergedData.getOriginalTaskId() != null) {
                        TaskEntity mergedTask = mergedData.getMergedTask();
                        queueTaskInteraction(mergedData.getOriginalTaskId(), type, message.getDate().getTime(),
                                new TaskMergedEvent(mergedData.getOriginalTaskTitle(),
                                        mergedTask != null ? mergedTask.getDisplayName() : null,
                                        mergedTask != null ? mergedTask.getId() : null));
                    }
                    break;
                }
                case mute_contact:
                case unmute_contact: {
                    // Both mute and unmute are parsed with the mute class; the posted flag is true
                    // only for mute.
                    OpenContactData muteContactData = (OpenContactData) new Gson().fromJson(object.get("data"), InteractionType.mute_contact.get());
                    EventBusRegistry.getBus(EventBusType.XMPP).post(new ContactMuteStateChangedEvent(muteContactData.getContactId(), type == InteractionType.mute_contact));
                    break;
                }
                default:
                    break;
            }
        } catch (Exception exception) {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "Interaction type not found");
        }

        try {
            InteractionView view = InteractionView.valueOf(object.get("view").getAsString());
            switch (view) {
                case dialog:
                case banner: {
                    InteractDataModel<DialogData> dialogData = new Gson().fromJson(object, new TypeToken<InteractDataModel<DialogData>>() {}.getType());
                    dialogData.setFromId(message.getFrom());
                    dialogData.setExternalId(message.getMessageId());
                    dialogData.setParticipantId(participantResolver.resolveConversationId(message));
                    dialogData.setFromDisplayName(message.getFromDisplayName());
                    dialogData.setDate(message.getDate());

                    // Dialogs that name a task are queued only for assignment, location and
                    // responder updates; task dialogs of any other type are dropped. Dialogs
                    // without a task are posted at once.
                    if (!TextUtils.isEmpty(dialogData.getData().getTaskId())) {
                        try {
                            InteractionType dialogInteractionType = InteractionType.valueOf(object.get("type").getAsString());

                            if (dialogInteractionType == InteractionType.task_assignment
                                    || dialogInteractionType == InteractionType.task_location_updated
                                    || dialogInteractionType == InteractionType.task_responders_updated) {
                                queueTaskInteraction(dialogData.getData().getTaskId(), dialogInteractionType, message.getDate().getTime(), new DialogState(dialogData));
                            }
                        } catch (Exception e) {
                            com.pelberen.sdk.common.logging.Logger.logError(LOG, "Failed to post task interaction");
                        }
                    } else {
                        EventBusRegistry.getBus(EventBusType.XMPP).post(new DialogState(dialogData));
                    }
                    break;
                }
                case entity_picker: {
                    InteractDataModel<FormData> entityData = new Gson().fromJson(object, new TypeToken<InteractDataModel<FormData>>() {}.getType());
                    entityData.setFromId(message.getFrom());
                    EventBusRegistry.getBus(EventBusType.XMPP).post(new FormState(entityData, true));
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "Interaction view not found");
        }
    }

    /**
     * Posts all queued incoming messages as one batch and empties the list.
     */
    private void flushPendingMessages() {
        synchronized (messageLock) {
            lastPresenceFlush = new Date().getTime();

            if (pendingMessages.size() != 0) {
                EventBusRegistry.getBus(EventBusType.XMPP).post(new XmppMessageBatch(new ArrayList<>(pendingMessages)));
                pendingMessages.clear();
            }
        }
    }

    /**
     * Runs 250 ms after a done-related status change. It posts only if the task is known and not
     * resolved, and first removes any queued update of the same type so the flush does not post it
     * twice.
     */
    private void dispatchTaskStatusUpdate(TaskAssigneeStatusUpdate data, InteractionType type) {
        TaskEntity taskEntity = taskService.getTask(data.getTaskId());
        if (taskEntity != null && !TaskStatuses.resolved.name().equals(taskEntity.getStatus())) {
            synchronized (interactionLock) {
                if (pendingTaskInteractions.containsKey(data.getTaskId())) {
                    pendingTaskInteractions.get(data.getTaskId()).remove(type);
                }
            }
            EventBusRegistry.getBus(EventBusType.XMPP).post(new TaskAssigneeStatusUpdatedEvent(data));
        }
    }

    /**
     * Clears every queued interaction for the task, then posts the retraction unless the task is
     * already done for this user.
     */
    private void dispatchRetraction(TaskAssignmentRetraction data) {
        synchronized (interactionLock) {
            pendingTaskInteractions.remove(data.getTaskId());
        }
        if (!isTaskDone(data.getTaskId())) {
            EventBusRegistry.getBus(EventBusType.XMPP).post(new TaskAssignmentRetraction2(data.getTaskId(), data.getTaskTitle(), data.getReason()));
        }
    }

    /**
     * Copies the presence onto the current user. With notify it also becomes the stored presence:
     * Connected clears the Dnd memory, Dnd sets it, and other types leave it as it was.
     */
    private void updatePresence(Presence presence, boolean notify) {
        if (notify) {
            this.presence = presence;
            if (presence.getPresenceType() == PresenceType.Connected) {
                doNotDisturb = false;
            } else if (presence.getPresenceType() == PresenceType.Dnd) {
                doNotDisturb = true;
            }
        }

        if (contactsService != null && contactsService.getCurrentUser() != null) {
            contactsService.getCurrentUser().setPresence(presence);
        }
    }

    /**
     * Posts removals, then additions, then updates, and empties each list. It then schedules the
     * extended-entry retry, so extended data that arrived before its contact can now attach to it.
     */
    private void flushRosterChanges() {
        synchronized (presenceLock) {
            if (pendingNewContactNames.size() > 0) {
                EventBusRegistry.getBus(EventBusType.XMPP).post(new ContactsRemovedEvent(new ArrayList<>(pendingNewContactNames)));
                pendingNewContactNames.clear();
            }

            if (pendingUsers.size() > 0 || pendingGroups.size() > 0 || pendingCameras.size() > 0) {
                EventBusRegistry.getBus(EventBusType.XMPP).post(new ContactsAddedEvent(new ArrayList<>(pendingUsers), new ArrayList<>(pendingGroups), new ArrayList<>(pendingCameras)));
                pendingUsers.clear();
                pendingGroups.clear();
                pendingCameras.clear();
            }

            if (pendingContactUpdates.size() > 0) {
                EventBusRegistry.getBus(EventBusType.XMPP).post(new ContactsUpdatedEvent(new ArrayList<>(pendingContactUpdates)));
                pendingContactUpdates.clear();
            }

            scheduleExtendedEntriesRetry();
        }
    }

    /**
     * Body of the debounced PelbeRen publish posted by publishPelbeRenPresence().
     */
    private void publishDelayed(PelbeRenPresence presence) {
        publishPelbeRenPresenceNow(presence);
    }

    /**
     * Posts the collected extended user data even when the map is empty, then clears it.
     */
    private void flushExtendedUsers() {
        synchronized (extendedRosterLock) {
            EventBusRegistry.getBus(EventBusType.XMPP).post(new ExtendedUsersUpdatedEvent(new ArrayList<>(pendingExtendedUsers.values())));
            pendingExtendedUsers.clear();
        }
    }

    /**
     * Turns a profile element into the OrganizationProfile and posts it. Logos are downloaded into
     * cached files unless they already exist, and a failed download gives an empty path. Without a
     * logo the cache is deleted and both paths are null. A non-empty API key initializes the
     * Places client.
     */
    private void applyOrganizationProfile(OrganizationProfileElement organizationProfileElement) {
        if (organizationProfileElement == null) return;
        String path;
        String darkPath;

        if (!TextUtils.isEmpty(organizationProfileElement.getLogo()) && !TextUtils.equals(organizationProfileElement.getLogo(), "null")) {
            // The logo is known by its URL; its hash names the cached file.
            String logoId = Integer.toHexString(organizationProfileElement.getLogo().hashCode());
            path = getLogoPath(organizationProfileElement.getLogoType(), logoId, false);
            darkPath = getLogoPath(organizationProfileElement.getDarkLogoType(), logoId, true);

            File logoFile = new File(path);
            File darkLogoFile = new File(darkPath);

            if (!logoFile.exists()) {
                File result = downloadFile(organizationProfileElement.getLogo(), path);
                if (result != null) {
                    path = result.getPath();
                } else {
                    path = "";
                }
            }

            if (!darkLogoFile.exists()) {
                File result = downloadFile(organizationProfileElement.getDarkLogo(), darkPath);
                if (result != null) {
                    darkPath = result.getPath();
                } else {
                    darkPath = "";
                }
            }
        } else {
            deleteLogo();
            path = null;
            darkPath = null;
        }

        String logoColor = organizationProfileElement.getColor();
        // Any color string that contains "null" is treated as no color.
        if (!TextUtils.isEmpty(logoColor) && logoColor.contains("null")) {
            logoColor = "";
        }

        organizationProfile = new OrganizationProfile(
                organizationProfileElement.getOrgName(),
                logoColor,
                path,
                darkPath,
                LogoType.fromString(organizationProfileElement.getLogoType()),
                organizationProfileElement.getGoogleApiKey(),
                organizationProfileElement.getLocationAccuracy(),
                organizationProfileElement.getDefaultLocation(),
                organizationProfileElement.getPttTime()
        );

        if (!TextUtils.isEmpty(organizationProfile.getGoogleApiKey())) {
            Places.initializeWithNewPlacesApiEnabled(appContext, organizationProfile.getGoogleApiKey());
        }

        EventBusRegistry.getBus(EventBusType.XMPP).post(new OrganizationProfileEvent(organizationProfile));
    }

    /**
     * Moves extended entries whose contact now exists into the flush map. The keys are collected
     * first and removed afterwards, because the Hashtable's entry iterator fails when the table
     * changes during iteration.
     */
    private void retryPendingExtendedEntries() {
        synchronized (extendedRosterLock) {
            List<String> resolved = new ArrayList<>();
            for (Map.Entry<String, UserExtendedData> entry : pendingExtendedEntries.entrySet()) {
                String key = entry.getKey();
                if (contactsService.getContact(key) != null) {
                    pendingExtendedUsers.put(key, entry.getValue());
                    resolved.add(key);
                }
            }
            for (String key : resolved) {
                pendingExtendedEntries.remove(key);
            }
            handler.postDelayed(extendedUsersFlush, 500L);
        }
    }

    /**
     * Queues a task interaction and restarts the 250 ms flush timer. For the same task and type,
     * only a strictly newer timestamp replaces the stored one. For example, updates at 100 and
     * then 90 keep the one at 100.
     */
    private void queueTaskInteraction(String taskId, InteractionType type, long timestamp, Object payload) {
        synchronized (interactionLock) {
            handler.removeCallbacks(taskInteractionFlush);
            HashMap<InteractionType, Pair<Long, Object>> interactions = pendingTaskInteractions.get(taskId);
            if (interactions != null) {
                Pair<Long, Object> entry = interactions.get(type);
                if (entry == null || timestamp > entry.getFirst()) {
                    interactions.put(type, new Pair<>(timestamp, payload));
                }
            } else {
                HashMap<InteractionType, Pair<Long, Object>> tempMap = new HashMap<>();
                tempMap.put(type, new Pair<>(timestamp, payload));
                pendingTaskInteractions.put(taskId, tempMap);
            }
            handler.postDelayed(taskInteractionFlush, 250L);
        }
    }

    /**
     * Runs 30 s after presence was disabled, unless setEnableUsersPresence(true) cancelled it
     * first.
     */
    private void onPresenceStopTimeout() {
        stopUsersPresence();
    }

    /**
     * Stores a user's new location on the contact and queues it, keyed by user id. If more than 1
     * s has passed since the last flush it flushes at once, otherwise 1 s after this call. For
     * example: flush at 0 ms, update at 300 ms goes out at 1300 ms, another at 800 ms moves it to
     * 1800 ms.
     */
    private void updateUserLocation(String to, SynchLocationModel synchLocationModel) {
        synchronized (locationLock) {
            Contact contact = contactsService.getContact(to);
            if (contact instanceof User) {
                User user = (User) contact;
                user.setLocation(LocationConverter.fromModelGeoLocation(synchLocationModel.getGeoLocation()));
                UserSynchLocationUpdate update = new UserSynchLocationUpdate(user, synchLocationModel);

                if (!TextUtils.isEmpty(user.getId())) {
                    pendingLocationUpdates.put(user.getId(), update);
                }

                handler.removeCallbacks(locationFlush);

                if (new Date().getTime() - lastLocationFlush > 1000L) {
                    locationFlush.run();
                } else {
                    handler.postDelayed(locationFlush, 1000L);
                }
            }
        }
    }

    /**
     * Posts each queued event object unless its task is resolved or done for this user. Tasks the
     * task service does not know are still posted. The whole queue is cleared either way.
     */
    private void flushTaskInteractions() {
        synchronized (interactionLock) {
            for (Map.Entry<String, HashMap<InteractionType, Pair<Long, Object>>> entry : pendingTaskInteractions.entrySet()) {
                TaskEntity taskEntity = taskService.getTask(entry.getKey());
                if (taskEntity != null
                        && (TaskStatuses.resolved.name().equals(taskEntity.getStatus()) || isTaskDone(entry.getKey()))) {
                    continue;
                }

                for (Map.Entry<InteractionType, Pair<Long, Object>> interaction : entry.getValue().entrySet()) {
                    EventBusRegistry.getBus(EventBusType.XMPP).post(interaction.getValue().getSecond());
                }
            }

            pendingTaskInteractions.clear();
        }
    }

    /**
     * Same throttle as updateUserLocation(), for synch presence: only User contacts, the latest
     * update per id, flushed at once after a 1 s gap or else 1 s later.
     */
    private void updateUserPresence(String to, SynchPresenceModel synchPresenceModel) {
        synchronized (synchPresenceLock) {
            Contact contact = contactsService.getContact(to);
            if (contact instanceof User) {
                User user = (User) contact;
                user.setSynchPresence(synchPresenceModel);
                UserSynchPresenceUpdate update = new UserSynchPresenceUpdate(user, synchPresenceModel);

                if (!TextUtils.isEmpty(user.getId())) {
                    pendingSynchPresenceUpdates.put(user.getId(), update);
                }

                handler.removeCallbacks(synchPresenceFlush);

                if (new Date().getTime() - lastSynchPresenceFlush > 1000L) {
                    synchPresenceFlush.run();
                } else {
                    handler.postDelayed(synchPresenceFlush, 1000L);
                }
            }
        }
    }

    /**
     * Full teardown then connect(). Listeners are detached, the socket is shut down at once rather
     * than closed gracefully, and the roster references are dropped. Teardown exceptions are
     * ignored, so connect() always runs; connect() synchronizes on the same object.
     */
    private synchronized void reconnect() {
        try {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "reconnecting");

            removeOrgProfileListener();

            if (xmppConnection != null) {
                xmppConnection.removeConnectionListener(this);
                xmppConnection.instantShutdown();
                xmppConnection = null;
            }

            if (roster != null) {
                roster.removeRosterListener(this);
                roster.removeRosterLoadedListener(this);
                roster.removePresenceEventListener(this);
                roster = null;
            }

            if (extendedRoster != null) {
                extendedRoster.removeRosterLoadedListener(this);
                extendedRoster.removeRosterUpdateListener(this);
                extendedRoster = null;
            }
        } catch (Exception ex) {
        }

        authenticated = false;
        reconnecting = false;

        connect();
    }

    /**
     * Logs the localparts five per line after a header. For example seven JIDs give "\ta, b, c, d,
     * e, " then "\tf, g."
     */
    private void logJids(String msg, Collection<Jid> values) {
        StringBuilder list = new StringBuilder();
        list.append(msg).append(":\n");
        for (int i = 0; i < values.size(); ++i) {
            if (i % 5 == 0) {
                if (i > 0)
                    list.append("\n");
                list.append("\t");
            }
            list.append(((Jid) values.toArray()[i]).getLocalpartOrNull());
            if (i < values.size() - 1)
                list.append(", ");
            else
                list.append(".");
        }
        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, list.toString());
    }

    /**
     * Compares server-pulled presences with roster presences and posts only the differences. A
     * user connected in the roster but absent or disconnected in the pull is posted as a default
     * presence and its stored contact is set unavailable. Entries that agree are dropped, and
     * pulled ids outside the roster are posted as they are.
     */
    private void reconcilePresence() {
        if (contactPresenceManager == null) {
            return;
        }

        try {
            PresenceListExtension extension = contactPresenceManager.pullPresences();
            if (extension == null || extension.getItems() == null)
                return;

            Hashtable<String, Presence> values = new Hashtable<>();
            for (PresenceListExtension.Item item : extension.getItems()) {
                if (item == null || TextUtils.isEmpty(item.getJid()))
                    continue;

                Localpart localpart;
                try {
                    localpart = JidCreate.bareFrom(item.getJid()).getLocalpartOrNull();
                } catch (XmppStringprepException e) {
                    continue;
                }

                values.put(localpart.toString(), fromShowPresence(item.getShow()));
            }

            for (RosterEntry entry : roster.getEntries()) {
                Contact contact = toContact(entry);
                if (!(contact instanceof User))
                    continue;

                Presence rosterPresence = ((User) contact).getPresence();
                Presence pullPresence = values.get(contact.getId());

                // The stored contact from contactsService is changed, not the one toContact() just
                // built.
                if (rosterPresence.isConnected() && (pullPresence == null || pullPresence.isDisconnected())) {
                    values.put(contact.getId(), new Presence());

                    Contact storedContact = contactsService.getContact(contact.getId());
                    if (storedContact instanceof User) {
                        ((User) storedContact).getPresence().setAvailability(Show.unavailable);
                    }

                    continue;
                }

                if (pullPresence != null && Objects.equals(rosterPresence.getPresenceStatuses(), pullPresence.getPresenceStatuses())
                        && rosterPresence.getPresenceType() == pullPresence.getPresenceType()) {
                    values.remove(contact.getId());
                }
            }

            if (!values.isEmpty()) {
                EventBusRegistry.getBus(EventBusType.XMPP).post(new PresenceUpdatesEvent(values));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure the listener receives the node's items. If the user is already subscribed, the
     * listener is re-attached (removed first so it is not doubled); otherwise it is attached and
     * the user subscribes. Either way the current items are delivered to it at once.
     */
    private void registerNode(String node, ItemEventListener listener) {
        if (pubSubManager == null || node == null) {
            return;
        }

        if (xmppConnection == null || !xmppConnection.isConnected()) {
            return;
        }
        try {
            LeafNode pubSubNode = pubSubManager.getLeafNode(node);

            String bareUserJid = xmppConnection.getUser().asBareJid().toString();

            for (Subscription sub : pubSubNode.getSubscriptions()) {
                if (sub.getJid().equals(bareUserJid)) {
                    pubSubNode.removeItemEventListener(listener);
                    pubSubNode.addItemEventListener(listener);
                    listener.handlePublishedItems(new ItemPublishEvent<>(node, pubSubNode.getItems()));
                    return;
                }
            }

            pubSubNode.addItemEventListener(listener);
            pubSubNode.subscribe(bareUserJid);
            listener.handlePublishedItems(new ItemPublishEvent<>(node, pubSubNode.getItems()));
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException | PubSubException.NotALeafNodeException | IllegalArgumentException ex) {
            com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOG, "registerNode(): Error:", ex);
        } catch (PubSubException.NotAPubSubNodeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns upload callbacks into attachment states. Some but not all bytes while still Created
     * gives UploadInProgress, and all bytes gives Completed. For example 500 of 1000 bytes posts
     * UploadInProgress with fraction 0.5. The state array is shared with the lambda, so the state
     * persists across callbacks, and it changes only when a report is posted.
     */
    private void onUploadProgress(String stringId, ChatAttachmentState[] state, boolean report, String conversationId, long uploadedBytes, long totalBytes) {
        if (stringId != null && Boolean.FALSE.equals(cancelledUploads.get(stringId))) {
            return;
        }

        ChatAttachmentState newState = state[0];
        if (uploadedBytes > 0L && uploadedBytes < totalBytes && newState == ChatAttachmentState.Created) {
            newState = ChatAttachmentState.UploadInProgress;
        } else if (uploadedBytes == totalBytes) {
            newState = ChatAttachmentState.Completed;
        }

        if (report && uploadedBytes > 0L) {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("onUploadProgress() - reporting upload state chanted for message %s conversation %s state %s", stringId, conversationId, newState));
            state[0] = newState;
            EventBusRegistry.getBus(EventBusType.XMPP).post(new AttachmentStateEvent(stringId, conversationId, newState, (float) uploadedBytes / totalBytes));
        }
    }

    /**
     * Runs 500 ms after a team entry was deleted and posts the removal only if the current team
     * still has that id.
     */
    private void sendTeamRemoval(ArrayList<Pair<String, String>> contactsRemoved) {
        if (teamService.getTeam() != null && TextUtils.equals(teamService.getTeam().getId(), contactsRemoved.get(0).getFirst())) {
            EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new TeamRemovedEvent(contactsRemoved));
        }
    }

    /**
     * Sorts changed extended-roster entries into sensors, teams, map entities and user extended
     * data. Data for unknown contacts waits in pendingExtendedEntries. The extended-user flush is
     * restarted at 500 ms, and sensors and teams are posted as sticky events.
     */
    private void handleExtendedEntries(Collection<Jid> values) {
        synchronized (extendedRosterLock) {
            handler.removeCallbacks(extendedUsersFlush);

            logJids("extendedRosterEntriesUpdatedOrAdded", values);

            List<RosterIq.RosterItem> mappedEntries = new ArrayList<>();
            ArrayList<Sensor> rosterSensors = new ArrayList<>();
            ArrayList<Team> rosterTeams = new ArrayList<>();

            for (Jid value : values) {
                if (value == null)
                    continue;

                com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Entry: %s", value));

                EntityBareJid entityBareJid = value.asEntityBareJidIfPossible();
                if (entityBareJid == null)
                    continue;

                RosterIq.RosterItem entry = extendedRoster.getEntry(entityBareJid);
                if (entry == null)
                    continue;
                String id = entry.getJid().getLocalpartOrNull().toString();

                if (entry.getType() != null && entry.getType().equals("sensor")) {
                    Sensor sensor = new Sensor();
                    sensor.setId(entry.getJid().getLocalpartOrNull().toString());
                    sensor.setType(entry.getSensorType());
                    sensor.setName(entry.getName());
                    sensor.setUnit(entry.getUnit());
                    rosterSensors.add(sensor);
                }
                if (entry.getType() != null && entry.getType().equals("team")) {
                    Team team = new Team();
                    team.setId(entry.getJid().getLocalpartOrNull().toString());
                    team.setName(entry.getName());
                    team.setAvailableTaskStatuses(entry.getAvailableTaskStatuses());
                    team.setTeamMembers(entry.getTeamMembers());
                    rosterTeams.add(team);
                    continue;
                }
                if (entry.getType() != null && (entry.getType().equals("poi") || entry.getType().equals("geofence"))) {
                    mappedEntries.add(entry);
                    continue;
                }

                UserExtendedData userExtended = new UserExtendedData();

                userExtended.setUserId(id);
                userExtended.setColor(entry.getColor());
                userExtended.setDepartment(entry.getDepartment());
                userExtended.setInfo(entry.getInfo());
                userExtended.setPermission(entry.getPermission());
                userExtended.setPhone(entry.getPhone());
                userExtended.setEmail(entry.getEmail());
                userExtended.setPriority(entry.getPriority());
                userExtended.setUserRole(entry.getUserRole());
                userExtended.setShortCode(entry.getShortCode());
                userExtended.setPushToAction(entry.getPushToAction());
                userExtended.setPttTime(entry.getPttTime());
                // PTT locking is on when the entry says so or whenever its type is "user".
                userExtended.setPttLocking(entry.isPttLocking() || Objects.equals(entry.getType(), "user"));
                userExtended.setDisplayName(entry.getDisplayName());
                userExtended.setLocation(entry.getLocation());
                userExtended.setUri(entry.getUri());
                userExtended.setUserTypeId(entry.getUserTypeId());
                userExtended.setCommunicationType(entry.getCommunicationType());
                userExtended.setGroupOnlyBroadcast(entry.isGroupOnlyBroadcast());
                userExtended.setGroupAdmin(entry.isGroupAdmin());

                if (contactsService.getContact(id) == null) {
                    pendingExtendedEntries.put(id, userExtended);
                    continue;
                }
                pendingExtendedUsers.put(id, userExtended);
            }

            handler.postDelayed(extendedUsersFlush, 500L);

            postMapEntities(mappedEntries, false);

            if (!rosterSensors.isEmpty()) {
                EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new SensorsUpdatedEvent(rosterSensors));
            }

            if (!rosterTeams.isEmpty()) {
                EventBusRegistry.getBus(EventBusType.GENERAL).postSticky(new TeamsUpdatedEvent(rosterTeams));
            }
        }
    }

    /**
     * Builds geofence and POI data keyed by id from roster items and posts it as a sticky event,
     * even when empty. onLoad tells listeners whether this is the initial load or an update.
     */
    private void postMapEntities(List<RosterIq.RosterItem> mappedEntries, boolean onLoad) {
        Hashtable<String, MapEntity> entities = new Hashtable<>();
        for (RosterIq.RosterItem entry : mappedEntries) {
            if (entry == null || entry.getJid() == null || TextUtils.isEmpty(entry.getJid()))
                continue;

            Localpart localpart = entry.getJid().getLocalpartOrNull();
            if (localpart == null)
                continue;

            String id = localpart.toString();
            if (TextUtils.isEmpty(id))
                continue;

            if (entry.getType().equals("geofence")) {
                GeofenceExtendedData geofenceExtendedUserData = new GeofenceExtendedData();
                geofenceExtendedUserData.setId(id);
                geofenceExtendedUserData.setType(entry.getType());
                geofenceExtendedUserData.setActive(entry.isActive());
                geofenceExtendedUserData.setArea(entry.getArea());
                geofenceExtendedUserData.setAffectedContacts(entry.getAffectedContacts());
                geofenceExtendedUserData.setColor(entry.getColor());
                geofenceExtendedUserData.setDescription(entry.getDescription());
                geofenceExtendedUserData.setAlertedContacts(entry.getAlertedContacts());
                geofenceExtendedUserData.setCreationTimestamp(entry.getCreationTimestamp());
                geofenceExtendedUserData.setDynamicGroup(entry.isDynamicGroup());
                geofenceExtendedUserData.setDisplayName(entry.getName());
                geofenceExtendedUserData.setSeverity(entry.getSeverity());
                geofenceExtendedUserData.setProximity(entry.getProximity());
                geofenceExtendedUserData.setCreatedBy(entry.getCreatedBy());
                geofenceExtendedUserData.setUpdateBy(entry.getUpdateBy());
                geofenceExtendedUserData.setUpdateTimestamp(entry.getUpdateTimestamp());
                geofenceExtendedUserData.setAlertOnEnter(entry.isAlertOnEnter());
                geofenceExtendedUserData.setAlertOnLeave(entry.isAlertOnLeave());
                geofenceExtendedUserData.setAlertOnEnterStyle(entry.getAlertOnEnterStyle());
                geofenceExtendedUserData.setAlertOnLeaveStyle(entry.getAlertOnLeaveStyle());
                geofenceExtendedUserData.setAlarm(entry.isAlarm());
                geofenceExtendedUserData.setReceivers(entry.getReceivers());
                geofenceExtendedUserData.setEditable(PoiExtendedData.EditPermission.Companion.fromString(entry.getEditPermission()));
                geofenceExtendedUserData.setCreatorId(entry.getCreatorId());

                entities.put(id, geofenceExtendedUserData);
            } else if (entry.getType().equals("poi")) {
                PoiExtendedData poiExtendedData = new PoiExtendedData();
                poiExtendedData.setId(id);
                poiExtendedData.setType(entry.getType());
                poiExtendedData.setCreationTimestamp(entry.getCreationTimestamp());
                poiExtendedData.setDisplayName(entry.getName());
                poiExtendedData.setDescription(entry.getDescription());
                poiExtendedData.setLocation(entry.getPoiLocation());
                poiExtendedData.setSymbol(entry.getSymbol());
                poiExtendedData.setPerimeter(entry.getPerimeter());
                poiExtendedData.setGeofenceId(entry.getGeofenceId());
                poiExtendedData.setSeverity(entry.getSeverity());
                poiExtendedData.setColor(entry.getColor());

                Exposure exposure = new Exposure();
                exposure.setType(entry.getExposureType());
                exposure.setContacts(entry.getExposureContacts());
                poiExtendedData.setExposure(exposure);
                poiExtendedData.setCreatedBy(entry.getCreatedBy());
                poiExtendedData.setUpdateBy(entry.getUpdateBy());
                poiExtendedData.setUpdateTimestamp(entry.getUpdateTimestamp());
                poiExtendedData.setEditPermission(PoiExtendedData.EditPermission.Companion.fromString(entry.getEditPermission()));
                poiExtendedData.setCreatorId(entry.getCreatorId());

                entities.put(id, poiExtendedData);
            }
        }

        EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new MapExtendedDataEvent(entities, onLoad));
    }

    /**
     * Applies a map of presences keyed by localpart. Each non-empty presence becomes a synch
     * presence, and its geolocation becomes a location model, so presence and location both go
     * through their throttled update paths.
     */
    private void handlePresenceMap(Map<String, XmppPelbeRenPresence> map) {
        if (map == null) return;

        for (Map.Entry<String, XmppPelbeRenPresence> entry : map.entrySet()) {
            String to = entry.getKey();
            XmppPelbeRenPresence presence = entry.getValue();
            if (presence.isEmpty()) continue;

            SynchPresenceModel synchPresenceModel = PresenceMapper.fromPresence(presence);

            if (synchPresenceModel != null) {
                SynchLocationModel synchLocationModel = SynchLocationModel.create(settingsProvider,
                        LocationConverter.fromModelGeoLocation(synchPresenceModel.getGeoLocation()));

                updateUserPresence(to, synchPresenceModel);
                updateUserLocation(to, synchLocationModel);
            }
        }
    }

    /**
     * Posts one reaction per message and sender: the last non-empty emoji in the list, trimmed.
     * For example ["A", "", "B"] gives "B". An empty or missing list posts a removal with no
     * emoji; a list of only empty strings posts nothing. A missing timestamp becomes now.
     */
    private void handleReaction(ReactionsExtension reactions, String senderId, String senderDisplayName, Date timestamp) {
        if (reactions == null || TextUtils.isEmpty(reactions.getMessageId())) {
            return;
        }

        try {
            String messageId = reactions.getMessageId();
            List<String> reactionEmojis = reactions.getReactions();

            if (reactionEmojis != null && !reactionEmojis.isEmpty()) {
                String lastEmoji = null;
                for (String emoji : reactionEmojis) {
                    if (!TextUtils.isEmpty(emoji)) {
                        lastEmoji = emoji.trim();
                    }
                }

                if (lastEmoji != null) {
                    MessageReaction messageReaction = new MessageReaction();
                    messageReaction.setMessageId(messageId);
                    messageReaction.setReactionEmoji(lastEmoji);
                    messageReaction.setSenderId(senderId);
                    messageReaction.setSenderDisplayName(senderDisplayName);
                    messageReaction.setTimestamp(timestamp == null ? new Date() : timestamp);

                    EventBusRegistry.getBus(EventBusType.XMPP).post(new MessageReactionHolder(messageReaction));
                    com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Received reaction '%s' for message %s from %s", lastEmoji, messageId, senderId));
                }
            } else {
                MessageReaction messageReaction = new MessageReaction();
                messageReaction.setMessageId(messageId);
                messageReaction.setSenderId(senderId);
                messageReaction.setSenderDisplayName(senderDisplayName);
                messageReaction.setTimestamp(timestamp == null ? new Date() : timestamp);

                EventBusRegistry.getBus(EventBusType.XMPP).post(new MessageReactionHolder(messageReaction));
                com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "Received reaction removal for message: " + messageId);
            }
        } catch (Exception e) {
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "handleIncomingReaction(): Error:", e);
        }
    }

    /**
     * Only the first published item is read, and only an organization profile payload is applied.
     */
    private void onOrganizationProfileEvent(ItemPublishEvent items) {
        if (items.getItems().isEmpty()) return;
        ExtensionElement extensionElement = ((PayloadItem) items.getItems().get(0)).getPayload();
        if (extensionElement instanceof OrganizationProfileElement) {
            OrganizationProfileElement organizationProfileElement = (OrganizationProfileElement) extensionElement;
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "organizationProfileElement update received");
            applyOrganizationProfile(organizationProfileElement);
        }
    }

    /**
     * Target of the 1.5 s delayed location schedule; it logs the value and then applies it.
     */
    private void setEnableUsersLocationsDelayed(boolean value) {
        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "setEnableUsersLocationsDelayed() - value " + value);
        setEnableUsersLocations(value);
    }

    /**
     * Deletes every cached logo file and then the LOGO folder. Failures are ignored.
     */
    private void deleteLogo() {
        ContextWrapper cw = new ContextWrapper(appContext);
        File appDirectory = new File(cw.getExternalFilesDir(null).getAbsolutePath(), "LOGO");
        try {
            File[] files = appDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            appDirectory.delete();
        } catch (Exception ex) {
        }
    }

    /**
     * A null host is rejected; any other host is checked against the session by the platform's
     * default HTTPS hostname verifier.
     */
    private static boolean verifyHostname(String hostname, SSLSession sslSession) {
        if (hostname == null) {
            return false;
        }
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }

    /**
     * Sets a directory-backed entity capabilities cache for all connections. On API 29 and below
     * it is skipped unless external storage write permission is granted (0 is the granted value).
     * The cache object is built once.
     */
    private void setupEntityCaps() {
        if (Build.VERSION.SDK_INT <= 29
                && ContextCompat.checkSelfPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            return;
        }

        if (persistentCache == null) {
            File cacheDir = new File(appContext.getExternalFilesDir(null).getAbsolutePath() + "/iTalkApp");
            File xmppCacheDir = new File(cacheDir + "/cache/xmpp");
            xmppCacheDir.mkdirs();
            persistentCache = new SimpleDirectoryPersistentCache(xmppCacheDir);
        }

        EntityCapsManager.setPersistentCache(persistentCache);
    }

    /**
     * Accepts a locale only if Locale.Builder takes it and its tag is a 2–8 letter language with
     * at most two further subtags. For example "en-US" and "de-DE-1996" pass, while
     * "en-US-u-ca-gregory" fails.
     */
    private boolean isLocaleValid(Locale locale) {
        String languageTag = locale.toLanguageTag();
        Locale defaultLocale = Locale.getDefault();
        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "Default Locale: " + defaultLocale);

        try {
            new Locale.Builder().setLocale(locale);
        } catch (IllformedLocaleException e) {
            com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "Locale Builder rejected: " + languageTag);
            return false;
        }

        // language subtag followed by up to two alphanumeric subtags
        if (!languageTag.matches("^[a-zA-Z]{2,8}(-[a-zA-Z0-9]{1,8}){0,2}$")) {
            com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "Locale tag not RFC 6120 compliant: " + languageTag);
            return false;
        }

        return true;
    }

    /**
     * Runs registerNode() on the handler thread, so callers do not block on the pubsub IQs.
     */
    public void registerNodeAsync(String node, ItemEventListener listener) {
        handler.post(() -> registerNode(node, listener));
    }

    /**
     * Sends an unavailable presence before disconnecting, then resets the stored presence. wait
     * decides whether the caller blocks until the socket is closed.
     */
    public void logout(boolean wait) {
        setPresenceType(PresenceType.Disconnected, false);
        disconnect(wait, false);
        presence = new Presence();
    }

    /**
     * Uploads a chat attachment and sends it as an out-of-band message, returning the stanza id or
     * null. It runs synchronously: video compression, up to ten upload attempts, an optional
     * thumbnail upload and the send all block the caller. Each failure path posts a Failed
     * attachment state.
     */
    public String sendFile(boolean isGroup, String to, Location location, ChatMessage chatMessage) {
        if (chatManager == null) {
            EventBusRegistry.getBus(EventBusType.XMPP).post(new AttachmentStateEvent(chatMessage.getStringId(), to, ChatAttachmentState.Failed, 0.0F));
            return null;
        }

        if (!httpUploadManager.isUploadServiceDiscovered()) {
            com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "sendFile() - cannot send file upload service was not discovered");
            EventBusRegistry.getBus(EventBusType.XMPP).post(new AttachmentStateEvent(chatMessage.getStringId(), to, ChatAttachmentState.Failed, 0.0F));
            return null;
        }

        ChatAttachment chatAttachment = chatMessage.getChatAttachment();
        // For videos the upload is marked active and shown as in progress at once. A second call
        // for an id still compressing returns null.
        if (chatAttachment.getChatAttachmentType().isVideo()) {
            cancelledUploads.put(chatMessage.getStringId(), Boolean.TRUE);
            EventBusRegistry.getBus(EventBusType.XMPP).post(new AttachmentStateEvent(chatMessage.getStringId(), to, ChatAttachmentState.UploadInProgress, 0.0F));
            if (uploadingMessageIds.contains(chatMessage.getStringId())) {
                return null;
            }
            uploadingMessageIds.add(chatMessage.getStringId());
        }

        File srcFile;
        if (chatAttachment.getChatAttachmentType().isVideo()) {
            srcFile = compressVideo(chatAttachment.getPath());
        } else {
            srcFile = new File(chatAttachment.getPath());
        }
        uploadingMessageIds.remove(chatMessage.getStringId());

        // Compression can take long, so a FALSE entry set meanwhile stops the send here, and again
        // after the upload and after the send.
        if (chatMessage.getStringId() != null && Boolean.FALSE.equals(cancelledUploads.get(chatMessage.getStringId()))) {
            return null;
        }

        if (srcFile != null && srcFile.isFile()) {
            try {
                URL downloadUrl = uploadFileWithRetry(srcFile, chatMessage.getStringId(), to, true);

                if (chatMessage.getStringId() != null && Boolean.FALSE.equals(cancelledUploads.get(chatMessage.getStringId()))) {
                    return null;
                }

                URL downloadUrlForThumb;
                // A local thumbnail is uploaded without progress reports. Otherwise an existing
                // thumbnail URL is reused, and a malformed one just leaves the thumbnail out.
                if (chatAttachment.getVideoThumbnailPath() != null && !chatAttachment.getVideoThumbnailPath().isEmpty()) {
                    downloadUrlForThumb = uploadFileWithRetry(new File(chatAttachment.getVideoThumbnailPath()), chatMessage.getStringId(), to, false);
                } else if (chatAttachment.getVideoThumbnailUrl() != null && !chatAttachment.getVideoThumbnailUrl().isEmpty()) {
                    try {
                        downloadUrlForThumb = new URL(chatAttachment.getVideoThumbnailUrl());
                    } catch (MalformedURLException e) {
                        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "init URL exception");
                        downloadUrlForThumb = null;
                    }
                } else {
                    downloadUrlForThumb = null;
                }

                if (downloadUrl == null) {
                    com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "sendFile() - upload retries limit was reached, aborting.");
                    EventBusRegistry.getBus(EventBusType.XMPP).post(new AttachmentStateEvent(chatMessage.getStringId(), to, ChatAttachmentState.Failed, 0.0F));
                    return null;
                }

                com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "sendFile() - file was uploaded to " + downloadUrl);

                chatAttachment.setDownloadUrl(downloadUrl.toString());

                GeoLocation geoLocation = LocationConverter.toGeoLocation(location);

                // The description is the uploaded file's name with its extension, which
                // applyAttachment() on the receiving side splits to find the attachment type.
                OobExtension.OobExtensionBuilder extBuilder = new OobExtension.OobExtensionBuilder()
                        .setUrl(downloadUrl.toString())
                        .setDescription(srcFile.getName())
                        .setSize(srcFile.length())
                        .setMediaWidth(chatAttachment.getMediaWidth())
                        .setMediaHeight(chatAttachment.getMediaHeight());

                if (downloadUrlForThumb != null) {
                    extBuilder.setThumbnailUrl(downloadUrlForThumb.toString());
                }

                String result;
                if (!isGroup) {
                    result = sendChatMessage(to, chatMessage.getMessage(), chatMessage.getThreadId(), chatMessage.isForward(), extBuilder.build(), geoLocation);
                } else {
                    result = sendMucMessage(to, chatMessage.getMessage(), chatMessage.getThreadId(), chatMessage.isForward(), extBuilder.build(), geoLocation);
                }

                if (result == null) {
                    EventBusRegistry.getBus(EventBusType.XMPP).post(new AttachmentStateEvent(chatMessage.getStringId(), to, ChatAttachmentState.Failed, 0.0F));
                }

                if (chatMessage.getStringId() != null && Boolean.FALSE.equals(cancelledUploads.get(chatMessage.getStringId()))) {
                    return null;
                }
                // After sending, any existing upload entry is set to FALSE, so later checks for
                // this id stop.
                if (cancelledUploads.get(chatMessage.getStringId()) != null) {
                    cancelledUploads.put(chatMessage.getStringId(), Boolean.FALSE);
                }

                return result;
            } catch (IllegalStateException ex) {
                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "sendFile(): Error:", ex);
                EventBusRegistry.getBus(EventBusType.XMPP).post(new AttachmentStateEvent(chatMessage.getStringId(), to, ChatAttachmentState.Failed, 0.0F));
                return null;
            }
        }

        com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "sendFile() - cannot send file, file path is not a file: " + chatAttachment.getPath());
        EventBusRegistry.getBus(EventBusType.XMPP).post(new AttachmentStateEvent(chatMessage.getStringId(), to, ChatAttachmentState.Failed, 0.0F));
        return null;
    }

    /**
     * Sends to a group room only while the socket is connected. A location is passed first as
     * geolocation, followed by the optional out-of-band extension.
     */
    public String sendGroupMessage(String to, String msg, Location location, String threadId, boolean forward, OobExtension extension) {
        if (xmppConnection != null && xmppConnection.isConnected()) {
            if (location != null) {
                return sendMucMessage(to, msg, threadId, forward, LocationConverter.toGeoLocation(location), extension);
            }
            return sendMucMessage(to, msg, threadId, forward, extension);
        }
        return null;
    }

    /**
     * Contacts that are groups get the room send, where the attachment is not used; all other
     * targets get the one-to-one send with the attachment.
     */
    public String sendInteraction(String jsonString, String description, String to, ChatAttachment chatAttachment) {
        if (contactsService.getContact(to) instanceof Group) {
            return sendMucInteract(jsonString, description, to);
        }
        return sendAttachmentMessage(jsonString, description, to, chatAttachment);
    }

    /**
     * Sends a location as the geolocation extension plus an out-of-band extension holding the
     * location type's display name and a single-space URL. A null location sends nothing.
     */
    public String sendLocation(boolean isGroup, String to, String body, String threadId, Location location, boolean isBroadcast, boolean forward) {
        if (location == null) {
            return null;
        }

        GeoLocation geoLocation = LocationConverter.toGeoLocation(location);
        OobExtension extension = new OobExtension.OobExtensionBuilder()
                .setDescription(ChatAttachmentType.location.getDisplayName())
                .setUrl(" ")
                .build();

        if (!isGroup) {
            return sendChatMessage(to, body, threadId, forward, extension, geoLocation);
        }
        return sendMucMessage(to, body, threadId, forward, extension, geoLocation);
    }

    /**
     * One-to-one send that returns null unless the connection exists and is authenticated.
     */
    public String sendMessageIfReady(String to, String msg, String threadId, boolean forward, Location location, OobExtension extension) {
        if (!isConnectedAndAuthenticated()) {
            return null;
        }
        if (location != null) {
            return sendChatMessage(to, msg, threadId, forward, LocationConverter.toGeoLocation(location), extension);
        }
        return sendChatMessage(to, msg, threadId, forward, extension);
    }

    /**
     * Re-applies the location setting when there was no previous account, the new one is null, or
     * the map setting changed. For example the first account always triggers it.
     */
    public void onAccountChanged(Account account) {
        boolean hasChanged = !(account != null && this.account != null
                && account.getAccountSettings().isMap() == this.account.getAccountSettings().isMap());
        this.account = account;
        if (hasChanged) {
            setEnableUsersLocations(account != null && account.getAccountSettings().isMap());
        }
    }

    /**
     * Enables or disables location and synch-presence notifications. Before the roster is ready it
     * only records the value for later. Turning on also needs the account's map setting;
     * exceptions are swallowed and leave the recorded value unchanged.
     */
    public synchronized void setEnableUsersLocations(Boolean value) {
        try {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("setEnableUsersLocations() - value %s isReady %s isAuthenticated %s isLocationNotificationsActive %s",
                    value, ready, authenticated, locationsEnabled));

            if (!ready || !authenticated) {
                locationsEnabled = value;
                return;
            }

            // Listening also needs the account's map setting. The synch managers are only started
            // when the PelbeRen presence manager exists.
            if (value && account != null && account.getAccountSettings().isMap()) {
                if (pelbeRenPresenceManager != null) {
                    pelbeRenPresenceManager.enableNotifications();
                    if (synchLocationManager != null) {
                        synchLocationManager.addNotifyFeature();
                    }
                    if (synchPresenceManager != null) {
                        synchPresenceManager.addNotifyFeature();
                    }
                }
            } else {
                if (pelbeRenPresenceManager != null) {
                    pelbeRenPresenceManager.disableNotifications();
                }
                if (synchLocationManager != null) {
                    synchLocationManager.removeNotifyFeature();
                }
                if (synchPresenceManager != null) {
                    synchPresenceManager.removeNotifyFeature();
                }
            }

            locationsEnabled = value;
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the location setting 1.5 s later on the handler thread; the roster-ready paths call
     * it with the recorded value.
     */
    protected void scheduleLocationsEnable(boolean enable) {
        handler.postDelayed(() -> setEnableUsersLocationsDelayed(enable), 1500L);
    }

    /**
     * Turning presence on cancels any pending stop and, if the no-presence feature is present,
     * removes it and reconciles presence. Turning it off waits 30 s before adding the feature, so
     * an off then on within that time changes nothing on the server.
     */
    public void setEnableUsersPresence(Boolean value) {
        try {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("setEnableUsersPresence() - value %s isReady %s isAuthenticated %s", value, ready, authenticated));

            if (!ready || !authenticated) {
                presenceEnabled = value;
                return;
            }

            if (discoManager == null) {
                com.pelberen.sdk.common.logging.Logger.logError(LOG, "setEnableUsersPresence() - discoManager is null");
                return;
            }

            if (value) {
                handler.removeCallbacks(presenceStopTask);

                if (discoManager != null && discoManager.includesFeature("pelberen:no-presence")) {
                    com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "resume users presence");
                    discoManager.removeFeature("pelberen:no-presence");
                    handler.post(this::reconcilePresence);
                }
            } else {
                handler.postDelayed(presenceStopTask, TimeUnit.SECONDS.toMillis(30L));
            }

            presenceEnabled = value;
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the presence setting 1.5 s later on the handler thread, after the roster becomes
     * ready.
     */
    protected void scheduleUsersPresence(boolean enable) {
        handler.postDelayed(() -> setEnableUsersPresenceDelayed(enable), 1500L);
    }

    public void saveExtendedRosterVersion(String version) {
        SharedPreferences sharedPreferences = EncryptedDatabaseHelper.getEncryptedPrefs(appContext);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString("DB_EXTENDED_ROSTER_VERSION", version).apply();
        }
    }

    /**
     * Returns the source file when its bitrate is at most 1048576 bit/s. Otherwise it converts the
     * video to 360x640 for portrait (width below height with no rotation, or rotation 270) and to
     * 640x360 for everything else, written next to the source with "_new.mp4" appended. Missing
     * metadata or any conversion error gives null.
     */
    public File compressVideo(String srcPath) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int bitrate;
            int width;
            int height;
            int rotation;
            try {
                retriever.setDataSource(srcPath);
                bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } finally {
                retriever.release();
            }
            if (bitrate <= 1048576) {
                return new File(srcPath);
            }
            int targetWidth;
            int targetHeight;
            // && binds before ||, so rotation 270 always counts as portrait. For example 1080x1920
            // at rotation 0 gives 360x640, and 1920x1080 at rotation 90 gives 640x360.
            if (width < height && rotation == 0 || rotation == 270) {
                targetWidth = 360;
                targetHeight = 640;
            } else {
                targetHeight = 360;
                targetWidth = 640;
            }
            return new File(VideoConverter.getInstance(appContext).convertVideo(srcPath, srcPath.concat("_new.mp4"), targetWidth, targetHeight, 0));
        } catch (Exception ex) {
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "compressFile(): Error while compressing:", ex);
            return null;
        }
    }

    public void setPresenceStopped(boolean presenceStopped) {
        this.presenceStopped = presenceStopped;
        if (presenceStopped) {
            doNotDisturb = false;
        }
    }

    /**
     * Stores the credentials and connects on the handler thread, so start() must have created the
     * handler. A running session is first disconnected, and this call waits for the socket to
     * close.
     */
    public void login(String userId, String password, String displayName, String profileNodeId) {
        if (started) {
            disconnect(true, false);
        }

        started = true;

        this.userId = userId;
        this.password = password;
        this.displayName = displayName;
        this.profileNodeId = profileNodeId;

        handler.post(this::connect);
    }

    public boolean applyPresence(Presence presence) {
        return applyPresence(presence, false);
    }

    /**
     * Sends the user's own presence and returns true if it was sent. Disconnected maps to type
     * unavailable, and Connected, Dnd and Away map to modes. SOS or man-down emergencies replace
     * the status text. When offline it only stores the presence locally, as notify says, posts a
     * state event and returns false.
     */
    public boolean applyPresence(Presence presence, boolean notify) {
        boolean isStatusSent = false;
        if (presence == null) {
            return false;
        }

        org.jivesoftware.smack.packet.Presence.Type type = presence.isDisconnected()
                ? org.jivesoftware.smack.packet.Presence.Type.unavailable
                : org.jivesoftware.smack.packet.Presence.Type.available;
        boolean result = true;
        org.jivesoftware.smack.packet.Presence.Mode mode;
        switch (presence.getPresenceType()) {
            case Connected:
                mode = org.jivesoftware.smack.packet.Presence.Mode.available;
                break;
            case Dnd:
                mode = org.jivesoftware.smack.packet.Presence.Mode.dnd;
                break;
            case Away:
                mode = org.jivesoftware.smack.packet.Presence.Mode.away;
                break;
            default:
                mode = null;
                break;
        }

        org.jivesoftware.smack.packet.Presence smackPresence = new org.jivesoftware.smack.packet.Presence(type);
        smackPresence.setMode(mode);

        if (presence.isEmergencySos()) {
            smackPresence.setStatus(PresenceStatus.emergency.getId());
        } else if (presence.isEmergencyManDown()) {
            smackPresence.setStatus(PresenceStatus.emergencyManDown.getId());
        }

        // A copy taken before any change, so the state event can report the previous presence.
        Presence oldPresence = this.presence.copy();

        try {
            if (xmppConnection == null || xmppConnection.getUser() == null || !xmppConnection.isConnected()) {
                updatePresence(presence, notify);
                EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new XmppStateEvent(getCurrentPresence(), oldPresence, false));
                return false;
            }

            com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "sending <presence>");
            xmppConnection.sendStanza(smackPresence);
            String stanzaId = smackPresence.getStanzaId();
            // Remembered so presenceAvailable() can ignore the server's echo of this same stanza.
            if (stanzaId != null) {
                sentStanzaIds.add(stanzaId);
            }
            isStatusSent = true;
            // Once the stanza is sent, the stored presence is always updated, whatever notify was.
            updatePresence(presence, true);
            EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new XmppStateEvent(this.presence, oldPresence, false));
        } catch (Exception e) {
            updatePresence(presence, notify);
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "setPresence(): Error:", e);
            // An exception after sending still returns true; an exception before sending returns
            // false.
            result = isStatusSent;
        }

        return result;
    }

    /**
     * Changes only the type and keeps the current statuses, for example an emergency status stays
     * when switching to Away.
     */
    public void setPresenceType(PresenceType presenceType, boolean notify) {
        Presence newPresence = new Presence();
        newPresence.setPresenceType(presenceType);
        newPresence.setPresenceStatuses(this.presence.getPresenceStatuses());
        applyPresence(newPresence, notify);
    }

    public void saveRosterVersion(String version) {
        SharedPreferences sharedPreferences = EncryptedDatabaseHelper.getEncryptedPrefs(appContext);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString("DB_ROSTER_VERSION", version).apply();
        }
    }

    /**
     * Closes the connection on an AsyncTask. With waitForDisconnect the caller blocks until it
     * finishes. The flags and connection field are cleared at once either way, and reset also
     * clears started so network events stop reconnecting.
     */
    public void disconnect(boolean waitForDisconnect, boolean reset) {
        removeOrgProfileListener();

        if (xmppConnection != null) {
            EventBusRegistry.getBus(EventBusType.XMPP).post(new XmppDisconnectingEvent());

            AsyncTask<Object, Void, Object> disconnectTask = new DisconnectTask();
            try {
                AsyncTask<Object, Void, Object> task = disconnectTask.execute(xmppConnection);
                if (waitForDisconnect) {
                    task.get();
                }
            } catch (ExecutionException | InterruptedException e) {
                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "disconnect(): disconnectAsyncTask threw an Error:", e);
            }
        }

        if (reset) {
            started = false;
        }
        reconnecting = false;
        authenticated = false;
        badCredentialRetries = 0;

        xmppConnection = null;
    }

    /**
     * Changes the stored presence without sending anything to the server.
     */
    public void setLocalPresence(Presence presence) {
        updatePresence(presence, true);
    }

    public void unregisterNodeAsync(String node, ItemEventListener listener) {
        handler.post(() -> unregisterNode(node, listener));
    }

    /**
     * Uploads a file with up to 10 attempts and returns the download URL, or null if all fail or
     * the upload is cancelled. An interrupted I/O error aborts at once; other I/O and Smack errors
     * retry. For example three I/O failures then a success return the URL on the fourth attempt.
     */
    public URL uploadFileWithRetry(File attachment, String stringId, String conversationId, boolean reportProgress) {
        ChatAttachmentState[] state = {ChatAttachmentState.Created};
        URL url = null;
        for (int retryCount = 0; url == null && retryCount < 10; retryCount++) {
            try {
                if (stringId != null && Boolean.FALSE.equals(cancelledUploads.get(stringId))) {
                    return null;
                }

                url = httpUploadManager.uploadFile(attachment, (uploadedBytes, totalBytes) -> onUploadProgress(stringId, state, reportProgress, conversationId, uploadedBytes, totalBytes));
            } catch (InterruptedIOException retryEx) {
                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "sendFile() - Upload canceled:", retryEx);
                return null;
            } catch (IOException retryEx) {
                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "sendFile() - Exception occur. retry uploading...", retryEx);
            } catch (InterruptedException | XMPPException.XMPPErrorException | SmackException | IllegalStateException | IllegalArgumentException ex) {
                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "sendFile(): Error:", ex);
            }
        }
        return url;
    }

    /**
     * Stored extended-roster version, or an empty string when preferences are unavailable or
     * nothing was saved.
     */
    public String getExtendedRosterVersion() {
        SharedPreferences sharedPreferences = EncryptedDatabaseHelper.getEncryptedPrefs(appContext);
        if (sharedPreferences != null) {
            return sharedPreferences.getString("DB_EXTENDED_ROSTER_VERSION", "");
        }
        return "";
    }

    /**
     * Last-seen time of an offline user: now minus the idle seconds from a last-activity query.
     * For example idle 120 gives two minutes ago. Returns null for non-users, connected users, the
     * never-logged-in message or errors. The query blocks.
     */
    public Date getLastActivityDate(String to) {
        if (!TextUtils.isEmpty(to) && contactsService.getContact(to) instanceof User) {
            User user = (User) contactsService.getContact(to);
            if (user.getPresence() != null && user.getPresence().isConnected()) {
                return null;
            }

            Jid jidTo = buildJid(to);
            try {
                if (lastActivityManager != null) {
                    LastActivity info = lastActivityManager.getLastActivity(jidTo);
                    if (info != null) {
                        if (info.message != null && info.message.equals("Registered but didn't login")) {
                            return null;
                        }
                        return new Date(new Date().getTime() - TimeUnit.SECONDS.toMillis(info.getIdleTime()));
                    }
                }
            } catch (InterruptedException | SmackException.NotConnectedException | SmackException.NoResponseException | XMPPException.XMPPErrorException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Blocking fetch of the user's own settings; null before connect() created the manager.
     */
    public UserSettingsExtensionElement getUserSettings() {
        if (userSettingsManager == null) return null;

        return userSettingsManager.getUserSettings(buildJid(userId));
    }

    /**
     * Settings updates with a localpart and an element are forwarded on the bus; anything else is
     * ignored.
     */
    @Override
    public void onUserSettingsUpdated(BareJid from, UserSettingsExtensionElement element) {
        if (from != null && from.getLocalpartOrNull() != null && element != null) {
            EventBusRegistry.getBus(EventBusType.XMPP).post(new UserSettingsEvent(element));
        }
    }

    /**
     * Returns a default Presence while offline, so callers never see a stale stored presence as
     * current.
     */
    public Presence getCurrentPresence() {
        if (!isConnectedAndAuthenticated()) {
            return new Presence();
        }
        return presence;
    }

    /**
     * Runs after every successful login or stream resumption. It sets up reconnection with a 5 s
     * fixed delay and creates the synch managers for this connection. A resumed stream only
     * reloads both rosters. A fresh login replays pending publishes, marks ready if the roster was
     * served from cache, and loads the last stored presences.
     */
    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Authenticated, isResumed: " + resumed);

        authenticated = true;
        EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new XmppConnectedEvent());
        badCredentialRetries = 0;
        Resourcepart rp = connection.getUser().getResourceOrNull();
        // Compared by reference with the empty resource; any other resource is sent as the client
        // id.
        String clientId = rp != Resourcepart.EMPTY ? rp.toString() : "";

        EventBusRegistry.getBus(EventBusType.XMPP).post(new XmppConnectionStateEvent(true, clientId));

        if (!firstConnection) {
            EventCollectorData data = EventCollectorData.Companion.unknownEventDataFactory(EventCollectorType.XmppReconnection, null);
            EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(data));
        }

        reconnectionManager = ReconnectionManager.getInstanceFor(xmppConnection);
        reconnectionManager.enableAutomaticReconnection();
        reconnectionManager.setFixedDelay(5);
        registerReconnectionListener();

        pelbeRenPresenceManager = PelbeRenPresenceManager.getInstance(xmppConnection);
        pelbeRenPresenceManager.addListener(this);
        synchPresenceManager = SynchPresenceExtension.getInstance(xmppConnection);
        synchPresenceManager.addListener(this);
        synchLocationManager = SynchLocationManager.getInstanceFor(xmppConnection);
        synchLocationManager.addListener(this);
        synchDeviceDataManager = SynchDeviceDataManager.getInstanceFor(xmppConnection);
        synchAppDataManager = SynchAppDataManager.getInstanceFor(xmppConnection);

        setupEntityCaps();
        setupOrganizationProfileListener();

        // Pulled on every login, so server-side settings and tags reach the app before any pending
        // presence is replayed.
        pullUserSettings();
        pullPersonalSynchPresence();

        if (resumed) {
            try {
                roster.reload();
                extendedRoster.reload();
            } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException | InterruptedException e) {
                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "authenticated(): roster.reload Error:", e);
            }
        } else {
            if (pendingPelbeRenPresence != null) {
                publishPelbeRenPresence(pendingPelbeRenPresence);
            }

            if (pendingSynchPresence != null) {
                publishSynchPep(pendingSynchPresence);
            }

            if (pendingSynchDevice != null) {
                publishSynchPep(pendingSynchDevice);
            }

            if (pendingSynchApp != null) {
                publishSynchPep(pendingSynchApp);
            }

            if (pendingSynchLocation != null) {
                publishSynchPep(pendingSynchLocation);
            }

            // When the roster came from the cached store, onRosterLoaded() may already have run,
            // so readiness and the delayed setting schedules are done here as well.
            if (roster != null && roster.isLoaded()) {
                com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "authenticated() - roster already loaded (cache hit), setting isReady=true");
                ready = true;
                scheduleLocationsEnable(locationsEnabled);
                scheduleUsersPresence(presenceEnabled);
            }

            loadLastPelbeRenPresence();
        }
    }

    /**
     * Failed automatic room rejoins are only logged; no retry is made here.
     */
    @Override
    public void autoJoinFailed(MultiUserChat multiUserChat, Exception e) {
        com.pelberen.sdk.common.logging.Logger.logDebugWithThrowable(LOG, "autoJoinFailed", e);
    }

    /**
     * Wraps a single PelbeRen presence into a one-entry map so it takes the same path as the bulk
     * load.
     */
    @Override
    public void onPresence(BareJid from, XmppPelbeRenPresence xmppPelbeRenPresence) {
        if (from != null && from.getLocalpartOrNull() != null && xmppPelbeRenPresence != null) {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Got xmppPelbeRenPresence from: %s availability: %s", from.getLocalpartOrNull(), xmppPelbeRenPresence.getAvailability().getValue()));
            String jid = from.getLocalpartOrNull().toString();
            Map<String, XmppPelbeRenPresence> presenceMap = new Hashtable<>();
            presenceMap.put(jid, xmppPelbeRenPresence);
            handlePresenceMap(presenceMap);
        }
    }

    /**
     * Null until a profile item has been received and applied.
     */
    public OrganizationProfile getOrganizationProfile() {
        return organizationProfile;
    }

    @Override
    public void onItemsUpdated(Collection<Jid> items) {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Extended Entries Updated");
        handleExtendedEntries(items);
    }

    /**
     * Stored roster version used by rosterStore; an empty string when preferences are unavailable
     * or nothing was saved.
     */
    public String getRosterVersion() {
        SharedPreferences sharedPreferences = EncryptedDatabaseHelper.getEncryptedPrefs(appContext);
        if (sharedPreferences != null) {
            return sharedPreferences.getString("DB_ROSTER_VERSION", "");
        }
        return "";
    }

    @Override
    public void connected(XMPPConnection connection) {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Connected");
    }

    /**
     * On a clean close it resets the session flags, removes the notify features, clears every
     * user's presence and posts default presences for all users as a sticky event.
     */
    @Override
    public void connectionClosed() {
        com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "Connection Closed");

        removeOrgProfileListener();

        EventCollectorData data = EventCollectorData.Companion.unknownEventDataFactory(EventCollectorType.XmppDisconnection, null);
        EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(data));
        authenticated = false;
        badCredentialRetries = 0;
        ready = false;
        firstConnection = false;
        if (pelbeRenPresenceManager != null) {
            pelbeRenPresenceManager.disableNotifications();
        }
        if (synchLocationManager != null) {
            synchLocationManager.removeNotifyFeature();
        }
        if (synchPresenceManager != null) {
            synchPresenceManager.removeNotifyFeature();
        }

        Hashtable<String, Presence> values = new Hashtable<>();
        for (User user : contactsService.getUsers()) {
            values.put(user.getId(), new Presence());
            user.clearPresence();
        }

        EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new PresenceUpdatesEvent(values));
    }

    /**
     * Like connectionClosed(), but a stream error whose text is "deactivated" stops automatic
     * reconnection, posts deactivation events and returns before the presences are cleared.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "Connection Closed on Error " + e.getMessage());
        removeOrgProfileListener();
        authenticated = false;
        badCredentialRetries = 0;
        ready = false;
        firstConnection = false;

        if (e instanceof XMPPException.StreamErrorException) {
            XMPPException.StreamErrorException streamError = (XMPPException.StreamErrorException) e;
            if (streamError.getStreamError() != null && TextUtils.equals(streamError.getStreamError().getDescriptiveText(), "deactivated")) {
                com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Connection closed due to deactivation from server");

                reconnecting = false;

                reconnectionManager.disableAutomaticReconnection();
                reconnectionManager.abortPossiblyRunningReconnection();

                EventBusRegistry.getBus(EventBusType.XMPP).post(new XmppDeactivatedEvent());
                EventCollectorData data = EventCollectorData.Companion.eventDataFactory(EventCollectorType.XmppDisconnection, EventCollectorReason.Deactivated, null);
                EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(data));

                return;
            }
        } else if (e instanceof IllegalStateException) {
            com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "connectionClosedOnError() - IllegalStateException");
        }

        if (pelbeRenPresenceManager != null) {
            pelbeRenPresenceManager.disableNotifications();
        }
        if (synchLocationManager != null) {
            synchLocationManager.removeNotifyFeature();
        }
        if (synchPresenceManager != null) {
            synchPresenceManager.removeNotifyFeature();
        }

        Hashtable<String, Presence> values = new Hashtable<>();
        for (User user : contactsService.getUsers()) {
            values.put(user.getId(), new Presence());
            user.clearPresence();
        }

        EventCollectorData data = EventCollectorData.Companion.unknownEventDataFactory(EventCollectorType.XmppDisconnection, null);
        EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(data));
        EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new PresenceUpdatesEvent(values));
    }

    /**
     * Gives each connection the app's debugger, because connect() registers this object as the
     * debugger factory.
     */
    @Override
    public SmackDebugger create(XMPPConnection connection) throws IllegalArgumentException {
        return new XmppDebugger(connection);
    }

    @Override
    public void onItemsAdded(Collection<Jid> items) {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Extended Entries added");
        handleExtendedEntries(items);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The extended-roster version is saved as soon as the manager sets it, so the next connect()
     * sends it.
     */
    @Override
    public void onVersionSet(String version) {
        saveExtendedRosterVersion(version);
    }

    /**
     * Converts added roster entries to contacts and queues them under presenceLock. An id removed
     * earlier but not yet flushed becomes an update. Task ids and presences are posted at once,
     * and the contact lists follow 500 ms after the last change. The user's own presence is then
     * sent again.
     */
    @Override
    public void entriesAdded(Collection<Jid> values) {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "New entries added");
        logJids("entriesAdded", values);

        synchronized (presenceLock) {
            handler.removeCallbacks(rosterFlush);

            Hashtable<String, Presence> presenceUpdates = new Hashtable<>();
            ArrayList<String> tasksAdded = new ArrayList<>();
            for (Jid value : values) {
                com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Entry: %s", value));
                EntityBareJid entityBareJid = value.asEntityBareJidIfPossible();
                if (entityBareJid == null)
                    continue;

                RosterEntry entry = roster.getEntry(entityBareJid);
                if (entry == null)
                    continue;

                Contact contact = toContact(entry);
                if (contact == null)
                    continue;

                // Iterates over a copy because the match is removed from the list inside the loop.
                for (String pendingNewContactName : new ArrayList<>(pendingNewContactNames)) {
                    if (pendingNewContactName.equals(contact.getId())) {
                        pendingNewContactNames.remove(pendingNewContactName);
                        pendingContactUpdates.add(contact);
                        break;
                    }
                }

                if (contact instanceof TaskGroup) {
                    tasksAdded.add(contact.getId());
                }

                if (contact instanceof User) {
                    pendingUsers.add((User) contact);
                    presenceUpdates.put(contact.getId(), ((User) contact).getPresence());
                } else if (contact instanceof Group) {
                    pendingGroups.add((Group) contact);
                } else if (contact instanceof Camera) {
                    pendingCameras.add((Camera) contact);
                }
            }

            if (!tasksAdded.isEmpty())
                EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new TaskIdList(tasksAdded));

            EventBusRegistry.getBus(EventBusType.XMPP).post(new PresenceUpdatesEvent(presenceUpdates));
            handler.postDelayed(rosterFlush, 500L);
        }

        // Re-sends the current presence after new contacts arrive, outside the lock.
        applyPresence(presence);
    }

    /**
     * Sorts deleted JIDs into tasks, POIs, sensors, the current team or ordinary contacts, checked
     * in that order. Each is also removed from the extended roster. The team removal is posted 500
     * ms later, and contact removals go through the roster flush.
     */
    @Override
    public void entriesDeleted(Collection<Jid> values) {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Entries Deleted");
        logJids("entriesDeleted", values);

        synchronized (presenceLock) {
            handler.removeCallbacks(rosterFlush);

            ArrayList<String> tasksRemoved = new ArrayList<>();
            ArrayList<String> poisRemoved = new ArrayList<>();
            ArrayList<String> sensorsRemoved = new ArrayList<>();
            ArrayList<Pair<String, String>> teamRemoved = new ArrayList<>();

            for (Jid jid : values) {
                Localpart localpart = jid.getLocalpartOrNull();
                extendedRoster.getEntryMap().remove(jid.asEntityBareJidIfPossible());
                if (localpart != null) {
                    if (taskService.getTask(localpart.toString()) != null) {
                        tasksRemoved.add(localpart.toString());
                    } else if (taskService.getPoiCache().containsKey(localpart.toString())) {
                        poisRemoved.add(localpart.toString());
                    } else if (sensorService.getSensors().containsKey(localpart.toString())) {
                        sensorsRemoved.add(localpart.toString());
                    } else if (teamService.getTeam() != null && TextUtils.equals(teamService.getTeam().getId(), localpart.toString())) {
                        teamRemoved.add(new Pair<>(localpart.toString(), teamService.getTeam().getName()));
                    } else {
                        pendingNewContactNames.add(localpart.toString());
                    }
                }
            }

            if (!tasksRemoved.isEmpty() || !poisRemoved.isEmpty()) {
                EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new MapEntitiesRemovedEvent(tasksRemoved, poisRemoved));
            }
            if (!sensorsRemoved.isEmpty()) {
                EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new SensorsRemovedEvent(sensorsRemoved));
            }
            if (!teamRemoved.isEmpty()) {
                handler.postDelayed(() -> sendTeamRemoval(teamRemoved), 500L);
            }

            if (!pendingNewContactNames.isEmpty()) {
                handler.postDelayed(rosterFlush, 500L);
            }
        }
    }

    /**
     * Queues every convertible updated entry as a changed contact, posts their presences at once,
     * and restarts the 500 ms roster flush.
     */
    @Override
    public void entriesUpdated(Collection<Jid> values) {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Entries Updated");
        logJids("entriesUpdated", values);

        synchronized (presenceLock) {
            handler.removeCallbacks(rosterFlush);

            Hashtable<String, Presence> presenceUpdates = new Hashtable<>();
            for (Jid value : values) {
                if (value == null)
                    continue;

                com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Entry: %s", value));

                EntityBareJid entityBareJid = value.asEntityBareJidIfPossible();
                if (entityBareJid == null)
                    continue;

                RosterEntry entry = roster.getEntry(entityBareJid);
                if (entry == null) {
                    continue;
                }

                Contact contact = toContact(entry);
                if (contact == null) {
                    continue;
                }

                if (contact instanceof User) {
                    presenceUpdates.put(contact.getId(), ((User) contact).getPresence());
                }

                pendingContactUpdates.add(contact);
            }

            EventBusRegistry.getBus(EventBusType.XMPP).post(new PresenceUpdatesEvent(presenceUpdates));
            handler.postDelayed(rosterFlush, 500L);
        }
    }

    /**
     * Handles the first full extended-roster load: it subscribes to later updates and posts the
     * data for every entry as one sticky event. Map entities, sensors and teams are posted
     * separately. Unlike handleExtendedEntries(), it does not check whether contacts exist yet.
     */
    @Override
    public void onRosterReady(ExtendedRosterManager manager) {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "onExtendedRosterLoaded");

        if (manager != null) {
            manager.addRosterUpdateListener(this);
        }

        if (manager != null && manager.getEntries() != null) {
            Hashtable<String, UserExtendedData> items = new Hashtable<>();
            List<RosterIq.RosterItem> mappedEntries = new ArrayList<>();
            ArrayList<Sensor> rosterSensors = new ArrayList<>();
            ArrayList<Team> rosterTeams = new ArrayList<>();
            Collection<Jid> entriesLog = new ArrayList<>();
            for (RosterIq.RosterItem entry : manager.getEntries()) {
                if (entry == null || entry.getJid() == null || TextUtils.isEmpty(entry.getJid()))
                    continue;

                entriesLog.add(entry.getJid());

                Localpart localpart = entry.getJid().getLocalpartOrNull();
                if (localpart == null)
                    continue;

                String id = localpart.toString();
                if (TextUtils.isEmpty(id))
                    continue;

                if (entry.getType() != null && (entry.getType().equals("poi") || entry.getType().equals("geofence"))) {
                    mappedEntries.add(entry);
                    continue;
                } else if (entry.getType() != null && entry.getType().equals("sensor")) {
                    Sensor sensor = new Sensor();
                    sensor.setId(id);
                    sensor.setType(entry.getSensorType());
                    sensor.setName(entry.getName());
                    sensor.setUnit(entry.getUnit());
                    rosterSensors.add(sensor);
                }
                if (entry.getType() != null && entry.getType().equals("team")) {
                    Team team = new Team();
                    team.setId(entry.getJid().getLocalpartOrNull().toString());
                    team.setName(entry.getName());
                    team.setAvailableTaskStatuses(entry.getAvailableTaskStatuses());
                    team.setTeamMembers(entry.getTeamMembers());
                    rosterTeams.add(team);
                    continue;
                }

                UserExtendedData userExtendedData = new UserExtendedData();

                userExtendedData.setUserRole(entry.getUserRole());
                userExtendedData.setDepartment(entry.getDepartment());
                userExtendedData.setColor(entry.getColor());
                userExtendedData.setPermission(entry.getPermission());
                userExtendedData.setInfo(entry.getInfo());
                userExtendedData.setShortCode(entry.getShortCode());
                userExtendedData.setUserId(id);
                userExtendedData.setPriority(entry.getPriority());
                userExtendedData.setPhone(entry.getPhone());
                userExtendedData.setEmail(entry.getEmail());
                userExtendedData.setPushToAction(entry.getPushToAction());
                userExtendedData.setPttTime(entry.getPttTime());
                userExtendedData.setPttLocking(entry.isPttLocking() || Objects.equals(entry.getType(), "user"));
                userExtendedData.setLocation(entry.getLocation());
                userExtendedData.setUri(entry.getUri());
                userExtendedData.setUserTypeId(entry.getUserTypeId());
                userExtendedData.setCommunicationType(entry.getCommunicationType());
                userExtendedData.setGroupOnlyBroadcast(entry.isGroupOnlyBroadcast());
                userExtendedData.setGroupAdmin(entry.isGroupAdmin());

                items.put(id, userExtendedData);
            }
            logJids("onExtendedRosterLoaded", entriesLog);
            EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new ExtendedRosterLoadedEvent(items));

            if (!manager.getEntries().isEmpty()) {
                postMapEntities(mappedEntries, true);
            }

            if (!rosterSensors.isEmpty()) {
                EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new SensorsUpdatedEvent(rosterSensors));
            }

            if (!rosterTeams.isEmpty()) {
                EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new TeamsUpdatedEvent(rosterTeams));
            }
        }
    }

    /**
     * Accepts an incoming file transfer only when the name has an extension of a supported type,
     * otherwise rejects it. It saves the file to a storage path, checks progress every 500 ms
     * until done, then queues a message with the transfer description. The calling thread is
     * blocked throughout.
     */
    @Override
    public void fileTransferRequest(FileTransferRequest request) {
        try {
            String fileName = request.getFileName();

            if (TextUtils.isEmpty(fileName) || !fileName.contains(".")) {
                request.reject();
                return;
            }

            String desc = fileName.substring(fileName.lastIndexOf(".") + 1);
            ChatAttachmentType chatAttachmentType = ChatAttachmentType.fromString(desc);
            if (chatAttachmentType == null) {
                com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Reject file %s Don't support %s file type", fileName, desc));
                request.reject();
                return;
            }

            IncomingFileTransfer transfer = request.accept();

            Jid jid = transfer.getPeer();
            String from = jid != null && jid.getLocalpartOrNull() != null ? jid.getLocalpartOrNull().toString() : null;

            String fullpath = fileStorageService.buildAttachmentPath(chatAttachmentType, null);
            if (TextUtils.isEmpty(fullpath)) {
                return;
            }

            transfer.receiveFile(new File(fullpath));

            while (!transfer.isDone()) {
                if (transfer.getStatus().equals(FileTransfer.Status.error)) {
                    com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Failed to get file %s", fileName));
                } else {
                    com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Try to get file %s status %s progress %s", fileName, transfer.getStatus(), transfer.getProgress()));
                }
                Thread.sleep(500L);
            }

            synchronized (messageLock) {
                XmppMessage o = new XmppMessage();
                o.setFrom(from);
                o.setDate(new Date());
                o.setMessageId(null);
                o.setChatConversationMessageState(ChatConversationMessageState.Completed);
                o.setGroupId(null);
                o.setMessage(request.getDescription());
                o.setChatAttachmentType(chatAttachmentType);
                pendingMessages.add(o);
                handler.removeCallbacks(messageFlush);
                handler.postDelayed(messageFlush, 500L);
            }
        } catch (SmackException | InterruptedException | IOException ex) {
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "fileTransferRequest(): Error:", ex);
        }
    }

    /**
     * Synch location from a JID without a localpart is ignored; others go to the throttled
     * location update.
     */
    @Override
    public void onLocation(Jid from, SynchLocationModel synchLocationModel) {
        if (from.getLocalpartOrNull() == null) {
            return;
        }

        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Got synchLocation from: %s", from.getLocalpartOrNull()));

        updateUserLocation(from.getLocalpartOrNull().toString(), synchLocationModel);
    }

    /**
     * Must run before anything else: it starts the handler thread once, creates the handler, and
     * subscribes to the GENERAL bus. Stream management and resumption are switched on as defaults
     * before any connection exists. It then logs in with the stored account settings, using the
     * organization id as the profile node.
     */
    public void start() {
        if (handlerThread.getState() == Thread.State.NEW) {
            handlerThread.start();
        }
        handler = new Handler(handlerThread.getLooper());

        EventBusRegistry.registerFor(this, EventBusType.GENERAL);

        XMPPTCPConnection.setUseStreamManagementDefault(true);
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);

        downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        AccountSettings accountSettings = settingsProvider.getAccountSettings();
        login(accountSettings.getUserId(), accountSettings.getXmppPassword(), accountSettings.getDisplayName(), accountSettings.getOrgId());
    }

    @Override
    public void onVersionChanged(String version) {
        saveExtendedRosterVersion(version);
    }

    /**
     * Does not check the socket; it relies on authenticated being cleared by every close,
     * disconnect and network loss.
     */
    public boolean isConnectedAndAuthenticated() {
        return xmppConnection != null && authenticated;
    }

    /**
     * PEP messages go through the same path as group messages.
     */
    @Override
    public void onPepMessage(BareJid from, Message message) {
        processMessage(message);
    }

    /**
     * Synch presence from a JID without a localpart is ignored; others go to the throttled
     * presence update.
     */
    @Override
    public void onPresence(Jid from, SynchPresenceModel synchPresenceModel) {
        if (from.getLocalpartOrNull() == null) {
            return;
        }

        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Got synchPresence from: %s availability: %s", from.getLocalpartOrNull(),
                synchPresenceModel.getAvailability() != null ? synchPresenceModel.getAvailability().getNew() : "null"));

        updateUserPresence(from.getLocalpartOrNull().toString(), synchPresenceModel);
    }

    @Override
    public void onRosterError(Exception ex) {
    }

    /**
     * Maps received and displayed markers to message states and posts them with the message time.
     * Other marker kinds are ignored.
     */
    @Override
    public void newChatMarkerMessage(ChatMarkersState chatMarkersState, Message message, Chat chat) {
        String messageId;
        ChatConversationMessageState state;

        if (chatMarkersState == ChatMarkersState.received) {
            messageId = ChatMarkersElements.ReceivedExtension.from(message).getId();
            state = ChatConversationMessageState.Received;
        } else if (chatMarkersState == ChatMarkersState.displayed) {
            messageId = ChatMarkersElements.DisplayedExtension.from(message).getId();
            state = ChatConversationMessageState.Displayed;
        } else {
            messageId = null;
            state = null;
        }

        if (messageId != null && state != null) {
            EventBusRegistry.getBus(EventBusType.XMPP).post(new ChatMarkerEvent(messageId, message.getFrom(), state, getMessageDate(message)));
        }
    }

    /**
     * Handles one-to-one messages. A received receipt goes out first, even for messages dropped
     * later. Messages from group JIDs are dropped, reactions are posted on their own, and
     * everything else becomes a queued XmppMessage flushed 500 ms after the last one.
     */
    @Override
    public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
        sendReceivedReceipt(message);

        Date date = getMessageDate(message);

        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Incoming Message from %s, Message: %s date %s", from, message.getBody(), date.toString()));

        if (isGroupMember(message.getFrom()))
            return;

        synchronized (messageLock) {
            ReactionsExtension reactions = (ReactionsExtension) message.getExtension("urn:xmpp:reactions:0");
            if (reactions != null) {
                handleReaction(reactions, from.getLocalpart().toString(), null, date);
                return;
            }

            XmppMessage o = new XmppMessage();
            o.setFrom(from.getLocalpart().toString());
            o.setDate(date);
            o.setMessageId(message.getStanzaId());
            o.setChatConversationMessageState(ChatConversationMessageState.Completed);
            o.setGroupId(null);
            o.setMessage(message.getBody());
            o.setBodies(message.getBodies());
            o.setThreadId(message.getThread());
            o.setLocation(LocationConverter.fromGeoLocation((GeoLocation) message.getExtension("http://jabber.org/protocol/geoloc")));
            ExtensionElement extForward = message.getExtension("jabber:x:wbe");
            if (extForward instanceof WbeExtension) {
                o.setForward(((WbeExtension) extForward).isForward());
            }

            OobExtension extension = (OobExtension) message.getExtension("jabber:x:oob");
            if (extension != null) {
                // When the to and from localparts match, the message was sent by this account to
                // itself; the out-of-band destination's part before "@" becomes the destination,
                // and the message is marked outgoing.
                if (message.getTo().getLocalpartOrNull().equals(from.getLocalpart()) && !extension.getDestination().isEmpty()) {
                    o.setDestination(extension.getDestination().split("@")[0]);
                    o.setOutgoing(true);
                }

                if (!o.isSplash()) {
                    o.setSplash(TextUtils.equals(extension.getDescription(), "splash.text"));
                }

                // Unlike applyAttachment(), a description without a dot is kept: the whole text is
                // the type and the name is empty. For example "pdf" gives type "pdf" and name "".
                String desc = extension.getDescription();
                if (!TextUtils.isEmpty(desc)) {
                    String type = desc.substring(desc.lastIndexOf(".") + 1);
                    String name = "";
                    if (desc.lastIndexOf(".") >= 0)
                        name = desc.substring(0, desc.lastIndexOf("."));

                    ChatAttachmentType chatAttachmentType = ChatAttachmentType.fromString(type);
                    if (chatAttachmentType != null) {
                        if (chatAttachmentType != ChatAttachmentType.location) {
                            if (!TextUtils.isEmpty(extension.getUrl()) || !TextUtils.isEmpty(extension.getPlaybackUrl())) {
                                o.setFileName(name);
                                o.setDownloadUrl(extension.getUrl());
                                o.setPlaybackUrl(extension.getPlaybackUrl());
                                o.setAttachmentSize(extension.getSize());
                                o.setAttachmentDuration(extension.getDuration());
                                o.setMediaWidth(extension.getMediaWidth());
                                o.setMediaHeight(extension.getMediaHeight());
                                o.setTranscription(extension.getTranscription());
                            }

                            if (!TextUtils.isEmpty(extension.getThumbnailUrl())) {
                                o.setVideoThumbnailUrl(extension.getThumbnailUrl());
                            }
                        }
                        o.setChatAttachmentType(chatAttachmentType);
                    } else {
                        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("newIncomingMessage() - Ignore file %s, file type %s is not supported", name, type));
                    }
                }
            }

            InteractExtension interactData = (InteractExtension) message.getExtension("pelberen:v1");
            if (interactData != null) {
                handleInteraction(JsonParser.parseString(interactData.getJson()).getAsJsonObject(), o);
            }

            pendingMessages.add(o);
            handler.removeCallbacks(messageFlush);
            handler.postDelayed(messageFlush, 500L);
        }
    }

    /**
     * Runs on an event bus background thread. It is ignored until login() sets started. A lost
     * network marks the session for reconnect. When the network returns, reconnect() runs only if
     * a reconnect is needed, presence is not stopped and Smack is not already reconnecting.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(NetworkChangedEvent event) {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "ConnectionChangeEvent: " + event.getConnectionData().toString());
        if (!started) {
            com.pelberen.sdk.common.logging.Logger.logDebug(LOG, "ConnectionChangeEvent: not initialized ignoring");
            return;
        }

        if (event.getConnectionData().isConnected()) {
            if (needsReconnect && !presenceStopped) {
                needsReconnect = false;

                if (!reconnecting) {
                    com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("ConnectionChangeEvent: need to reconnect, xmppConnection.isConnected %s", xmppConnection != null ? Boolean.valueOf(xmppConnection.isConnected()) : "null"));
                    com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "ConnectionChangeEvent: need to reconnect, calling reconnect");
                    badCredentialRetries = 0;
                    reconnect();
                }
            }
        } else {
            needsReconnect = true;
            authenticated = false;
            badCredentialRetries = 0;
        }
    }

    /**
     * Publishes the first full roster. It skips the bot id and the user's own entry, always
     * appends a synthetic bot user, and posts the lists only when real contacts exist. It then
     * restores presence, replays pending publishes, and marks the service ready. It reports the
     * team as removed if the roster no longer has a team entry.
     */
    @Override
    public void onRosterLoaded(Roster loadedRoster) {
        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "onRosterLoaded");

        setupOrganizationProfileListener();

        Collection<Jid> entriesLog = new ArrayList<>();
        loadedRoster.addRosterListener(this);

        ArrayList<User> users = new ArrayList<>();
        ArrayList<Group> groups = new ArrayList<>();
        ArrayList<Camera> cameras = new ArrayList<>();
        ArrayList<String> taskGroups = new ArrayList<>();
        Hashtable<String, Presence> values = new Hashtable<>();
        boolean addingTeam = false;

        for (RosterEntry entry : loadedRoster.getEntries()) {
            if (entry == null)
                continue;
            entriesLog.add(entry.getJid());

            if (!addingTeam)
                addingTeam = isTeamEntry(entry);

            Contact contact = toContact(entry);
            if (contact == null) {
                continue;
            }
            if (contact instanceof TaskGroup) {
                taskGroups.add(contact.getId());
            }

            if (contact instanceof User) {
                if (contact.getId().equals("bot") || contact.getId().equals(contactsService.getCurrentUser().getId())) {
                    continue;
                }

                users.add((User) contact);
                values.put(contact.getId(), ((User) contact).getPresence());
            } else if (contact instanceof Group) {
                groups.add((Group) contact);
            } else if (contact instanceof Camera) {
                cameras.add((Camera) contact);
            }
        }

        if (!taskGroups.isEmpty())
            EventBusRegistry.getBus(EventBusType.XMPP).postSticky(new TaskIdList(taskGroups));
        logJids("onRosterLoaded", entriesLog);
        boolean hasContacts = users.size() > 0 || groups.size() > 0 || cameras.size() > 0;

        // Added after hasContacts is computed, so the bot alone never triggers the roster event.
        Bot bot = new Bot();
        bot.getPresence().setPresenceType(PresenceType.Connected);
        bot.setDisplayName("System Messages");
        bot.setId("bot");
        users.add(bot);

        if (hasContacts) {
            EventBusRegistry.getBus(EventBusType.XMPP).post(new RosterLoadedEvent(users, groups, cameras));
        }

        // A connected stored presence is re-sent as it is; otherwise Dnd is used if it was last
        // set, else Connected.
        if (presence != null && presence.isConnected()) {
            applyPresence(presence, true);
        } else {
            setPresenceType(doNotDisturb ? PresenceType.Dnd : PresenceType.Connected, true);
        }

        pullPersonalSynchPresence();
        if (pendingPelbeRenPresence != null) {
            publishPelbeRenPresence(pendingPelbeRenPresence);
        }

        if (pendingSynchPresence != null) {
            publishSynchPep(pendingSynchPresence);
        }

        if (pendingSynchDevice != null) {
            publishSynchPep(pendingSynchDevice);
        }

        if (pendingSynchApp != null) {
            publishSynchPep(pendingSynchApp);
        }

        if (pendingSynchLocation != null) {
            publishSynchPep(pendingSynchLocation);
        }

        ready = true;
        scheduleLocationsEnable(locationsEnabled);
        scheduleUsersPresence(presenceEnabled);

        if (!addingTeam && teamService.getTeam() != null) {
            ArrayList<Pair<String, String>> contactsRemoved = new ArrayList<>();
            contactsRemoved.add(new Pair<>(teamService.getTeam().getId(), teamService.getTeam().getName()));
            EventBusRegistry.getBus(EventBusType.XMPP).post(new TeamRemovedEvent(contactsRemoved));
        }
    }

    /**
     * Even without a roster the service continues: presence is sent, pending publishes are
     * replayed and ready is set, so the delayed setting schedules still run.
     */
    @Override
    public void onRosterLoadingFailed(Exception e) {
        com.pelberen.sdk.common.logging.Logger.logError(LOG, "Failed to load roster " + e.getMessage());
        applyPresence(presence);
        pullPersonalSynchPresence();
        if (pendingPelbeRenPresence != null) {
            publishPelbeRenPresence(pendingPelbeRenPresence);
        }

        if (pendingSynchPresence != null) {
            publishSynchPep(pendingSynchPresence);
        }

        if (pendingSynchDevice != null) {
            publishSynchPep(pendingSynchDevice);
        }

        if (pendingSynchApp != null) {
            publishSynchPep(pendingSynchApp);
        }

        if (pendingSynchLocation != null) {
            publishSynchPep(pendingSynchLocation);
        }

        ready = true;
        scheduleLocationsEnable(locationsEnabled);
        scheduleUsersPresence(presenceEnabled);
    }

    /**
     * Queues a local group message from the user with no body, marked as member and read, to be
     * posted with the next message batch.
     */
    public void addLocalGroupMessage(String groupId) {
        XmppMessage message = new XmppMessage();
        message.setFrom(userId);
        message.setAffiliation(MucAffiliation.member);
        message.setDefaultRead(true);
        message.setDate(new Date());
        message.setGroupId(groupId);
        message.setChatConversationMessageState(ChatConversationMessageState.Completed);
        synchronized (messageLock) {
            pendingMessages.add(message);
            handler.removeCallbacks(messageFlush);
            handler.postDelayed(messageFlush, 500L);
        }
    }

    /**
     * Reacts only to presences from the user's own account, for example another of its devices.
     * The echo of a stanza this client sent is dropped. Otherwise the presence keeps the existing
     * statuses, becomes the stored presence and is posted with the remote flag set.
     */
    @Override
    public void presenceAvailable(FullJid address, org.jivesoftware.smack.packet.Presence smackPresence) {
        try {
            if (xmppConnection != null && xmppConnection.getUser() != null && address != null) {
                if (sentStanzaIds.contains(smackPresence.getStanzaId())) {
                    sentStanzaIds.remove(smackPresence.getStanzaId());
                    return;
                }

                EntityJid accountJid = xmppConnection.getUser().asEntityBareJidIfPossible();
                EntityJid otherJid = address.asEntityBareJidIfPossible();

                if (accountJid != null && otherJid != null) {
                    if (!TextUtils.equals(accountJid.toString(), otherJid.toString())) return;

                    Presence p = fromSmackPresence(smackPresence);

                    if (this.presence.getPresenceStatuses() == p.getPresenceStatuses() && this.presence.isConnected() == p.isConnected()) {
                        return;
                    }

                    Presence oldPresence = this.presence.copy();
                    p.addPresenceStatuses(this.presence.getPresenceStatuses());
                    updatePresence(p, true);
                    EventBusRegistry.getBus(EventBusType.XMPP).post(new XmppStateEvent(this.presence, oldPresence, true));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Updates users that are still waiting in pendingUsers, so the delayed added event carries the
     * latest presence. A user who is not connected has its presence cleared. The single change is
     * also posted at once.
     */
    @Override
    public void presenceChanged(org.jivesoftware.smack.packet.Presence smackPresence) {
        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Presence Changed: %s", smackPresence));

        Localpart localpart = smackPresence.getFrom().getLocalpartOrNull();
        if (localpart == null) {
            return;
        }

        String id = localpart.toString();
        if (TextUtils.isEmpty(id))
            return;

        Presence p = fromSmackPresence(smackPresence);

        synchronized (presenceLock) {
            for (User user : pendingUsers) {
                if (user.getId().equals(id)) {
                    user.setPresence(p);
                    if (!p.isConnected()) {
                        user.clearPresence();
                    }
                }
            }
        }

        Hashtable<String, Presence> presences = new Hashtable<>();
        presences.put(id, p);

        EventBusRegistry.getBus(EventBusType.XMPP).post(new PresenceUpdatesEvent(presences));
    }

    @Override
    public void presenceError(Jid address, org.jivesoftware.smack.packet.Presence errorPresence) {
    }

    @Override
    public void presenceSubscribed(BareJid address, org.jivesoftware.smack.packet.Presence subscribedPresence) {
    }

    @Override
    public void presenceUnavailable(FullJid address, org.jivesoftware.smack.packet.Presence smackPresence) {
    }

    @Override
    public void presenceUnsubscribed(BareJid address, org.jivesoftware.smack.packet.Presence unsubscribedPresence) {
    }

    /**
     * Handles group and PEP messages. It drops the user's own echoed messages unless they carry a
     * playback URL, and routes chat states and subject changes elsewhere. Receipts go out only for
     * messages with content. The rest becomes an XmppMessage or a reaction, queued for the next
     * 500 ms batch.
     */
    @Override
    public void processMessage(Message message) {
        com.pelberen.sdk.common.logging.Logger.logDebug(LOG, String.format("Incoming Group Message: %s", message));

        OobExtension extension = (OobExtension) message.getExtension("jabber:x:oob");
        boolean isAttachmentMessage = extension != null && extension.getPlaybackUrl() != null && !extension.getPlaybackUrl().isEmpty();
        if (contactsService.getCurrentUser() != null && contactsService.getCurrentUser().getId().equals(String.valueOf(message.getFrom().getResourceOrNull())) && !isAttachmentMessage) {
            return;
        }

        if (message.hasExtension("http://jabber.org/protocol/chatstates")) {
            handleChatState(message);
            return;
        }
        // A subject element carries task data; the task is updated in the task service and no chat
        // message is created.
        if (message.hasExtension("subject", "jabber:client")) {
            TaskEntity task = TaskSubjectExtension.getTask((Message.Subject) message.getExtensionElement("subject", "jabber:client"));
            if (task != null) {
                taskService.updateTask(task);
            }
            return;
        }

        // A message is kept only if it has a body, an English body, MUC user data or reactions.
        if (message.getBody() == null && message.getBody("en") == null
                && message.getExtension("http://jabber.org/protocol/muc#user") == null
                && message.getExtension("urn:xmpp:reactions:0") == null) {
            return;
        }

        sendReceivedReceipt(message);

        synchronized (messageLock) {
            XmppMessage o = toXmppMessage(message);

            if (o != null) {
                ReactionsExtension reactions = (ReactionsExtension) message.getExtension("urn:xmpp:reactions:0");
                if (reactions != null) {
                    handleReaction(reactions, o.getFrom(), o.getFromDisplayName(), o.getDate());
                    return;
                }

                InteractExtension interactData = (InteractExtension) message.getExtension("pelberen:v1");
                if (interactData != null) {
                    handleInteraction(JsonParser.parseString(interactData.getJson()).getAsJsonObject(), o);
                }

                // Attachment messages that reach this point are marked read; that includes the
                // user's own messages carrying a playback URL.
                if (isAttachmentMessage) {
                    o.setDefaultRead(true);
                }

                pendingMessages.add(o);
                handler.removeCallbacks(messageFlush);
                handler.postDelayed(messageFlush, 500L);
            }
        }
    }

    /**
     * Collects group member presences with sender and resource and posts them together 500 ms
     * after the last one.
     */
    @Override
    public void processPresence(org.jivesoftware.smack.packet.Presence smackPresence) {
        String from = String.valueOf(smackPresence.getFrom().getLocalpartOrNull());
        String resource = getResourceString(smackPresence.getFrom());

        synchronized (groupPresenceLock) {
            GroupMemberPresenceUpdate update = new GroupMemberPresenceUpdate(from, resource, fromSmackPresence(smackPresence));
            pendingGroupPresenceUpdates.add(update);
        }

        handler.removeCallbacks(groupPresenceFlush);
        handler.postDelayed(groupPresenceFlush, 500L);
    }

    public void publishSynchPep(BaseSynchModel model) {
        publishSynchPep(model, false);
    }

    /**
     * Publishes a synch model through the manager for its type, passing force on. When offline it
     * keeps the model in that type's pending slot instead. Null models and publishes during a net
     * keeper hold are dropped. The slot is cleared before publishing, so a failed publish is not
     * replayed.
     */
    public void publishSynchPep(BaseSynchModel model, boolean force) {
        if (model == null) {
            com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "publishSynchPep(): model is null");
            return;
        }

        if (!netKeeper.shouldKeepAlive()) {
            com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "publishSynchPep(): cannot publish during net keeper hold");
            return;
        }

        if (xmppConnection != null && authenticated) {
            com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "publishSynchPep(): publishing " + model.getClass().getSimpleName());

            if (model instanceof SynchPresenceModel) {
                pendingSynchPresence = null;
            } else if (model instanceof SynchLocationModel) {
                pendingSynchLocation = null;
            } else if (model instanceof SynchDeviceDataModel) {
                pendingSynchDevice = null;
            } else if (model instanceof SynchAppDataModel) {
                pendingSynchApp = null;
            }

            try {
                if (model instanceof SynchPresenceModel) {
                    if (synchPresenceManager != null) {
                        synchPresenceManager.publish((SynchPresenceModel) model, force);
                        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Published synchPresence PEP for user: " + model.getUserId());
                    } else {
                        com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "publishSynchPep(): synchPresenceManager is null, cannot publish");
                    }
                } else if (model instanceof SynchLocationModel) {
                    if (synchLocationManager != null) {
                        synchLocationManager.publish((SynchLocationModel) model, force);
                        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Published synchLocation PEP for user: " + model.getUserId());
                    } else {
                        com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "publishSynchPep(): synchLocationManager is null, cannot publish");
                    }
                } else if (model instanceof SynchDeviceDataModel) {
                    if (synchDeviceDataManager != null) {
                        synchDeviceDataManager.publish((SynchDeviceDataModel) model, force);
                        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Published synchDeviceData PEP for user: " + model.getUserId());
                    } else {
                        com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "publishSynchPep(): synchDeviceDataManager is null, cannot publish");
                    }
                } else if (model instanceof SynchAppDataModel) {
                    if (synchAppDataManager != null) {
                        synchAppDataManager.publish((SynchAppDataModel) model, force);
                        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "Published synchAppData PEP for user: " + model.getUserId());
                    } else {
                        com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "publishSynchPep(): synchAppDataManager is null, cannot publish");
                    }
                } else {
                    com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "publishSynchPep(): Unknown model type: " + model.getClass().getSimpleName());
                }
            } catch (Exception ex) {
                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "publishSynchPep() Error for model type " + model.getClass().getSimpleName() + ":", ex);
            }
            return;
        }

        com.pelberen.sdk.common.logging.Logger.logInfo(LOG, "publishSynchPep(): not authenticated, pending message until connection is online again");
        if (model instanceof SynchPresenceModel) {
            this.pendingSynchPresence = (SynchPresenceModel) model;
        } else if (model instanceof SynchLocationModel) {
            this.pendingSynchLocation = (SynchLocationModel) model;
        } else if (model instanceof SynchDeviceDataModel) {
            this.pendingSynchDevice = (SynchDeviceDataModel) model;
        } else if (model instanceof SynchAppDataModel) {
            this.pendingSynchApp = (SynchAppDataModel) model;
        } else {
            com.pelberen.sdk.common.logging.Logger.logWarn(LOG, "publishSynchPep(): Unknown model type for pending: " + model.getClass().getSimpleName());
        }
    }

    /**
     * Blocking publish of the user's own settings; false when the manager is missing or the
     * request fails.
     */
    public boolean saveUserSettings(UserSettingsExtensionElement element) {
        if (userSettingsManager == null) return false;

        try {
            return userSettingsManager.publishUserSettings(buildJid(userId), element);
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * One-to-one chat states are posted with the sender's localpart and an empty display name.
     */
    @Override
    public void stateChanged(Chat chat, ChatState state, Message message) {
        EventBusRegistry.getBus(EventBusType.XMPP).post(new ChatStateEvent(message.getFrom().asBareJid().getLocalpartOrNull().toString(), state, ""));
    }

    public void publishPelbeRenPresence(PelbeRenPresence presence) {
        publishPelbeRenPresence(presence, false);
    }

    /**
     * Debounces PelbeRen publishes: each call cancels the scheduled one, and only the last data
     * within 500 ms is published. For example calls at 0 and 200 ms publish only the second, at
     * 700 ms. immediate publishes at once on the calling thread.
     */
    public void publishPelbeRenPresence(PelbeRenPresence data, boolean immediate) {
        handler.removeCallbacks(pendingPresenceRunnable);
        if (immediate) {
            publishPelbeRenPresenceNow(data);
        } else {
            pendingPresenceRunnable = () -> publishDelayed(data);
            handler.postDelayed(pendingPresenceRunnable, 500L);
        }
    }

    /**
     * Fetches the user's own settings and posts them, even when the result is null.
     */
    public void pullUserSettings() {
        if (userSettingsManager == null) return;

        UserSettingsExtensionElement element = userSettingsManager.getUserSettings(buildJid(userId));
        EventBusRegistry.getBus(EventBusType.XMPP).post(new UserSettingsEvent(element));
    }

    /**
     * Fetches the user's own synch presence from the server and applies the tags stored there; any
     * error is logged.
     */
    public void pullPersonalSynchPresence() {
        SynchManager manager = synchPresenceManager;
        if (manager != null) {
            try {
                BaseXmppSynch synch = (XmppSynchPresence) manager.fetchSynch(buildJid(userId));
                if (synch != null) {
                    SynchPresenceModel model = (SynchPresenceModel) synch.getModel();
                    // Tags stored on the server win. They are copied into a pending presence, or
                    // the pulled model is published again as it is, and are copied into the
                    // PelbeRen presence as well.
                    if (model.getTags() != null) {
                        if (pendingSynchPresence != null) {
                            pendingSynchPresence.setTags(model.getTags());
                        } else {
                            publishSynchPep(model);
                        }

                        if (pendingPelbeRenPresence != null) {
                            pendingPelbeRenPresence.setTags((List) model.getTags().getNew());
                        } else if (pelbeRenPresence != null) {
                            pelbeRenPresence.setTags((List) model.getTags().getNew());
                        }
                    }
                }
            } catch (Exception e) {
                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOG, "pullPersonalSynchPresence(): Error pulling synch presence:", e);
            }
        }
    }

    /**
     * Changes the presence type now, storing it with notify, and then starts a connection on the
     * handler thread.
     */
    public void setPresenceTypeAndConnect(PresenceType presenceType) {
        setPresenceType(presenceType, true);
        handler.post(this::connect);
    }

    /**
     * Priority 10, so this subscriber runs before lower-priority ones. If the account no longer
     * allows SOS while an emergency presence is active, the presence returns to Connected.
     */
    @Subscribe(priority = 10)
    public void onEvent(AccountChangedEvent event) {
        if (presence.isEmergency() && event.getAccount() != null && !event.getAccount().getAccountSettings().isSOS()) {
            setPresenceType(PresenceType.Connected, false);
        }
    }

    /**
     * Closes a connection on an AsyncTask thread, so disconnect() does not have to close the
     * socket on the caller's thread. The parameter must be an XMPPTCPConnection.
     */
    private class DisconnectTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            if (params.length == 0) {
                return null;
            }
            AbstractXMPPConnection connection = (XMPPTCPConnection) params[0];
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }
}
