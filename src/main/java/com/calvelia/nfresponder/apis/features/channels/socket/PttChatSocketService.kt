/*
 * Keeps one Socket.IO connection to a chat server and turns its incoming message:new events into
 * typed Kotlin flows. connect builds the socket on the IO dispatcher, with the bearer token both
 * in the query and in an OkHttp interceptor, and registers its listeners. It installs the socket
 * only if no later connect or disconnect has claimed it, using a shared counter and a lock that
 * disconnect also takes. Each incoming event is summarized for logs and parsed from a JSONObject
 * or JSON text. It is then routed by payload type to a parser and emitted through the Main-bound
 * scope into the chat-message or group-update flow. Connection changes go to a replaying state
 * flow, and sendTextMessage emits outgoing text only while the socket reports connected.
 */
package com.calvelia.nfresponder.apis.features.channels.socket

import android.net.Uri

import app.net.ApiClient

import app.net.model.ChatGroup
import app.net.model.ChatMessage
import app.net.model.ChatPayload
import app.net.model.ChatUser

import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.GeneralData
import com.calvelia.nfresponder.apis.utils.logcat.Log

import okhttp3.OkHttpClient

import group.events.GroupUpdatedEvent
import group.events.GroupUpdatedUser

import io.socket.client.IO
import io.socket.client.Socket

import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import org.json.JSONArray
import org.json.JSONObject
import io.socket.client.Ack

/**
 * Socket.IO service for PTT Chat communication.
 * Handles connection, authentication, and real-time message receiving/sending.
 */
class PttChatSocketService {

    companion object {
        /**
         * Shared by every instance and only ever incremented, so connect ids start at 1 and are
         * unique in the process; 0 is therefore free to mean that no connect may install its
         * socket.
         */
        private val connectCounter = AtomicLong(0)
    }

    /**
     * Replaced by each connect call that reaches socket creation, and cleared by disconnect.
     */
    private var socket: Socket? = null

    /**
     * Id of the connect call allowed to install its socket; 0 after disconnect. Guarded by this.
     */
    private var latestConnectId = 0L

    // Coroutine scope for socket operations (bound to Main dispatcher)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // SharedFlow for chat messages - emits received messages to collectors
    private val _chatMessages = MutableSharedFlow<ChatMessage>(
        replay = 0,
        extraBufferCapacity = 64
    )
    /**
     * Collectors see only messages emitted after they subscribe, since there is no replay. With no
     * collectors each message is discarded. Otherwise up to 64 are buffered for slow collectors,
     * after which the emitting coroutine suspends rather than dropping.
     */
    val chatMessageFlow: SharedFlow<ChatMessage> = _chatMessages.asSharedFlow()

