/*
 * Keeps one Socket.IO connection to a chat server that is authenticated with a bearer token. It
 * joins the room of one entity, sends text messages, and publishes incoming messages and
 * connection state as flows. connect() builds the options, registers every event handler and
 * starts the connection without waiting for it. joinRoom() stores the entity fields. The "connect"
 * handler reads those fields to join the room again, and the "message:new" handler reads them to
 * filter messages. The handlers run on the socket's own threads, so every flow emission is
 * launched in the Main-dispatcher scope.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.calvelia.nfresponder.apis.model.log_chat

import android.net.Uri
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepo
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.GeneralData
import com.calvelia.nfresponder.apis.utils.logcat.Log
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.net.model.ChatGroup
import app.net.model.ChatMessage
import app.net.model.ChatPayload
import app.net.model.ChatUser
import app.net.ApiClient
import okhttp3.Response
import org.json.JSONObject
import java.util.Date
import java.util.UUID
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools
import io.socket.client.Ack

/**
 * Socket.IO client for the SOS chat: connects to the chat server, joins the room
 * of an entity, sends text messages and exposes incoming messages and the
 * connection state.
 */
class SosChatSocketService : KoinComponent {

    /**
     * CONNECTING is emitted only at the start of connect(). ERROR comes from a missing token, a
     * missing URL, an exception or "connect_error". CONNECTED and DISCONNECTED come from socket
     * events or from disconnect().
     */
    enum class ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, ERROR
    }

    companion object {}

    /**
     * Replaced by each connect() call that finds no live connection, and set to null by
     * disconnect().
     */
    private var socket: Socket? = null
    /**
     * Holds "orgId,entityType,entityId", so joining 7, "incident", "42" stores "7,incident,42". A
     * non-null value tells the "connect" handler to emit room:join again.
     */
    private var roomKey: String? = null
    private var orgId: Long = 0
    /**
     * entityType and entityId are read by the message filter and by room:join. While entityId is
     * empty, every incoming message is filtered out. leaveRoom() and disconnect() leave these
     * fields unchanged.
     */
    private var entityType: String = ""
    private var entityId: String = ""
    /**
     * SupervisorJob keeps one failed emission from cancelling the other launched emissions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The flow has no replay, so a message that arrives while nothing collects is lost. emit
     * suspends until every current collector takes the value.
     */
    private val messageFlow = MutableSharedFlow<ChatMessage>()
    val messages: SharedFlow<ChatMessage> = messageFlow.asSharedFlow()

    /**
     * replay = 1 lets a late collector receive the most recent state straight away.
     */
    private val connectionStateFlow = MutableSharedFlow<ConnectionState>(replay = 1)

    /**
     * Resolved from the Koin root scope on first use, which happens only when connect() gets a
     * null url.
     */
    private val repo: ChannelsRepo by lazy(KoinPlatformTools.defaultLazyMode()) {
        getKoin().scopeRegistry.rootScope.get(ChannelsRepo::class, null, null)
    }

    /**
     * Returns as soon as setup is done; the outcome of the connection arrives later through
     * connectionStateFlow. A second call made while connected does nothing.
     */
    suspend fun connect(url: String?) = withContext(Dispatchers.IO) {
        try {
            if (socket?.connected() == true) {
                Log.d("SosChatSocketService", "Already connected")
                return@withContext
            }

            connectionStateFlow.emit(ConnectionState.CONNECTING)

            val rawToken = ApiClient.defaults.getAuthToken()?.trim()
            if (rawToken.isNullOrBlank()) {
                Log.e("SosChatSocketService", "Chat auth token is missing")
                connectionStateFlow.emit(ConnectionState.ERROR)
                return@withContext
            }
            // Strips the prefix only in this exact case. For example, "Bearer abc " trims to
            // "Bearer abc" and then becomes "abc".
            val bearerToken = rawToken.removePrefix("Bearer ").trim()
            // Only for logging: a 30-character token shows its first six characters, "..." and its
            // last four.
            val tokenPreview = if (bearerToken.length > 10) {
                "${bearerToken.take(6)}...${bearerToken.takeLast(4)}"
            } else {
                bearerToken
            }

            // An explicit url wins over the repo value. A blank url that is not null goes straight
            // to ERROR and does not fall back to the repo.
            val socketUrl = url ?: repo.getLiveChatSocketUrl()
            if (socketUrl.isNullOrBlank()) {
                Log.e("SosChatSocketService", "Chat server URL not available")
                connectionStateFlow.emit(ConnectionState.ERROR)
                return@withContext
            }
            // Strip any query and trailing slash from the server URL.
            val parsedSocketUri = Uri.parse(socketUrl)
            val baseSocketUrl = parsedSocketUri.buildUpon().clearQuery().build().toString().trimEnd('/')
            Log.d("SosChatSocketService", "Connecting to chat server: $baseSocketUrl")

            // Optional socket path override from the configuration.
            val socketPath = ConfigurationStore.instance.generalCfg.get(GeneralData.Keys.LIVE_CHAT_URL_PATH)

            // forceNew gives each call its own manager, so old connection state is never reused.
            // The timeout is 20,000 ms. WebSocket is listed before polling.
            val opts = IO.Options().apply {
                forceNew = true
                secure = parsedSocketUri.scheme == "https" || parsedSocketUri.scheme == "wss"
                timeout = 20_000
                // When the configured path is blank, the library's default path is kept.
                if (!socketPath.isNullOrBlank()) {
                    path = socketPath
                }
                transports = arrayOf("websocket", "polling")
                // The token is sent twice, here in the query and again by the Authorization
                // interceptor below.
                query = "token=$bearerToken"

                // The same client serves both polling requests (callFactory) and the WebSocket
                // upgrade. The interceptor adds Authorization only when the request has none.
                val callFactory = OkHttpClient.Builder()
                    .addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): Response {
                            val request = chain.request()
                            val authHeader = request.header("Authorization")
                            val newRequest = if (authHeader.isNullOrBlank()) {
                                request.newBuilder().addHeader("Authorization", "Bearer $bearerToken").build()
                            } else {
                                request
                            }
                            return chain.proceed(newRequest)
                        }
                    })
                    .build()
                this.callFactory = callFactory
                webSocketFactory = callFactory
            }

            Log.d(
                "SosChatSocketService",
                "Socket options -> query=token=$tokenPreview, secure=${opts.secure}, timeout=${opts.timeout}, path=${opts.path}, transports=${opts.transports?.joinToString()}"
            )
            // Reached only when an old socket exists but is not connected. off() removes its
            // listeners first, so disconnecting it cannot emit a stale DISCONNECTED.
            socket?.apply {
                off()
                disconnect()
            }
            socket = null
            // An invalid URL throws here; the outer catch then emits ERROR while socket is already
            // null.
            val newSocket = IO.socket(baseSocketUrl, opts)

            newSocket?.apply {
                // Also runs after automatic reconnects, so a room requested before connecting, or
                // before a drop, is joined again.
                on("connect") {
                    Log.d("SosChatSocketService", "Connected. socket.id=${id()}")
                    scope.launch { connectionStateFlow.emit(ConnectionState.CONNECTED) }
                    // Re-join room after (re)connect if one was requested prior.
                    if (roomKey != null) {
                        emitRoomJoin()
                    }
                }

                on("disconnect") { args ->
                    Log.d("SosChatSocketService", "Disconnected: ${args.firstOrNull()}")
                    scope.launch { connectionStateFlow.emit(ConnectionState.DISCONNECTED) }
                }

                on("connect_error") { args ->
                    Log.e("SosChatSocketService", "Connection error: ${args.firstOrNull()}")
                    scope.launch { connectionStateFlow.emit(ConnectionState.ERROR) }
                }

                // The reconnect events below are only logged and never change the connection
                // state.
                on("reconnect") { args ->
                    Log.d("SosChatSocketService", "reconnect: ${args.joinToString()}")
                }

                on("reconnect_attempt") { args ->
                    Log.d("SosChatSocketService", "reconnect_attempt: ${args.joinToString()}")
                }

                on("reconnect_error") { args ->
                    Log.e("SosChatSocketService", "reconnect_error: ${args.joinToString()}")
                }

                on("reconnect_failed") { args ->
                    Log.e("SosChatSocketService", "reconnect_failed: ${args.joinToString()}")
                }

                on("error") { args ->
                    Log.e("SosChatSocketService", "error: ${args.firstOrNull()}")
                }

                // Inbound chat messages.
                on("message:new") { args ->
                    val data = args.firstOrNull()
                    Log.d("SosChatSocketService", "New message: $data")
                    // parseMessage yields null for data it cannot read, and such a message is
                    // dropped.
                    val message = parseMessage(data)
                    if (message != null) {
                        // Drop messages that belong to a different entity than
                        // the joined room.
                        val msgEntityId = message.group?.entityId
                        val msgEntityType = message.group?.entityType
                        // Say the joined entity is "42"/"incident". A group of "42" with a null
                        // type passes, "42"/"task" is filtered, and a message with no group is
                        // filtered. If joinRoom was never called, everything is filtered.
                        val matchesEntity = entityId.isNotEmpty() &&
                            msgEntityId == entityId &&
                            (entityType.isEmpty() || msgEntityType == null || msgEntityType == entityType)
                        if (matchesEntity) {
                            scope.launch { messageFlow.emit(message) }
                        } else {
                            Log.d(
                                "SosChatSocketService",
                                "Filtered message: entityId=$msgEntityId entityType=$msgEntityType (current=$entityId/$entityType)"
                            )
                        }
                    }
                }

                // Called after every handler is registered, so no early event is missed.
                connect()
            }

            socket = newSocket
        } catch (e: Exception) {
            // Any failure, including from IO.socket or the options setup, ends here with ERROR.
            Log.e("SosChatSocketService", "Failed to connect: ${e.message} - ${e.stackTraceToString()}")
            connectionStateFlow.emit(ConnectionState.ERROR)
        }
    }

    /**
     * leaveRoom runs first, so "leaveChat" goes out on the socket before it is dropped. off() then
     * silences the socket's own "disconnect" handler, and DISCONNECTED is emitted only from here.
     */
    fun disconnect() {
        Log.d("SosChatSocketService", "disconnect()")
        leaveRoom()
        socket?.apply {
            off()
            disconnect()
        }
        socket = null
        roomKey = null
        scope.launch { connectionStateFlow.emit(ConnectionState.DISCONNECTED) }
    }

    /**
     * Reads the library's live flag, which can differ from the last state in connectionStateFlow.
     */
    val isConnected: Boolean
        get() = socket?.connected() ?: false

    /**
     * Subscribes to the room of the given entity, leaving a previously joined
     * different room first.
     */
    fun joinRoom(orgId: Long, entityType: String, entityId: String) {
        // Joining the same key again skips leaveChat but still emits room:join.
        val newRoomId = "$orgId,$entityType,$entityId"
        val currentRoom = roomKey
        if (currentRoom != null && currentRoom != newRoomId) {
            leaveRoom()
        }
        this.roomKey = newRoomId
        this.orgId = orgId
        this.entityType = entityType
        this.entityId = entityId

        // If the socket is not connected yet, this does nothing and the "connect" handler joins
        // later.
        emitRoomJoin()
    }

    /**
     * Sends the stored entityId and entityType; orgId is not sent. The ack is only logged, and a
     * failed join leaves roomKey unchanged.
     */
    private fun emitRoomJoin() {
        val currentSocket = socket
        if (currentSocket == null || !currentSocket.connected()) {
            Log.d("SosChatSocketService", "Socket not connected, will join on connect")
            return
        }

        try {
            Log.d(
                "SosChatSocketService",
                "Emitting room:join -> args=[$entityId, $entityType, responder_new, 10]"
            )
            socket?.emit(
                "room:join",
                entityId,
                entityType,
                "responder_new",
                10,
                Ack { args ->
                    Log.d("SosChatSocketService", "room:join ack: ${args.joinToString()}")
                }
            )
        } catch (e: Exception) {
            Log.e("SosChatSocketService", "Failed to emit room:join: ${e.message}")
        }
    }

    /**
     * Emits "leaveChat" without arguments even when no room is set. Clearing roomKey stops
     * automatic rejoin after a reconnect.
     */
    fun leaveRoom() {
        roomKey?.let {
            Log.d("SosChatSocketService", "Leaving room: $it")
        }
        socket?.emit("leaveChat")
        roomKey = null
    }

    /**
     * Sends a text message as a single JSON object; returns false when the
     * socket is not connected or the emit fails.
     */
    fun sendMessage(orgId: Long, entityType: String, entityId: String, text: String): Boolean {
        if (socket?.connected() != true) {
            Log.e("SosChatSocketService", "Cannot send - socket not connected")
            return false
        }

        return try {
            // The target comes from the parameters, not from the joined room, so a message can go
            // to any entity.
            val data = org.json.JSONObject().apply {
                put("orgId", orgId)
                put("entityType", entityType)
                put("entityId", entityId)
                put("payload", text)
                put("payloadType", "text")
                put("sourceType", 1)
            }
            Log.d("SosChatSocketService", "emit message:send data=$data")
            socket?.emit("message:send", data, Ack { args ->
                Log.d("SosChatSocketService", "message:send ack: ${args.joinToString()}")
            })
            // true means the event was emitted, not that the server acknowledged it; the ack is
            // only logged.
            true
        } catch (e: Exception) {
            Log.e("SosChatSocketService", "Failed to send: ${e.message}")
            false
        }
    }

    /**
     * Accepts a JSONObject or a JSON string. Any other type, or a malformed string that throws,
     * gives null.
     */
    private fun parseMessage(data: Any?): ChatMessage? {
        return try {
            val json = when (data) {
                is JSONObject -> data
                is String -> JSONObject(data)
                else -> {
                    Log.e("SosChatSocketService", "Unknown message data type: ${data?.javaClass}")
                    null
                }
            }

            if (json != null) {
                val userJson = json.optJSONObject("user")
                // payloadJson is null when "payload" is a plain string; the text is then read from
                // that string. For an object without "text", optString returns "" rather than
                // null, so the string fallback is never tried.
                val payloadJson = json.optJSONObject("payload")

                // `payload` can arrive as an object ({text, audioUrl, ...})
                // OR as a plain string — probe both shapes before settling.
                val textContent = payloadJson?.optString("text")
                    ?: if (json.isNull("payload") || json.opt("payload") !is String) null
                       else json.optString("payload")

                val groupJson = json.optJSONObject("group")

                // Each field reads its main key and falls back to an alternate key, so a missing
                // "orgId" uses "organizationId" and then 0. A missing messageId gets a fresh
                // random UUID, and a missing time uses the current date. A missing durationSec and
                // durationInSec give NaN, and a missing size gives 0.
                ChatMessage(
                    organizationId = json.optLong("orgId", json.optLong("organizationId")),
                    user = userJson?.let {
                        ChatUser(
                            mobileUserId = it.optLong("id", it.optLong("mobileUserId")),
                            userDisplayName = it.optString("displayName", it.optString("userDisplayName")),
                            userName = it.optString("name", it.optString("userName"))
                        )
                    },
                    time = json.optString("time", Date().toString()),
                    group = groupJson?.let {
                        // takeIf turns empty strings into null, so a missing group entityType
                        // counts as null in the message filter.
                        ChatGroup(
                            groupName = it.optString("groupName").takeIf { v -> v.isNotEmpty() },
                            entityType = it.optString("entityType").takeIf { v -> v.isNotEmpty() },
                            entityId = it.optString("entityId").takeIf { v -> v.isNotEmpty() },
                            groupExternalId = it.optString("groupExternalId").takeIf { v -> v.isNotEmpty() }
                        )
                    },
                    broadcastToClients = json.optBoolean("broadCastToClients", true),
                    commandSourceType = json.optInt("commandSourceType", json.optInt("sourceType")),
                    messageId = json.optString("messageId", UUID.randomUUID().toString()),
                    externalUserId = json.optString("externalUserId"),
                    payloadType = json.optString("type", json.optString("payloadType")),
                    payload = ChatPayload(
                        text = textContent,
                        audioUrl = payloadJson?.optString("audioUrl"),
                        durationInSec = payloadJson?.optDouble("durationSec", payloadJson.optDouble("durationInSec")),
                        sizeInBytes = payloadJson?.optLong("sizeBytes", payloadJson.optLong("sizeInBytes"))
                    )
                )
            } else null
        } catch (e: Exception) {
            // A JSON error while building the message drops the message rather than failing the
            // socket handler.
            Log.e("SosChatSocketService", "Failed to parse message: ${e.message}")
            null
        }
    }
}