    // SharedFlow for group/member update events (message:new with payloadType=GroupUpdated)
    private val _groupUpdates = MutableSharedFlow<GroupUpdatedEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )
    /**
     * Same delivery rules as chatMessageFlow, with no replay and a 64-slot buffer; it is fed only
     * by the GroupUpdated branch of routeIncomingEvent.
     */
    val groupUpdateFlow: SharedFlow<GroupUpdatedEvent> = _groupUpdates.asSharedFlow()

    // Connection state
    enum class ConnectionState {
        // CONNECTING is emitted once connect passes its already-connected check, and CONNECTED or
        // DISCONNECTED come from socket events or disconnect. ERROR comes from a missing token or
        // URL, a connect_error event, or any exception during setup.
        DISCONNECTED, CONNECTING, CONNECTED, ERROR
    }

    // SharedFlow for connection state - broadcast to all collectors
    private val _connectionState = MutableSharedFlow<ConnectionState>(replay = 1)
    /**
     * A replay of 1 means a late collector immediately receives the most recent state, e.g.
     * CONNECTED, instead of waiting for the next change.
     */
    private val connectionStateFlow: SharedFlow<ConnectionState> = _connectionState.asSharedFlow()

    /**
     * Each field tries the PascalCase key first and the camelCase key only when the first is
     * absent, JSON null or empty. For example, {"UserName":"","userName":"ab"} yields userName
     * "ab"; a field missing under both spellings stays null.
     */
    private fun parseUser(userJson: JSONObject): GroupUpdatedUser {
        return GroupUpdatedUser(
            mobileUserId = userJson.optNullableLong("MobileUserId")
                ?: userJson.optNullableLong("mobileUserId"),
            userDisplayName = userJson.optNonEmptyString("UserDisplayName")
                ?: userJson.optNonEmptyString("userDisplayName"),
            userName = userJson.optNonEmptyString("UserName")
                ?: userJson.optNonEmptyString("userName"),
            externalUserId = userJson.optNonEmptyString("ExternalUserId")
                ?: userJson.optNonEmptyString("externalUserId"),
            pictureUrl = userJson.optNonEmptyString("PictureUrl")
                ?: userJson.optNonEmptyString("pictureUrl")
        )
    }

    /**
     * A null array gives an empty list; entries that are not JSON objects are skipped, so the
     * result can be shorter than the array.
     */
    private fun parseUsers(usersArray: JSONArray?): List<GroupUpdatedUser> {
        if (usersArray == null) return emptyList()
        val users = ArrayList<GroupUpdatedUser>(usersArray.length())
        for (index in 0 until usersArray.length()) {
            val userJson = usersArray.optJSONObject(index) ?: continue
            users.add(parseUser(userJson))
        }
        return users
    }

    /**
     * The result can exceed maxLen, because the suffix is added after cutting: a 510-character
     * text with maxLen 500 becomes its first 500 characters plus "…(10 more)".
     */
    private fun truncate(text: String, maxLen: Int): String {
        if (text.length <= maxLen) return text
        return text.take(maxLen) + "…(${text.length - maxLen} more)"
    }

    /**
     * Renders listener or ack arguments, each through summarizeValue at its default 500-character
     * cap, e.g. ["ok", null].
     */
    private fun formatArgList(args: Array<out Any?>): String {
        return args.joinToString(prefix = "[", postfix = "]") { summarizeValue(it) }
    }

    /**
     * Gives null when the key is missing or holds JSON null; otherwise optLong is used, which
     * yields 0 for a value that cannot be read as a number.
     */
    private fun JSONObject.optNullableLong(key: String): Long? {
        return if (!isNull(key) && has(key)) optLong(key) else null
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either gives null, as does an
     * empty string. Non-string values come back in optString's text form, e.g. 42 becomes "42".
     */
    private fun JSONObject.optNonEmptyString(key: String): String? {
        if (isNull(key)) return null
        val value = optString(key, "")
        return value.ifEmpty { null }
    }

    /**
     * Parses a JSON chat message into ChatMessage object.
     */
    private fun parseChatMessage(json: JSONObject): ChatMessage? {
        // Any exception while reading fields is logged and turned into null, which
        // routeIncomingEvent then logs as a failed parse instead of emitting.
        return try {
            val userJson = json.optJSONObject("user")
            val payloadJson = json.optJSONObject("payload")
            // payload can be: a String directly, a JSONObject with "text", or missing entirely.
            // Prefer the nested object's "text", then fall back to a raw string value.
            val payloadText: String? = when {
                // optString gives an empty string, not null, when the nested object has no text
                // key.
                payloadJson != null -> payloadJson.optString("text")
                // This is the shape sendTextMessage writes, where payload is a plain string rather
                // than an object.
                !json.isNull("payload") && json.opt("payload") is String -> json.optString("payload")
                else -> null
            }
            val groupJson = json.optJSONObject("group")

            // Prefers orgId and falls back to organizationId; optLong defaults to 0, so a message
            // with neither key gets organization 0.
            val orgId = json.optLong("orgId", json.optLong("organizationId"))
            // Missing fields are filled in locally, with a random UUID for the id and the device's
            // current time in Date.toString form, so two parses of the same id-less JSON produce
            // different messageIds.
            val messageId = json.optString("messageId", UUID.randomUUID().toString())
            val time = json.optString("time", Date().toString())

            // Group fields go through optNonEmptyString, so empty or null values become null,
            // unlike the user fields below.
            val group = groupJson?.let {
                ChatGroup(
                    groupName = it.optNonEmptyString("groupName"),
                    entityType = it.optNonEmptyString("entityType"),
                    entityId = it.optNonEmptyString("entityId"),
                    groupExternalId = it.optNonEmptyString("groupExternalId")
                )
            }

            // Defaults to true when the key, spelled broadCastToClients with a capital C, is
            // absent.
            val broadcastToClients = json.optBoolean("broadCastToClients", true)
            // Prefers commandSourceType, then sourceType (the key sendTextMessage writes), then 0.
            val commandSourceType = json.optInt("commandSourceType", json.optInt("sourceType"))
            val externalUserId = json.optString("externalUserId")
            // Reads type before payloadType, the reverse of the order routeIncomingEvent uses to
            // pick a branch. A JSON carrying both keys with different values is therefore routed
            // by payloadType but stored with type.
            val payloadType = json.optString("type", json.optString("payloadType"))

            // Accepts the short keys id, displayName and name or the longer mobileUserId,
            // userDisplayName and userName; values missing under both become 0 or empty strings
            // rather than null.
            val user = userJson?.let {
                ChatUser(
                    mobileUserId = it.optLong("id", it.optLong("mobileUserId")),
                    userDisplayName = it.optString("displayName", it.optString("userDisplayName")),
                    userName = it.optString("name", it.optString("userName"))
                )
            }

            // When payload was a plain string, payloadJson is null, so audioUrl, duration and size
            // are null and only text is set. Inside an object, a missing duration gives NaN and a
            // missing size gives 0.
            val payload = ChatPayload(
                text = payloadText,
                audioUrl = payloadJson?.optString("audioUrl"),
                durationInSec = payloadJson?.optDouble("durationSec", payloadJson.optDouble("durationInSec")),
                sizeInBytes = payloadJson?.optLong("sizeBytes", payloadJson.optLong("sizeInBytes"))
            )

            val parsedMessage = ChatMessage(
                organizationId = orgId,
                user = user,
                time = time,
                group = group,
                broadcastToClients = broadcastToClients,
                commandSourceType = commandSourceType,
                messageId = messageId,
                externalUserId = externalUserId,
                payloadType = payloadType,
                payload = payload
            )

            Log.debugLog(
                "PttChatSocketService",
                "parseChatMessage success messageId=${parsedMessage.messageId} orgId=${parsedMessage.organizationId} payloadType=${parsedMessage.payloadType} sourceType=${parsedMessage.commandSourceType} broadcast=${parsedMessage.broadcastToClients} group=${group?.entityType}/${group?.entityId} user=${user?.userDisplayName ?: user?.userName} payloadTextLength=${payload.text?.length ?: 0}"
            )

            parsedMessage
        } catch (e: Exception) {
            Log.errorLog("PttChatSocketService", "parseChatMessage failed: ${e.message} - ${e.stackTraceToString()}")
            null
        }
    }

    /**
     * Unlike parseChatMessage, no value is invented: every missing or empty field becomes null,
     * missing user lists become empty, and organizationId is tried before orgId.
     */
    private fun parseGroupUpdatedEvent(json: JSONObject): GroupUpdatedEvent? {
        return try {
            val userJson = json.optJSONObject("user")
            val payloadJson = json.optJSONObject("payload")
            val groupJson = json.optJSONObject("group")

            // The member lists are read only under the PascalCase keys JoinedUsers and LeftUsers,
            // while each user inside them accepts either spelling through parseUser.
            val event = GroupUpdatedEvent(
                organizationId = json.optNullableLong("organizationId")
                    ?: json.optNullableLong("orgId"),
                messageId = json.optNonEmptyString("messageId"),
                time = json.optNonEmptyString("time"),
                entityType = groupJson?.optNonEmptyString("entityType"),
                entityId = groupJson?.optNonEmptyString("entityId"),
                groupName = groupJson?.optNonEmptyString("groupName"),
                groupExternalId = groupJson?.optNonEmptyString("groupExternalId"),
                actingUser = userJson?.let { parseUser(it) },
                name = payloadJson?.optNonEmptyString("name"),
                icon = payloadJson?.optNonEmptyString("icon"),
                info = payloadJson?.optNonEmptyString("info"),
                joinedUsers = parseUsers(payloadJson?.optJSONArray("JoinedUsers")),
                leftUsers = parseUsers(payloadJson?.optJSONArray("LeftUsers"))
            )

            Log.debugLog(
                "PttChatSocketService",
                "parseGroupUpdatedEvent success messageId=${event.messageId} orgId=${event.organizationId} entityType=${event.entityType} entityId=${event.entityId} groupName=${event.groupName} joinedUsers=${event.joinedUsers.size} leftUsers=${event.leftUsers.size}"
            )

            event
        } catch (e: Exception) {
            Log.errorLog("PttChatSocketService", "parseGroupUpdatedEvent failed: ${e.message} - ${e.stackTraceToString()}")
            null
        }
    }

    /**
     * Central router for all message:new socket events from the server.
     * Routes to the correct handler based on payloadType.
     *
     * Server-side payloadType values and their meaning:
     *   "text" / "voice" – a chat text or voice message (maps to ChatMessage)
     *   "GroupUpdated" – group / member membership change (parsed via parseGroupUpdatedEvent)
     *
     * To add a new event type:
     *   1. Add a `payloadType.equals("NewEventName", ignoreCase = true) ->` branch below
     *   2. Call parseXxxEvent(json) to convert raw JSONObject → typed object
     *   3. Emit result to the appropriate MutableSharedFlow
     */
    private fun routeIncomingEvent(rawData: Any?) {
        // Runs inside the message:new listener with that event's first argument. The raw summary
        // is logged before any parsing, so malformed payloads still appear in logs.
        Log.debugLog(
            "PttChatSocketService",
            "routeIncomingEvent raw=${summarizeValue(rawData)}"
        )

        // A JSONObject is used as is; any other type, such as a JSONArray, a number or null, gives
        // null and is dropped below.
        val json = when (rawData) {
            is JSONObject -> rawData
            // A String payload is parsed as JSON so routing works the same way for both formats.
            is String -> try {
                Log.debugLog(
                    "PttChatSocketService",
                    "routeIncomingEvent attempting to parse String payload length=${rawData.length} preview=${rawData.take(180)}"
                )
                // Throws for text that is not a JSON object, e.g. "[1,2]" or "hello", and the
                // catch turns that into null.
                JSONObject(rawData)
            } catch (e: Exception) {
                Log.errorLog("PttChatSocketService", "routeIncomingEvent failed to parse String payload: ${e.message}")
                null
            }
            else -> null
        }

        // Both unparseable strings and non-string, non-object values end here, and nothing is
        // emitted.
        if (json == null) {
            // Unhandled: unparseable payload — neither JSONObject nor JSON String
            Log.errorLog("PttChatSocketService", "Unparseable payload: ${summarizeValue(rawData)}")
            return
        }

        // Accept both "payloadType" and "type"
        val payloadType = json.optString("payloadType").ifEmpty { json.optString("type") }
        Log.debugLog(
            "PttChatSocketService",
            "routeIncomingEvent parsed payloadType=$payloadType json=${summarizeValue(json)}"
        )

        // Matching ignores case, so "TEXT", "Voice" and "groupupdated" all route; an empty
        // payloadType falls to the else branch.
        when {
            // payloadType "text" or "voice" → regular chat text or voice message
            payloadType.equals("text", ignoreCase = true) ||
            payloadType.equals("voice", ignoreCase = true) -> {
                val msg = parseChatMessage(json)
                if (msg != null) {
                    val textPreview = msg.payload?.text
                    Log.debugLog(
                        "PttChatSocketService",
                        "routeIncomingEvent -> emitting ChatMessage messageId=${msg.messageId} orgId=${msg.organizationId} payloadType=${msg.payloadType} hasText=${!textPreview.isNullOrBlank()}"
                    )
                    // The emit is launched on the Main-bound scope, so the socket callback returns
                    // without waiting when the 64-slot buffer is full; the launched coroutine
                    // waits instead.
                    scope.launch { _chatMessages.emit(msg) }
                } else {
                    Log.errorLog(
                        "PttChatSocketService",
                        "routeIncomingEvent -> parseChatMessage returned null for payloadType=$payloadType json=${summarizeValue(json)}"
                    )
                }
            }

            // payloadType "GroupUpdated" → group or member membership changed
            payloadType.equals("GroupUpdated", ignoreCase = true) -> {
                val event = parseGroupUpdatedEvent(json)
                if (event != null) {
                    Log.debugLog(
                        "PttChatSocketService",
                        "routeIncomingEvent -> emitting GroupUpdatedEvent messageId=${event.messageId} orgId=${event.organizationId} entityType=${event.entityType} entityId=${event.entityId}"
                    )
                    // Same hand-off as the chat branch, into the group-update flow.
                    scope.launch { _groupUpdates.emit(event) }
                } else {
                    Log.errorLog(
                        "PttChatSocketService",
                        "routeIncomingEvent -> parseGroupUpdatedEvent returned null for payloadType=$payloadType json=${summarizeValue(json)}"
                    )
                }
            }

            else -> {
                // Unhandled payloadType - log at WARNING level
                Log.warningLog("PttChatSocketService", "UNHANDLED payloadType='$payloadType' full_json=${summarizeValue(json)}")
            }
        }
    }

    /**
     * Shows at most the first 10 elements, each capped at 120 characters, then a count of the
     * rest; e.g. 13 elements give 10 entries plus "...(3 more)". The whole string is then
     * truncated to maxLen.
     */
    private fun summarizeJsonArray(json: JSONArray, maxLen: Int): String {
        val limit = minOf(json.length(), 10)
        val entries = buildList {
            for (i in 0 until limit) {
                add(summarizeValue(json.opt(i), maxLen = 120))
            }
            val remaining = (json.length() - limit).coerceAtLeast(0)
            if (remaining > 0) {
                add("...($remaining more)")
            }
        }
        return truncate("JSONArray[${entries.joinToString(", ")}]", maxLen)
    }

    /**
     * Lists up to 12 key=value pairs in the object's key-iterator order, each value capped at 120
     * characters, then "...(n more)", and cuts the whole to maxLen. Nested objects and arrays
     * recurse through summarizeValue with the 120 cap.
     */
    private fun summarizeJsonObject(json: JSONObject, maxLen: Int): String {
        val keys = json.keys()
        val entries = buildList {
            var count = 0
            while (keys.hasNext() && count < 12) {
                val key = keys.next()
                val value = json.opt(key)
                val rendered = summarizeValue(value, maxLen = 120)
                add("$key=$rendered")
                count++
            }

            val remaining = (json.length() - count).coerceAtLeast(0)
            if (remaining > 0) {
                add("...($remaining more)")
            }
        }
        return truncate("JSONObject{${entries.joinToString(", ")}}", maxLen)
    }

    /**
     * All log rendering in this class goes through here. Strings are quoted after truncation, and
     * throwables show class, message and cause class instead of a stack trace. Other values use
     * toString capped at maxLen, 500 by default.
     */
    internal fun summarizeValue(value: Any?, maxLen: Int = 500): String {
        return when (value) {
            null -> "null"
            is JSONObject -> summarizeJsonObject(value, maxLen)
            is JSONArray -> summarizeJsonArray(value, maxLen)
            is String -> "\"${truncate(value, maxLen)}\""
            is Throwable -> "${value.javaClass.simpleName}(message=${value.message}, cause=${value.cause?.javaClass?.simpleName})"
            else -> truncate(value.toString(), maxLen)
        }
    }

    /**
     * Connect to LiveChat Socket.IO server
     * @param chatServerUrl The URL of the chat server
     */
    suspend fun connect(chatServerUrl: String?) {
        // Setup runs on the IO dispatcher. The caller resumes once socket.connect() has been
        // called, not when the server confirms; that confirmation arrives later as CONNECTED.
        withContext(Dispatchers.IO) {
            try {
                // The id is recorded before any early return. So even a call that finds the socket
                // already connected, or aborts for a missing token or URL, becomes the latest, and
                // an earlier call still building its socket will not install it.
                val connectId = connectCounter.incrementAndGet()
                synchronized(this@PttChatSocketService) { latestConnectId = connectId }
                Log.debugLog("PttChatSocketService", "[connect#$connectId] connect(chatServerUrl=${chatServerUrl.orEmpty().take(200)}) called; currentSocketExists=${socket != null} currentSocketConnected=${socket?.connected() == true} socketId=${socket?.id()}")

                // Only a socket that reports connected short-circuits; one that exists but is
                // still connecting or has dropped is replaced below.
                if (socket?.connected() == true) {
                    Log.debugLog("PttChatSocketService", "[connect#$connectId] Already connected - no-op; socket.id=${socket?.id()} state=${ConnectionState.CONNECTED}")
                    return@withContext
                }

                Log.debugLog("PttChatSocketService", "[connect#$connectId] Emitting connection state: ${ConnectionState.CONNECTING}")
                _connectionState.emit(ConnectionState.CONNECTING)
                Log.debugLog("PttChatSocketService", "[connect#$connectId] connectionState emitted: ${ConnectionState.CONNECTING}")
                val rawToken = ApiClient.getChatAuthToken()
                if (rawToken.isNullOrBlank()) {
                    Log.errorLog("PttChatSocketService", "[connect#$connectId] Chat auth token is missing")
                    Log.errorLog("PttChatSocketService", "[connect#$connectId] connect aborted: missing authorization token")
                    _connectionState.emit(ConnectionState.ERROR)
                    return@withContext
                }

                // Strips surrounding whitespace and one leading "Bearer " so the header built by
                // AuthInterceptor does not repeat it; e.g. "  Bearer abc  " becomes "abc".
                val token = rawToken.trim().removePrefix("Bearer ").trim()
                // Tokens longer than 10 characters are logged as their first 6 and last 4
                // characters joined by "..."; shorter ones are logged only as "***".
                val maskedToken = if (token.length > 10) {
                    "${token.take(6)}...${token.takeLast(4)}"
                } else {
                    "***"
                }
                Log.debugLog("PttChatSocketService", "[connect#$connectId] Auth token resolved; masked=$maskedToken length=${token.length}")

                // Checked after the token, so a call with neither token nor URL reports the token
                // error. Both aborts emit ERROR and leave any existing socket untouched.
                if (chatServerUrl.isNullOrBlank()) {
                    Log.errorLog("PttChatSocketService", "[connect#$connectId] Chat server URL not available")
                    Log.errorLog("PttChatSocketService", "[connect#$connectId] connect aborted: blank chatServerUrl")
                    _connectionState.emit(ConnectionState.ERROR)
                    return@withContext
                }

                val parsedUri = Uri.parse(chatServerUrl)
                val namespaceUri = parsedUri.buildUpon().clearQuery().build().toString().trimEnd('/')
                Log.debugLog("PttChatSocketService", "[connect#$connectId] URL resolution: inputUrl=${chatServerUrl.take(250)} parsedUri=$parsedUri finalUri=$namespaceUri scheme=${parsedUri.scheme} host=${parsedUri.host} port=${parsedUri.port} path=${parsedUri.path} query=${parsedUri.query} fragment=${parsedUri.fragment}")
                Log.debugLog("PttChatSocketService", "[connect#$connectId] Socket.IO target namespace resolved to: $namespaceUri")

                // Read configured base path from the general configuration
                val livechatPath = ConfigurationStore.getInstance()
                    .generalCfg
                    .get(GeneralData.Keys.LIVE_CHAT_URL_PATH)

                val options = IO.Options()
                // forceNew gives this call its own Manager instead of a cached one for the same
                // URL, so sockets from successive connect calls do not share a connection.
                options.forceNew = true          // force new connection
                // Secure follows the scheme only: https and wss are secure, and anything else,
                // including a missing scheme, is not.
                options.secure = parsedUri.scheme == "https" || parsedUri.scheme == "wss"
                options.timeout = 20000         // 20-second timeout

                // Thread the configured base path into Socket.IO's path option.
                if (!livechatPath.isNullOrBlank()) {
                    // Without a configured path, the library's default engine path applies.
                    options.path = livechatPath
                }

                // Prefer websocket, fall back to polling
                options.transports = arrayOf("websocket", "polling")

                // Put token in Socket.IO query so transport handshake includes it.
                options.query = "token=$token"
                // The query holds the raw token, so this line logs the masked form instead of
                // options.query.
                Log.debugLog("PttChatSocketService", "[connect#$connectId] Socket options -> forceNew=${options.forceNew}, secure=${options.secure}, timeout=${options.timeout}, path=${options.path}, transports=${options.transports?.joinToString()}, query=token=$maskedToken")

                // A new OkHttp client is built per call with this call's id and token. It serves
                // both polling (callFactory) and websocket, so every transport request carries the
                // Authorization header.
                val okClient = OkHttpClient.Builder()
                    .addInterceptor(AuthInterceptor(connectId, token))
                    .build()
                Log.debugLog("PttChatSocketService", "[connect#$connectId] OkHttp client created for Socket.IO transport")

                // Use the authorizing client for the Socket.IO transports
                options.callFactory = okClient
                options.webSocketFactory = okClient

                Log.debugLog("PttChatSocketService", "[connect#$connectId] Creating Socket.IO socket for finalUri=$namespaceUri")
                // apply runs only if IO.socket returns non-null. All listeners are registered
                // before the socket is connected, so no early event is missed.
                IO.socket(namespaceUri, options)?.apply {
                    Log.debugLog("PttChatSocketService", "[connect#$connectId] Socket instance created for namespace: $namespaceUri socket.id=${this.id()} connected=${this.connected()}")

                    // Listener callbacks run on Socket.IO's own thread, so state changes are
                    // handed to the Main-bound scope. Inside these lambdas this is the socket, so
                    // logged ids reflect its state when the event fires.
                    on("connect") {
                        Log.debugLog("PttChatSocketService", "[connect#$connectId] EVENT_CONNECT received; socket.id=${this.id()} connected=${this.connected()} uri=$namespaceUri")
                        scope.launch { _connectionState.emit(ConnectionState.CONNECTED) }
                    }

                    on("disconnect") { args ->
                        Log.debugLog("PttChatSocketService", "[connect#$connectId] EVENT_DISCONNECT received; socket.id=${this.id()} args=${formatArgList(args)}")
                        scope.launch { _connectionState.emit(ConnectionState.DISCONNECTED) }
                    }

                    on("connect_error") { args ->
                        Log.errorLog("PttChatSocketService", "[connect#$connectId] EVENT_CONNECT_ERROR received; socket.id=${this.id()} args=${formatArgList(args)} uri=$namespaceUri")
                        scope.launch { _connectionState.emit(ConnectionState.ERROR) }
                    }

                    // The connecting, reconnect and error listeners only log; connection state
                    // changes come solely from connect, disconnect and connect_error.
                    on("connecting") { args ->
                        Log.debugLog("PttChatSocketService", "[connect#$connectId] EVENT_connecting socket.id=${this.id()} args=${formatArgList(args)} uri=$namespaceUri")
                    }

                    on("reconnect") { args ->
                        Log.debugLog("PttChatSocketService", "[connect#$connectId] EVENT_reconnect socket.id=${this.id()} args=${formatArgList(args)} uri=$namespaceUri")
                    }

                    on("reconnect_attempt") { args ->
                        Log.debugLog("PttChatSocketService", "[connect#$connectId] EVENT_reconnect_attempt socket.id=${this.id()} args=${formatArgList(args)} uri=$namespaceUri")
                    }

                    on("reconnect_error") { args ->
                        Log.errorLog("PttChatSocketService", "[connect#$connectId] EVENT_reconnect_error socket.id=${this.id()} args=${formatArgList(args)} uri=$namespaceUri")
                    }

                    on("reconnect_failed") { args ->
                        Log.errorLog("PttChatSocketService", "[connect#$connectId] EVENT_reconnect_failed socket.id=${this.id()} args=${formatArgList(args)} uri=$namespaceUri")
                    }

                    on("error") { args ->
                        Log.errorLog("PttChatSocketService", "[connect#$connectId] EVENT_error socket.id=${this.id()} args=${formatArgList(args)} uri=$namespaceUri")
                    }

                    // Receive incoming chat events
                    // All payloadTypes are routed to typed events and emitted into separate Flows.
                    on("message:new") { args ->
                        val raw = args.firstOrNull()
                        Log.debugLog("PttChatSocketService", "[connect#$connectId] EVENT_MESSAGE_NEW socket.id=${this.id()} raw=${summarizeValue(raw)}")
                        // Only the first event argument is routed; any further arguments are
                        // ignored.
                        routeIncomingEvent(raw)
                    }

                    Log.debugLog("PttChatSocketService", "[connect#$connectId] Calling socket.connect() for finalUri=$namespaceUri")
                    // Under the lock shared with disconnect, this call installs its socket only if
                    // it is still the latest. The previous socket has its listeners removed before
                    // it is disconnected, so its disconnect event cannot emit DISCONNECTED over
                    // the new state. connect() runs inside the lock, so disconnect cannot clear
                    // the reference between install and open.
                    val isCurrent = synchronized(this@PttChatSocketService) {
                        val isLatest = latestConnectId == connectId
                        if (isLatest) {
                            socket?.let { old -> old.off(); old.disconnect() }
                            socket = this
                            connect()
                        }
                        isLatest
                    }
                    // A superseded socket was never connected, and removing its listeners leaves
                    // it unreferenced. For example, if connect#3 finishes setup after connect#4
                    // started or disconnect set the id to 0, then 3 no longer matches and the call
                    // stops here.
                    if (!isCurrent) {
                        Log.debugLog("PttChatSocketService", "[connect#$connectId] Superseded by a later connect or disconnect; new socket not opened")
                        off()
                        return@withContext
                    }
                    Log.debugLog("PttChatSocketService", "[connect#$connectId] socket.connect() returned; socket.id=${this.id()} connected=${this.connected()} uri=$namespaceUri")
                }

                Log.debugLog("PttChatSocketService", "[connect#$connectId] connect() completed setup for finalUri=$namespaceUri")

            } catch (e: Exception) {
                Log.errorLog("PttChatSocketService", "Failed to connect: ${e.message} - ${e.stackTraceToString()}")
                // Any setup failure, e.g. while parsing the URI, reading configuration or creating
                // the socket, ends in ERROR.
                _connectionState.emit(ConnectionState.ERROR)
            }
        }
    }

    /**
     * Disconnect from the server
     */
    @Synchronized
    fun disconnect() {
        // Zeroing the id makes any connect still building its socket drop it at the install check,
        // since real ids start at 1; @Synchronized takes the same lock as that check.
        latestConnectId = 0L
        Log.debugLog("PttChatSocketService", "disconnect() called; socketExists=${socket != null} connected=${socket?.connected() == true} socketId=${socket?.id()}")
        socket?.let { currentSocket ->
            Log.debugLog("PttChatSocketService", "Disconnecting socket.id=${currentSocket.id()} connected=${currentSocket.connected()}")
            // Here disconnect runs before off, the reverse of the order connect uses when
            // replacing a socket, so this socket's own disconnect listener may still emit
            // DISCONNECTED alongside the one emitted below.
            currentSocket.disconnect()
            Log.debugLog("PttChatSocketService", "disconnect() invoked on socket.id=${currentSocket.id()}")
            currentSocket.off()
            Log.debugLog("PttChatSocketService", "off() invoked on socket.id=${currentSocket.id()}")
        }
        socket = null
        Log.debugLog("PttChatSocketService", "Socket reference cleared; emitting connection state: ${ConnectionState.DISCONNECTED}")
        // Emitted even when no socket existed.
        scope.launch { _connectionState.emit(ConnectionState.DISCONNECTED) }
    }

    /**
     * Send text message
     * Returns true if the message was emitted, false if the socket is not connected or sending failed
     */
    fun sendTextMessage(
        orgId: Long,
        entityType: String,
        entityId: String,
        text: String
    ): Boolean {
        // Only a socket that reports connected is used; otherwise the call returns false and
        // nothing is queued.
        if (socket?.connected() == true) {
            try {
                Log.debugLog(
                    "PttChatSocketService",
                    "sendTextMessage called orgId=$orgId entityType=$entityType entityId=$entityId textLength=${text.length} textPreview=${text.take(120)}"
                )
                val groupObj = JSONObject().apply {
                    put("entityType", entityType)
                    put("entityId", entityId)
                }

                // Matches what parseChatMessage reads back: payload as a plain string, payloadType
                // "text" and sourceType 1, with a group carrying only entityType and entityId.
                val msg = JSONObject().apply {
                    put("orgId", orgId)
                    put("group", groupObj)
                    put("payload", text)
                    put("payloadType", "text")
                    put("sourceType", 1)
                }

                Log.debugLog("PttChatSocketService", "emit message:send socketId=${socket?.id()} data=${summarizeValue(msg)}")
                // The ack callback reads socket when it fires, which may be after disconnect has
                // set it to null.
                socket?.emit("message:send", msg, Ack { ackArgs ->
                    Log.debugLog("PttChatSocketService", "message:send ack socketId=${socket?.id()} args=${formatArgList(ackArgs)}")
                })
                Log.debugLog("PttChatSocketService", "emit message:send issued successfully")
                // true means the emit was handed to the socket, not that the server acknowledged
                // it; the ack is only logged.
                return true
            } catch (e: Exception) {
                Log.errorLog("PttChatSocketService", "Failed to send: ${e.message} - ${e.stackTraceToString()}")
                return false
            }
        }

        Log.errorLog("PttChatSocketService", "Cannot send message - socket not connected; socketExists=${socket != null} socketId=${socket?.id()}")
        return false
    }
}
