/*
 * STAND-IN, NOT THE REAL SERVICE: a small replacement for the app's own responder server, the HTTP
 * server that app.net.ApiClient, ServerUrlBuilder and the Retrofit APIs talk to. It serves only the
 * calls the app makes on the sign-in path and right after it, built from what it holds: the
 * organisations and users of seed.json (their passwords kept hashed), the sessions and tokens it
 * issues, the users' devices, settings and locations, SOS incidents, escorts, messages and uploads.
 *
 * Everything is kept in memory and written to a data folder:
 *   <data>/state.json        organisations, users, sessions, incidents, escorts, messages, push
 *                            notifications, files
 *   <data>/locations.jsonl   every location it was sent, one JSON object a line
 *   <data>/files/<id>/<name> the uploaded files, served back at /files/<id>/<name>
 *
 * URLs have the app's shape: /api/<locale>/<Controller>/<Action>/json/<org>/<org>?... The org in
 * the path is checked against the token's org when it is a number; the user and org the server
 * acts for come from the token (Authorization: Bearer <token>), which OAuth/AccessToken issues for
 * Basic base64("<user>;<password>") and User/Login turns into the user's signed-in session.
 *
 * Beside it, on the same ports, it serves the push-to-talk SDK's own backend (PttBackend).
 *
 * Run: stubs/responder-server/run.sh [--port 8480] [--data DIR] [--https-port 8443]
 * [--xmpp-host HOST] [--whip-url URL] [--chat-url URL]; it listens on the loopback address only.
 */
package responderstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ResponderServer {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    static final Gson WIRE = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** Login error types of the token reply, as the app's AuthRetcode reads them. */
    private static final int INVALID_USER_OR_PASSWORD = 1;
    private static final int USER_NOT_AUTHORIZED = 3;
    private static final int PASSWORD_EXPIRED = 5;
    private static final int RESET_KEY_INVALID = 7;
    private static final int TWO_PHASE_AUTH_REQUIRED = 9;

    /** Incident statuses of a user's dispatched incident, as the app's panic and escort models use them. */
    private static final int SOS_ACTIVE_STATUS = 151;
    private static final int SOS_CANCELLED_STATUS = 152;

    final Path dataDir;
    final JsonObject state;
    /** The push-to-talk SDK's backend served beside this API (see PttBackend). */
    PttBackend ptt;

    private ResponderServer(Path dataDir, JsonObject state) {
        this.dataDir = dataDir;
        this.state = state;
    }

    public static void main(String[] args) throws Exception {
        int port = 8480;
        int httpsPort = -1;
        Path data = Paths.get("responder-data");
        Path seed = Paths.get("seed.json");
        String keystore = null;
        String storePass = "changeit";
        String xmppHost = null;
        String chatUrl = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--https-port": httpsPort = Integer.parseInt(args[++i]); break;
                case "--data": data = Paths.get(args[++i]); break;
                case "--seed": seed = Paths.get(args[++i]); break;
                case "--keystore": keystore = args[++i]; break;
                case "--storepass": storePass = args[++i]; break;
                case "--xmpp-host": xmppHost = args[++i]; break;
                case "--whip-url": VideoRoutes.whipUrl = args[++i]; break;
                case "--chat-url": chatUrl = args[++i]; break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        ResponderServer server = open(data, seed);
        if (chatUrl != null) PttChannels.pointChatAt(server, chatUrl);
        server.ptt = new PttBackend(server, JsonParser.parseString(Files.readString(seed)).getAsJsonObject(), xmppHost);
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", server::handle);
        for (String context : PttBackend.CONTEXTS) http.createContext(context, server.ptt::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("responder stand-in listening on http://" + loopback.getHostAddress() + ":" + port
                + " (data " + data.toAbsolutePath() + ")");

        if (httpsPort > 0) {
            if (keystore == null) throw new IllegalArgumentException("--https-port needs --keystore");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, storePass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storePass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", server::handle);
            for (String context : PttBackend.CONTEXTS) https.createContext(context, server.ptt::handle);
            https.setExecutor(Executors.newFixedThreadPool(8));
            https.start();
            System.out.println("responder stand-in listening on https://" + loopback.getHostAddress() + ":" + httpsPort);
        }
    }

    // ---------------------------------------------------------------- state

    /** Loads the saved state, or builds it from the seed when the data folder has none. */
    private static ResponderServer open(Path dataDir, Path seedFile) throws IOException {
        Files.createDirectories(dataDir.resolve("files"));
        Path stateFile = dataDir.resolve("state.json");
        JsonObject state;
        if (Files.exists(stateFile)) {
            state = JsonParser.parseString(Files.readString(stateFile)).getAsJsonObject();
        } else {
            JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
            state = new JsonObject();
            state.add("Organizations", seed.getAsJsonArray("Organizations"));
            JsonArray users = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("Users")) {
                JsonObject u = e.getAsJsonObject().deepCopy();
                String password = u.remove("Password").getAsString();
                setPassword(u, password);
                u.addProperty("SecurityToken", randomToken(16));
                users.add(u);
            }
            state.add("Users", users);
            for (String list : new String[]{"Sessions", "Incidents", "Escorts", "Messages", "Files"}) {
                state.add(list, seed.has(list) ? seed.getAsJsonArray(list).deepCopy() : new JsonArray());
            }
            state.addProperty("NextId", 1);
        }
        ResponderServer server = new ResponderServer(dataDir, state);
        server.save();
        return server;
    }

    void save() throws IOException {
        Path tmp = dataDir.resolve("state.json.tmp");
        Files.writeString(tmp, GSON.toJson(state));
        Files.move(tmp, dataDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private long nextId() {
        long id = state.get("NextId").getAsLong();
        state.addProperty("NextId", id + 1);
        return id;
    }

    JsonArray list(String name) {
        return state.getAsJsonArray(name);
    }

    JsonObject find(String listName, String key, long value) {
        for (JsonElement e : list(listName)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsLong() == value) return o;
        }
        return null;
    }

    JsonObject userByName(String userName) {
        for (JsonElement e : list("Users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("UserName").getAsString().equalsIgnoreCase(userName.trim())) return u;
        }
        return null;
    }

    JsonObject org(long orgId) {
        return find("Organizations", "OrganizationId", orgId);
    }

    static void setPassword(JsonObject user, String password) {
        String salt = randomToken(12);
        user.addProperty("PasswordSalt", salt);
        user.addProperty("PasswordHash", sha256(salt + password));
    }

    static boolean checkPassword(JsonObject user, String password) {
        return user.has("PasswordHash")
                && sha256(user.get("PasswordSalt").getAsString() + password).equals(user.get("PasswordHash").getAsString());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One request: its route, parameters, body and the session its token belongs to. */
    static final class Call {
        final HttpExchange ex;
        final String route;          // "controller/action", lower case
        final String pathOrg;        // the first org segment after "json", or null
        final Map<String, String> query;
        final String body;
        JsonObject session;
        JsonObject user;

        Call(HttpExchange ex, String route, String pathOrg, Map<String, String> query, String body) {
            this.ex = ex;
            this.route = route;
            this.pathOrg = pathOrg;
            this.query = query;
            this.body = body;
        }

        JsonObject json() {
            if (body == null || body.isBlank()) return new JsonObject();
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        String q(String name) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            return null;
        }

        long userId() { return user.get("UserId").getAsLong(); }

        long orgId() { return user.get("OrganizationId").getAsLong(); }

        /** "host:port" as the client reached this server. */
        String authority() {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isBlank()) {
                InetSocketAddress local = ex.getLocalAddress();
                host = local.getAddress().getHostAddress() + ":" + local.getPort();
            }
            return host;
        }

        String baseUrl() {
            return (ex instanceof HttpsExchange ? "https://" : "http://") + authority();
        }
    }

    /** A reply: status and JSON (or text) body. */
    static final class Reply {
        final int status;
        final String body;
        final String contentType;

        Reply(int status, JsonElement json) {
            this(status, WIRE.toJson(json), "application/json; charset=utf-8");
        }

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply ok(JsonElement json) { return new Reply(200, json); }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("ExceptionMessage", message);
            o.addProperty("Message", message);
            return new Reply(status, o);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/files/") && "GET".equalsIgnoreCase(ex.getRequestMethod())) {
                serveFile(ex, path);
                return;
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            if (path.startsWith("/sounds/") && "GET".equalsIgnoreCase(ex.getRequestMethod())) {
                MainScreenRoutes.soundFile(this, ex, path);
                return;
            }
            if ((path.startsWith(StatusIcons.PATH) || path.startsWith(StatusIcons.BUTTON_PATH)) && "GET".equalsIgnoreCase(ex.getRequestMethod())) {
                StatusIcons.serve(this, ex, path);
                return;
            }
            if (path.equalsIgnoreCase("/sos/SOSContacts.aspx")) {
                synchronized (this) { MainScreenRoutes.contactsPage(this, ex, body); }
                return;
            }
            if (path.startsWith(OpenTokRoutes.ARCHIVE_PATH)) {
                synchronized (this) { OpenTokRoutes.archive(this, ex, path, body); }
                return;
            }
            Call call = parse(ex, path, body);
            Reply reply;
            if (call == null) {
                reply = Reply.error(404, "No such route: " + path);
            } else {
                synchronized (this) {
                    reply = dispatch(call);
                    if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) save();
                }
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
            send(ex, reply.status, reply.body.getBytes(StandardCharsets.UTF_8), reply.contentType);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] msg = Reply.error(500, String.valueOf(e)).body.getBytes(StandardCharsets.UTF_8);
            send(ex, 500, msg, "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, byte[] body, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /**
     * Splits /api/<locale>/<Controller>/<Action>/json/<org>/<org> into its route and org segment.
     * Paths whose "#org" placeholders were cut off as a URL fragment still route.
     */
    private static Call parse(HttpExchange ex, String rawPath, String body) {
        List<String> seg = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        }
        int api = -1;
        for (int i = 0; i < seg.size(); i++) {
            if (seg.get(i).equalsIgnoreCase("api") || seg.get(i).equalsIgnoreCase("api2")) { api = i; break; }
        }
        if (api < 0 || seg.size() < api + 4) return null;
        String route = (seg.get(api + 2) + "/" + seg.get(api + 3)).toLowerCase(Locale.ROOT);
        String pathOrg = null;
        int json = seg.indexOf("json");
        if (json > 0 && seg.size() > json + 1) pathOrg = seg.get(json + 1);
        // the api2 shape: /api2/<locale>/organization/<org>/<path...>
        if (seg.get(api + 2).equalsIgnoreCase("organization")) {
            pathOrg = seg.get(api + 3);
            route = ("organization/" + String.join("/", seg.subList(api + 4, seg.size()))).toLowerCase(Locale.ROOT);
        }
        return new Call(ex, route, pathOrg, parseQuery(ex.getRequestURI().getRawQuery()), body);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Finds the session of the call's bearer token; null when there is none or it is not valid. */
    private JsonObject session(Call call) {
        String auth = call.ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) return null;
        String token = auth.trim();
        if (token.regionMatches(true, 0, "Bearer", 0, 6)) token = token.substring(6).trim();
        for (JsonElement e : list("Sessions")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("Token").getAsString().equals(token)) return s;
        }
        return null;
    }

    private Reply dispatch(Call call) throws IOException {
        // calls made before a token exists
        switch (call.route) {
            case "account/getloginprovider": return getLoginProvider(call);
            case "oauth/accesstoken": return accessToken(call);
            case "account/generateresetkey": return generateResetKey(call);
            default: break;
        }
        call.session = session(call);
        if (call.session == null) return Reply.error(401, "Authorization has been denied for this request.");
        call.user = find("Users", "UserId", call.session.get("UserId").getAsLong());
        if (call.user == null) return Reply.error(401, "The token's user no longer exists.");
        if (call.pathOrg != null && call.pathOrg.matches("\\d+") && !"-1".equals(call.pathOrg)
                && Long.parseLong(call.pathOrg) != call.orgId()) {
            return Reply.error(403, "The token does not belong to organisation " + call.pathOrg);
        }
        switch (call.route) {
            case "user/login": return login(call);
            case "user/logout": return logout(call);
            case "user/changepassword": return changePassword(call);
            case "user/configurations2": return configurations(call);
            case "locations/getorglocationsettings": return locationSettings(call);
            case "user/getstatusestypes": return statusesTypes(call);
            case "user/queryusers": return queryUsers(call);
            case "user/upsertuser": return upsertUser(call);
            case "locations/update": return locationUpdate(call, false);
            case "locations/updatebulk": return locationUpdate(call, true);
            case "mobileapp/keepalive":
            case "mobileapp/keepalive2": return keepAlive(call);
            case "keepalive/check": return keepAliveCheck(call);
            case "escort/upsert": return escortUpsert(call);
            case "escort/delete": return escortDelete(call);
            case "escort/query": return escortQuery(call);
            case "incident/upsert": return incidentUpsert(call);
            case "incident/cancelsos":
            case "incident/cancelsos2": return cancelSos(call);
            case "incident/querysos": return querySos(call);
            case "controlcenter/emergencyphone": return SosRoutes.emergencyPhone(this, call);
            case "assets/usersosassetsquery": return SosRoutes.userSosAssets(this, call);
            case "messages/send": return messageSend(call);
            case "messages/query": return messageQuery(call);
            case "messages/upsertuserstatus": return messageUserStatus(call);
            case "user/resetpassword": return SignInEdges.resetPassword(this, call);
            case "mobileapp/deletewakeupcall": return SignInEdges.deleteWakeupCall(this, call);
            case "user/verifypassword": return SignInEdges.verifyPassword(this, call);
            case "redis/autocomplete_redis": return Messaging.autocomplete(this, call);
            case "ack/set": return PushAcks.set(this, call);
            case "files/uploadfile": return uploadFile(call);
            case "files/uploadbase64": return uploadBase64(call);
            case "organization/v2/ptt/users/register": return pttRegister(call);
            case "mobilehomescreen/query": return homeScreen(call);
            case "mobileapp/querydashboard": return dashboard(call);
            case "quota/queryuserquota": return userQuota(call);
            case "user/getuserpushnotificationscount": return pushNotificationsCount(call);
            case "incident/getsupervisormap2": return MapRoutes.supervisorMap(this, call);
            case "polygon/dynamicqueryorganizationpolygons2": return MapRoutes.polygons(this, call);
            case "alerts/insertpolygonalert": return MapRoutes.insertPolygonAlert(this, call);
            case "ui/getmtxvideoconnection": return VideoRoutes.connection(this, call);
            case "ui/updateopentoksession": return VideoRoutes.streamEvent(this, call);
            case "incident/getkinds": return ReporterRoutes.kinds(this, call);
            case "incident/getdynamicfields": return ReporterRoutes.kindFields(this, call);
            case "dynamicfields/query": return ReporterRoutes.queryFields(this, call);
            case "dynamicfields/upsert": return ReporterRoutes.upsertFields(this, call);
            case "user/setmobileuserdynamicstatus": return ReporterRoutes.setDynamicStatus(this, call);
            case "poi/query": return ReporterRoutes.pois(this, call);
            case "poi/closestpoi": return ReporterRoutes.closestPoi(this, call);
            case "userpolicies/query": return ReporterRoutes.userPolicies(this, call);
            case "userpolicies/activatetriggers": return ReporterRoutes.activateTriggers(this, call);
            case "incident/query3": return IncidentRoutes.query3(this, call);
            case "incident/incidentstateformobile": return IncidentRoutes.incidentStates(this, call);
            case "incident/setincidentstatus": return IncidentRoutes.setStatus(this, call);
            case "sounds/query": return MainScreenRoutes.soundCatalogue(this, call);
            case "user/queryusersounds2": return MainScreenRoutes.userSounds(this, call);
            case "user/upsertusersounds2": return MainScreenRoutes.upsertUserSounds(this, call);
            case "user/getuserpushnotifications": return MainScreenRoutes.pushNotifications(this, call);
            case "user/updateuserpushnotification": return MainScreenRoutes.updatePushNotifications(this, call);
            case "mobileapp/supportedversions": return MainScreenRoutes.supportedVersions(this, call);
            case "assets/search": return AssetRoutes.search(this, call);
            case "assets/query": return AssetRoutes.query(this, call);
            case "assets/querytypes": return AssetRoutes.queryTypes(this, call);
            case "assets/upsert": return AssetRoutes.upsert(this, call);
            case "user/dynamicquery": return AssetRoutes.dynamicQuery(this, call);
            case "user/activitylog": return AssetRoutes.activityLog(this, call);
            case "incidentcontactpersons/setaction": return AssetRoutes.setAction(this, call);
            case "opentok/initsession": return OpenTokRoutes.initSession(this, call);
            case "opentok/setarchivetoincident": return OpenTokRoutes.setArchiveToIncident(this, call);
            default:
                if (PttChannels.serves(call)) return PttChannels.serve(this, call);
                return Reply.error(404, "Not served by the stand-in: " + call.route);
        }
    }

    // ---------------------------------------------------------------- sign-in

    private boolean hasLiveSession(JsonObject user, JsonObject except) {
        for (JsonElement e : list("Sessions")) {
            JsonObject s = e.getAsJsonObject();
            if (s != except && s.get("UserId").getAsLong() == user.get("UserId").getAsLong()
                    && s.get("LoggedIn").getAsBoolean()) return true;
        }
        return false;
    }

    private Reply getLoginProvider(Call call) {
        String name = call.q("UserName");
        JsonObject user = name == null ? null : userByName(name);
        JsonObject o = new JsonObject();
        o.addProperty("LoginProviderType", user == null ? null : user.has("LoginProviderType")
                ? user.get("LoginProviderType").getAsInt() : 1);
        o.add("SsoLink", JsonNull.INSTANCE);
        o.addProperty("Error", user == null ? INVALID_USER_OR_PASSWORD : 0);
        o.addProperty("IsLoggedin", user != null && hasLiveSession(user, null));
        o.addProperty("LoginUrl", user == null ? "" : call.authority());
        o.addProperty("ServerName", user == null ? "" : org(user.get("OrganizationId").getAsLong()).get("ServerName").getAsString());
        JsonObject sso = user == null || !user.has("LoginProviderType") || user.get("LoginProviderType").getAsInt() != 3 ? null
                : org(user.get("OrganizationId").getAsLong()).getAsJsonObject("SsoConfiguration");
        o.add("Configuration", sso == null ? JsonNull.INSTANCE : sso);
        return Reply.ok(o);
    }

    /**
     * The token call: Basic base64("<user>;<secret>") plus a form body whose grant_type says what
     * the secret is (password2 / password_exp: the password; reset_key / two_factor: a key from
     * Account/GenerateResetKey). Failures come back as 200 with an Error object, as the app reads.
     */
    private Reply accessToken(Call call) throws IOException {
        Map<String, String> form = parseQuery(call.body);
        String grant = form.getOrDefault("grant_type", "");
        String auth = call.ex.getRequestHeaders().getFirst("Authorization");
        String name = null;
        String secret = null;
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                decoded = "";
            }
            int sep = decoded.indexOf(';');
            if (sep > 0) {
                name = decoded.substring(0, sep);
                secret = decoded.substring(sep + 1);
            }
        }
        JsonObject user = null;
        JsonObject secondStep = null;
        int error = 0;
        String message = "";
        switch (grant) {
            case "password2":
            case "password_exp":
                user = name == null ? null : userByName(name);
                if (user == null || !checkPassword(user, secret)) {
                    user = null;
                    error = INVALID_USER_OR_PASSWORD;
                    message = "Invalid user name or password";
                } else if (grant.equals("password2") && user.has("PasswordExpired") && user.get("PasswordExpired").getAsBoolean()) {
                    secondStep = user;
                    user = null;
                    error = PASSWORD_EXPIRED;
                    message = "The password has expired";
                } else if (user.has("TwoFactor") && user.get("TwoFactor").getAsBoolean()) {
                    issueKey(user, "sign-in code");
                    secondStep = user;
                    user = null;
                    error = TWO_PHASE_AUTH_REQUIRED;
                    message = "A sign-in code was sent";
                }
                break;
            case "reset_key":
            case "two_factor":
                user = name == null ? null : userByName(name);
                String key = form.getOrDefault("reset_key", secret);
                if (user == null || !user.has("ResetKey") || !user.get("ResetKey").getAsString().equals(key)) {
                    user = null;
                    error = RESET_KEY_INVALID;
                    message = "The reset key is not valid";
                } else {
                    user.remove("ResetKey");
                }
                break;
            case "sec_token":
                String orgId = form.getOrDefault("org_id", "");
                for (JsonElement e : list("Users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (u.get("SecurityToken").getAsString().equals(form.get("token"))
                            && u.get("OrganizationId").getAsString().equals(orgId)) user = u;
                }
                if (user == null) {
                    error = USER_NOT_AUTHORIZED;
                    message = "Unknown security token";
                }
                break;
            case "msal":
                user = SignInEdges.msalUser(this, auth);
                if (user == null) {
                    error = USER_NOT_AUTHORIZED;
                    message = "The ID token is not one of the organisation's single sign-on";
                }
                break;
            default:
                error = USER_NOT_AUTHORIZED;
                message = "Grant type '" + grant + "' is not served";
        }
        JsonObject o = new JsonObject();
        if (user == null) {
            o.addProperty("access_token", "");
            o.addProperty("LoginUrl", secondStep == null ? "" : call.authority());
            o.addProperty("ServerName", "");
            JsonObject err = new JsonObject();
            err.addProperty("LoginErrorType", error);
            err.addProperty("LoginErrorTypeMessage", message);
            if (error == TWO_PHASE_AUTH_REQUIRED) {
                err.addProperty("UserEmail", secondStep.get("Email").getAsString());
                err.addProperty("UserPhone", secondStep.get("Phone").getAsString());
            }
            o.add("Error", err);
            return Reply.ok(o);
        }
        JsonObject session = new JsonObject();
        String token = randomToken(32);
        session.addProperty("Token", token);
        session.addProperty("UserId", user.get("UserId").getAsLong());
        session.addProperty("OrganizationId", user.get("OrganizationId").getAsLong());
        session.addProperty("Issued", ISO.format(Instant.now()));
        session.addProperty("LoggedIn", false);
        list("Sessions").add(session);
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("IsLoggedin", hasLiveSession(user, session));
        o.addProperty("LoginUrl", call.authority());
        o.addProperty("ServerName", org(user.get("OrganizationId").getAsLong()).get("ServerName").getAsString());
        return Reply.ok(o);
    }

    /**
     * Makes a one-time key for the reset_key grant and answers as the app's ForgotPasswordOtpResult
     * reads (Result, Error 1 for an unknown user, LoginUrl: where the key is used).
     */
    private Reply generateResetKey(Call call) throws IOException {
        JsonObject req = call.json();
        String name = req.has("UserName") ? req.get("UserName").getAsString() : "";
        JsonObject user = userByName(name);
        JsonObject o = new JsonObject();
        o.addProperty("Result", user != null);
        o.addProperty("Error", user == null ? INVALID_USER_OR_PASSWORD : 0);
        o.addProperty("LoginUrl", user == null ? "" : call.authority());
        if (user != null) issueKey(user, "reset key");
        return Reply.ok(o);
    }

    /** A one-time key for the reset_key / two_factor grants, written to <data>/outbox.log, where a real server would text or mail it. */
    private void issueKey(JsonObject user, String what) throws IOException {
        String key = String.format("%06d", RANDOM.nextInt(1_000_000));
        user.addProperty("ResetKey", key);
        Files.writeString(dataDir.resolve("outbox.log"), ISO.format(Instant.now()) + " " + what + " for "
                + user.get("UserName").getAsString() + " <" + user.get("Email").getAsString() + ">: " + key + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** User/Login: the token's session becomes the user's one signed-in session. */
    private Reply login(Call call) {
        JsonObject req = call.json();
        List<JsonElement> stale = new ArrayList<>();
        for (JsonElement e : list("Sessions")) {
            JsonObject s = e.getAsJsonObject();
            if (s != call.session && s.get("UserId").getAsLong() == call.userId() && s.get("LoggedIn").getAsBoolean()) stale.add(e);
        }
        stale.forEach(list("Sessions")::remove);
        call.session.addProperty("LoggedIn", true);
        call.session.addProperty("LoginTime", ISO.format(Instant.now()));
        if (req.has("DeviceId")) call.user.add("DeviceId", req.get("DeviceId"));
        if (req.has("AppType")) call.user.add("AppType", req.get("AppType"));
        if (req.has("InstalledVersion")) call.user.add("InstalledVersion", req.get("InstalledVersion"));
        JsonObject o = new JsonObject();
        o.add("MobileUser", mobileUser(call.user));
        return Reply.ok(o);
    }

    private Reply logout(Call call) {
        list("Sessions").remove(call.session);
        JsonObject o = new JsonObject();
        o.addProperty("UserId", call.userId());
        o.addProperty("LoggedOut", true);
        return Reply.ok(o);
    }

    private Reply changePassword(Call call) {
        JsonObject req = call.json();
        JsonObject o = new JsonObject();
        String oldPw = req.has("OldPassword") ? req.get("OldPassword").getAsString() : "";
        String newPw = req.has("NewPassword") ? req.get("NewPassword").getAsString() : "";
        if (!checkPassword(call.user, oldPw) || newPw.isEmpty()) {
            o.addProperty("ChangedSuccessfully", false);
            JsonObject err = new JsonObject();
            err.addProperty("ResetPassErrorCode", newPw.isEmpty() ? 2 : 1);
            err.addProperty("ErrorMessage", newPw.isEmpty() ? "The new password is empty" : "The old password is wrong");
            o.add("ResetPasswordError", err);
            return Reply.ok(o);
        }
        setPassword(call.user, newPw);
        o.addProperty("ChangedSuccessfully", true);
        return Reply.ok(o);
    }

    /** The user as the app's UserDetails reads it (MobileUser / QueryUsers). */
    private JsonObject mobileUser(JsonObject u) {
        JsonObject org = org(u.get("OrganizationId").getAsLong());
        JsonObject o = new JsonObject();
        for (String k : new String[]{"UserId", "OrganizationId", "UserName", "FirstName", "LastName", "Email",
                "Phone", "ProfileId", "ProfileName", "UserPolicyId", "MobileAppId", "AvailabilityId", "DeviceId",
                "SecurityToken", "Permissions", "PictureUrl", "Mobility", "MobilityId", "LastLocationDateTime",
                "TitleList", "DepartmentsList", "EquipmentList", "MobileUserSettings"}) {
            if (u.has(k)) o.add(k, u.get(k));
        }
        o.addProperty("OrganizationName", org.get("OrganizationName").getAsString());
        o.addProperty("IsUserInSOS", u.has("IsUserInSOS") && u.get("IsUserInSOS").getAsBoolean());
        if (u.has("Latitude")) {
            o.add("LocationLatitude", u.get("Latitude"));
            o.add("LocationLongtitude", u.get("Longitude"));
        }
        JsonArray dispatched = new JsonArray();
        for (JsonElement e : list("Incidents")) {
            JsonObject inc = e.getAsJsonObject();
            JsonArray contacts = inc.getAsJsonArray("ContactUserIds");
            if (contacts != null && contacts.contains(u.get("UserId")) && !inc.get("IsClosed").getAsBoolean()) {
                JsonObject m = new JsonObject();
                m.add("IncidentId", inc.get("IncidentId"));
                m.addProperty("IsOneByOneIncident", false);
                m.add("UserIncidentLastStatus", inc.get("UserStatus"));
                m.addProperty("IsActiveInIncidentStatus", true);
                m.addProperty("StatusIcon", "");
                dispatched.add(m);
            }
        }
        o.add("UserDispatchedIncidents", dispatched);
        if (u.has("FcmToken")) o.add("FcmToken", u.get("FcmToken"));
        return o;
    }

    /**
     * api2 organization/<org>/V2/PTT/Users/Register: the signed-in user's push-to-talk account
     * (user name and password for the SDK's password grant) and the SDK's addresses on this server.
     */
    private Reply pttRegister(Call call) {
        if (!"POST".equalsIgnoreCase(call.ex.getRequestMethod())) return Reply.error(405, "POST only");
        JsonObject account = ptt.account(call.userId());
        if (account == null) return Reply.error(404, "The user has no push-to-talk account");
        String here = call.baseUrl();
        JsonObject urls = ptt.tenantUrls(call.ex, PttBackend.SIGN_IN_TENANT);
        String scheme = here.substring(0, here.indexOf("://") + 3);
        JsonObject registration = new JsonObject();
        registration.addProperty("Id", randomToken(12));
        registration.addProperty("UserId", call.userId());
        registration.addProperty("Time", ISO.format(Instant.now()));
        account.add("Registration", registration);
        JsonObject o = new JsonObject();
        o.add("userName", call.user.get("UserName"));
        o.add("password", account.get("Password"));
        o.addProperty("externalId", Long.toString(call.userId()));
        o.addProperty("tokenEndpointUri", scheme + urls.get("openid").getAsString());
        o.addProperty("requestWbAuthUrl", scheme + urls.get("auth").getAsString());
        o.addProperty("messagingUrl", scheme + urls.get("xmpp").getAsString());
        o.addProperty("wssUrl", scheme + urls.get("wss").getAsString());
        o.add("proxyDomain", urls.get("sip"));
        o.add("registerDomain", urls.get("sip"));
        for (JsonElement e : org(call.orgId()).getAsJsonArray("General")) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("Key").getAsString().equals("LiveChatUrl2")) o.add("liveChatSocketUrl2", g.get("Value"));
            if (g.get("Key").getAsString().equals("LiveChatUrl2Path")) o.add("liveChatSocketUrl2Path", g.get("Value"));
        }
        o.add("prefix", registration.get("Id"));
        return Reply.ok(o);
    }

    // ---------------------------------------------------------------- configuration

    private Reply configurations(Call call) {
        JsonObject org = org(call.orgId());
        JsonObject o = new JsonObject();
        if (!"false".equalsIgnoreCase(call.q("OrganizationConfigurations"))) {
            JsonArray items = new JsonArray();
            for (JsonElement e : org.getAsJsonArray("OrganizationConfigurations")) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                item.addProperty("OrganizationId", call.orgId());
                items.add(item);
            }
            o.add("OrganizationConfigurations", items);
        }
        if (!"false".equalsIgnoreCase(call.q("CodeTableDataItems"))) {
            String table = call.q("CodeTableId");
            JsonArray items = new JsonArray();
            for (JsonElement e : org.getAsJsonArray("CodeTableDataItems")) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                if (table != null && !item.get("CodeTableId").getAsString().equals(table)) continue;
                item.addProperty("OrganizationId", call.orgId());
                items.add(item);
            }
            o.add("CodeTableDataItems", items);
        }
        if (!"false".equalsIgnoreCase(call.q("General"))) {
            o.add("General", org.getAsJsonArray("General").deepCopy());
        }
        return Reply.ok(o);
    }

    private Reply locationSettings(Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("OrganizationId", call.orgId());
        o.add("LocationSettingEntities", org(call.orgId()).getAsJsonArray("LocationSettingEntities").deepCopy());
        o.addProperty("ProfileId", call.user.has("ProfileId") ? call.user.get("ProfileId").getAsInt() : -1);
        return Reply.ok(o);
    }

    private Reply statusesTypes(Call call) {
        JsonObject o = new JsonObject();
        JsonArray items = new JsonArray();
        JsonObject org = org(call.orgId());
        if (org.has("StatusesTypes")) items.add(StatusIcons.withUrls(call, org.getAsJsonObject("StatusesTypes").deepCopy()));
        o.add("Items", items);
        return Reply.ok(o);
    }

    private Reply queryUsers(Call call) {
        JsonObject req = call.json();
        JsonArray out = new JsonArray();
        for (JsonElement e : list("Users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("OrganizationId").getAsLong() != call.orgId()) continue;
            if (req.has("UserId") && u.get("UserId").getAsLong() != req.get("UserId").getAsLong()) continue;
            out.add(mobileUser(u));
        }
        return new Reply(200, out);
    }

    /**
     * User/UpsertUser: the "User" object's fields are merged into the user it names (the token's
     * user when it names none); the device's details, OS, locale and bundle id are kept beside.
     */
    private Reply upsertUser(Call call) {
        JsonObject req = call.json();
        JsonObject fields = req.has("User") && req.get("User").isJsonObject() ? req.getAsJsonObject("User") : new JsonObject();
        long targetId = fields.has("UserId") ? fields.get("UserId").getAsLong() : call.userId();
        JsonObject target = find("Users", "UserId", targetId);
        JsonObject o = new JsonObject();
        if (target == null || target.get("OrganizationId").getAsLong() != call.orgId()) {
            o.addProperty("UserId", targetId);
            o.addProperty("ErrorId", 1);
            o.addProperty("MissingLicensesNames", "");
            o.addProperty("ErrorDesc", "No user " + targetId + " in this organisation");
            o.addProperty("PasswordValidationErrorId", 0);
            return new Reply(404, o);
        }
        for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
            switch (f.getKey()) {
                case "UserId": case "OrganizationId": case "UserName": case "PasswordHash": case "PasswordSalt":
                case "SecurityToken": case "Permissions": break;
                default: target.add(f.getKey(), f.getValue());
            }
        }
        // The status the app sends is the user's availability that it reads back.
        if (fields.has("StatusId")) target.add("AvailabilityId", fields.get("StatusId"));
        for (String k : new String[]{"Locale", "MobileBundleId", "OS", "DeviceDetails", "PushPolicy", "Source"}) {
            if (req.has(k)) target.add(k, req.get(k));
        }
        target.addProperty("LastUpsertTime", ISO.format(Instant.now()));
        o.addProperty("UserId", targetId);
        o.addProperty("ErrorId", 0);
        o.addProperty("MissingLicensesNames", "");
        o.addProperty("ErrorDesc", "");
        o.addProperty("PasswordValidationErrorId", 0);
        o.add("MobileUser", mobileUser(target));
        return Reply.ok(o);
    }

    /** A user of the caller's organisation named by a query parameter; the caller when it names none. */
    private JsonObject orgUser(Call call, String param) {
        String id = call.q(param);
        if (id == null || !id.matches("-?\\d+")) return call.user;
        JsonObject u = find("Users", "UserId", Long.parseLong(id));
        return u != null && u.get("OrganizationId").getAsLong() == call.orgId() ? u : null;
    }

    /**
     * MobileHomeScreen/Query?UserId=: the home screen of the user's profile (the organisation's
     * MobileHomeScreens), each button joined with its type (MobileHomeScreenButtonTypes) and kept
     * only when the user holds every permission the type asks for.
     */
    private Reply homeScreen(Call call) {
        JsonObject user = orgUser(call, "UserId");
        if (user == null) return Reply.error(404, "No such user in this organisation");
        JsonObject org = org(call.orgId());
        JsonArray held = user.has("Permissions") ? user.getAsJsonArray("Permissions") : new JsonArray();
        Map<Long, JsonObject> types = new HashMap<>();
        if (org.has("MobileHomeScreenButtonTypes")) {
            for (JsonElement e : org.getAsJsonArray("MobileHomeScreenButtonTypes")) types.put(e.getAsJsonObject().get("Id").getAsLong(), e.getAsJsonObject());
        }
        JsonArray items = new JsonArray();
        if (org.has("MobileHomeScreens")) {
            for (JsonElement e : org.getAsJsonArray("MobileHomeScreens")) {
                JsonObject screen = e.getAsJsonObject();
                if (!user.has("ProfileId") || screen.get("ProfileId").getAsLong() != user.get("ProfileId").getAsLong()) continue;
                JsonArray buttons = new JsonArray();
                for (JsonElement b : screen.getAsJsonArray("Buttons")) {
                    JsonObject type = types.get(b.getAsJsonObject().get("ButtonTypeId").getAsLong());
                    if (type == null) continue;
                    boolean allowed = true;
                    for (JsonElement perm : type.getAsJsonArray("PermissionIds")) allowed &= held.contains(perm);
                    if (!allowed) continue;
                    JsonObject button = b.getAsJsonObject().deepCopy();
                    JsonObject shown = type.deepCopy();
                    shown.addProperty("IconUrl", StatusIcons.url(call, type.get("IconUrl").getAsString()));
                    button.add("MobileHomeScreenButtonType", shown);
                    buttons.add(button);
                }
                JsonObject item = new JsonObject();
                item.add("_id", screen.get("_id"));
                item.addProperty("OrganizationId", call.orgId());
                item.add("ProfileId", screen.get("ProfileId"));
                item.add("Buttons", buttons);
                items.add(item);
            }
        }
        JsonObject o = new JsonObject();
        o.add("Items", items);
        return Reply.ok(o);
    }

    /**
     * MobileApp/QueryDashboard?MobileUserId=: the user's tasks, as DashboardQueryResponseItems: the open
     * incidents the user is dispatched to (type 1) and the messages in the user's inbox that are neither
     * deleted nor expired (type 2).
     */
    private Reply dashboard(Call call) {
        JsonObject user = orgUser(call, "MobileUserId");
        if (user == null) return Reply.error(404, "No such user in this organisation");
        JsonElement uid = user.get("UserId");
        JsonArray items = new JsonArray();
        for (JsonElement e : list("Incidents")) {
            JsonObject inc = e.getAsJsonObject();
            JsonArray contacts = inc.getAsJsonArray("ContactUserIds");
            if (inc.get("OrganizationId").getAsLong() != call.orgId() || inc.get("IsClosed").getAsBoolean()
                    || contacts == null || !contacts.contains(uid)) continue;
            JsonObject creator = find("Users", "UserId", inc.get("CreatorUserId").getAsLong());
            JsonObject item = new JsonObject();
            item.addProperty("DashboardQueryResponseItemType", 1);
            item.add("IncidentId", inc.get("IncidentId"));
            item.addProperty("IncidentKindName", inc.get("IsSos").getAsBoolean() ? "SOS" : "Incident");
            item.add("CreatedDateTime", inc.get("OpenTime"));
            item.addProperty("CallerDisplayName", creator == null ? "" : displayName(creator));
            item.addProperty("Distance", -1);
            items.add(item);
        }
        for (JsonElement e : list("Messages")) {
            JsonObject msg = e.getAsJsonObject();
            JsonObject r = responseOf(msg, uid.getAsLong());
            if (msg.get("OrganizationId").getAsLong() != call.orgId() || r == null || r.get("IsDeleted").getAsBoolean()) continue;
            if (msg.has("Validity") && !msg.get("Validity").isJsonNull() && expired(msg.get("Validity").getAsString())) continue;
            JsonObject item = new JsonObject();
            item.addProperty("DashboardQueryResponseItemType", 2);
            item.add("MessageId", msg.get("Id"));
            item.add("MessageKindId", msg.has("KindId") ? msg.get("KindId") : new JsonPrimitive(0));
            item.add("MessageHeader", msg.has("Header") ? msg.get("Header") : new JsonPrimitive(""));
            item.add("MessageBody", msg.has("Message") ? msg.get("Message") : new JsonPrimitive(""));
            item.add("CreatedDateTime", msg.get("MessageTime"));
            item.add("CallerDisplayName", msg.get("CreatorDisplayName"));
            item.addProperty("Distance", -1);
            items.add(item);
        }
        JsonObject o = new JsonObject();
        o.add("DashboardQueryResponseItems", items);
        return Reply.ok(o);
    }

    /**
     * Quota/QueryUserQuota: the organisation's quotas for the caller's profile (Quotas), each with what the
     * caller has used of it: the incidents opened (type 1) and the messages sent (type 2).
     */
    private Reply userQuota(Call call) {
        JsonObject o = new JsonObject();
        o.add("Items", quotaItems(call));
        return Reply.ok(o);
    }

    private JsonArray quotaItems(Call call) {
        JsonObject org = org(call.orgId());
        long profile = call.user.has("ProfileId") ? call.user.get("ProfileId").getAsLong() : -1;
        JsonArray items = new JsonArray();
        if (org.has("Quotas")) {
            for (JsonElement e : org.getAsJsonArray("Quotas")) {
                JsonObject quota = e.getAsJsonObject();
                if (quota.get("ProfileId").getAsLong() != profile) continue;
                int type = quota.get("QuotaType").getAsInt();
                String listName = type == 1 ? "Incidents" : type == 2 ? "Messages" : null;
                String creatorKey = type == 1 ? "CreatorUserId" : "CreatorMobileUserId";
                int used = 0;
                if (listName != null) {
                    for (JsonElement x : list(listName)) {
                        if (x.getAsJsonObject().get(creatorKey).getAsLong() == call.userId()) used++;
                    }
                }
                int total = quota.get("Total").getAsInt();
                JsonObject item = quota.deepCopy();
                item.addProperty("UserId", call.userId());
                item.addProperty("OrganizationId", call.orgId());
                item.addProperty("Used", used);
                item.addProperty("UsageRatio", total > 0 ? used * 100 / total : 0);
                items.add(item);
            }
        }
        return items;
    }

    /** The push notifications the server has sent (kept under PushNotifications; made when a message is sent). */
    private JsonArray pushNotifications() {
        if (!state.has("PushNotifications")) state.add("PushNotifications", new JsonArray());
        return list("PushNotifications");
    }

    /** User/GetUserPushNotificationsCount?MobileUserId=: how many of the user's push notifications are unread, a bare number. */
    private Reply pushNotificationsCount(Call call) {
        JsonObject user = orgUser(call, "MobileUserId");
        if (user == null) return Reply.error(404, "No such user in this organisation");
        int unread = 0;
        for (JsonElement e : pushNotifications()) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("MobileUserId").getAsLong() == user.get("UserId").getAsLong() && !n.get("IsReadNotification").getAsBoolean()) unread++;
        }
        return Reply.ok(new JsonPrimitive(unread));
    }

    // ---------------------------------------------------------------- locations and keep-alive

    private Reply locationUpdate(Call call, boolean bulk) throws IOException {
        JsonObject req = call.json();
        List<JsonObject> fixes = new ArrayList<>();
        if (bulk) {
            if (req.has("LocationSetRequests")) req.getAsJsonArray("LocationSetRequests").forEach(e -> fixes.add(e.getAsJsonObject()));
        } else {
            fixes.add(req);
        }
        StringBuilder lines = new StringBuilder();
        int stored = 0;
        JsonObject newest = null;
        long newestAge = Long.MAX_VALUE;
        String now = ISO.format(Instant.now());
        for (JsonObject fix : fixes) {
            if (!fix.has("Latitude") || !(fix.has("Longtitude") || fix.has("Longitude"))) continue;
            JsonObject rec = fix.deepCopy();
            rec.addProperty("MobileUserId", call.userId());
            rec.addProperty("OrganizationId", call.orgId());
            rec.addProperty("ReceivedTime", now);
            lines.append(WIRE.toJson(rec)).append('\n');
            stored++;
            long age = fix.has("AgeInSeconds") ? fix.get("AgeInSeconds").getAsLong() : 0;
            if (newest == null || age < newestAge) {
                newest = fix;
                newestAge = age;
            }
        }
        if (lines.length() > 0) {
            Files.writeString(dataDir.resolve("locations.jsonl"), lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        if (newest != null) {
            call.user.add("Latitude", newest.get("Latitude"));
            call.user.add("Longitude", newest.has("Longtitude") ? newest.get("Longtitude") : newest.get("Longitude"));
            call.user.addProperty("LastLocationDateTime", ISO.format(Instant.now().minusSeconds(newestAge)));
            if (newest.has("BatteryLevel")) call.user.add("BatteryLevel", newest.get("BatteryLevel"));
        }
        boolean inSos = call.user.has("IsUserInSOS") && call.user.get("IsUserInSOS").getAsBoolean();
        JsonObject o = new JsonObject();
        o.addProperty("ShouldForceLogout", false);
        o.addProperty("AlertState", inSos ? 1 : 0);
        o.addProperty("EntryMessage", "");
        o.addProperty("RestrictedMessage", "");
        JsonObject loc = new JsonObject();
        if (newest != null) {
            loc.add("Latitude", call.user.get("Latitude"));
            loc.add("Longitude", call.user.get("Longitude"));
            loc.add("LocationTime", call.user.get("LastLocationDateTime"));
        }
        o.add("Location", newest == null ? JsonNull.INSTANCE : loc);
        o.add("Floor", JsonNull.INSTANCE);
        o.add("Hint", JsonNull.INSTANCE);
        o.addProperty("Received", fixes.size());
        o.addProperty("Stored", stored);
        return Reply.ok(o);
    }

    private Reply keepAlive(Call call) {
        JsonObject req = call.json();
        String now = ISO.format(Instant.now());
        call.user.addProperty("LastCommunication", now);
        if (req.has("Reason")) call.user.add("LastKeepAliveReason", req.get("Reason"));
        JsonObject o = new JsonObject();
        o.addProperty("UserId", call.userId());
        o.addProperty("LastCommunication", now);
        return Reply.ok(o);
    }

    private Reply keepAliveCheck(Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("UserId", call.userId());
        o.addProperty("ServerTime", ISO.format(Instant.now()));
        o.add("LastCommunication", call.user.has("LastCommunication") ? call.user.get("LastCommunication") : JsonNull.INSTANCE);
        return Reply.ok(o);
    }

    // ---------------------------------------------------------------- escorts and SOS

    private JsonObject escortOf(long userId) {
        return find("Escorts", "UserId", userId);
    }

    private Reply escortUpsert(Call call) {
        JsonObject data = call.json().has("EscortData") ? call.json().getAsJsonObject("EscortData") : new JsonObject();
        long userId = data.has("UserId") ? data.get("UserId").getAsLong() : call.userId();
        if (userId != call.userId()) return Reply.error(403, "An escort can be set only for the signed-in user");
        long seconds = data.has("ActivationDurationInSeconds") ? data.get("ActivationDurationInSeconds").getAsLong() : 0;
        JsonObject escort = escortOf(userId);
        if (escort == null) {
            escort = new JsonObject();
            escort.addProperty("EscortId", nextId());
            list("Escorts").add(escort);
        }
        escort.addProperty("UserId", userId);
        escort.addProperty("OrganizationId", call.orgId());
        escort.addProperty("ActivationDurationInSeconds", seconds);
        // The time the escort runs out, when the server would raise an SOS for the user.
        escort.addProperty("ActivationTime", ISO.format(Instant.now().plusSeconds(seconds)));
        escort.addProperty("ReminderSent", false);
        escort.addProperty("SosActivated", false);
        escort.addProperty("SosIncidentId", -1);
        escort.addProperty("OriginId", call.user.has("DeviceId") ? call.user.get("DeviceId").getAsString() : "");
        JsonObject o = new JsonObject();
        o.add("EscortData", escort.deepCopy());
        return Reply.ok(o);
    }

    private Reply escortDelete(Call call) {
        JsonObject data = call.json().has("EscortData") ? call.json().getAsJsonObject("EscortData") : new JsonObject();
        long userId = data.has("UserId") ? data.get("UserId").getAsLong() : call.userId();
        if (userId != call.userId()) return Reply.error(403, "An escort can be ended only by its user");
        JsonObject escort = escortOf(userId);
        if (escort == null) return Reply.error(404, "No escort for user " + userId);
        list("Escorts").remove(escort);
        JsonObject o = new JsonObject();
        o.add("EscortData", escort);
        o.addProperty("Deleted", true);
        return Reply.ok(o);
    }

    private Reply escortQuery(Call call) {
        String uid = call.q("UserId");
        long userId = uid != null && uid.matches("-?\\d+") ? Long.parseLong(uid) : call.userId();
        JsonArray escorts = new JsonArray();
        for (JsonElement e : list("Escorts")) {
            JsonObject es = e.getAsJsonObject();
            if (es.get("UserId").getAsLong() == userId && es.get("OrganizationId").getAsLong() == call.orgId()) escorts.add(es.deepCopy());
        }
        JsonObject o = new JsonObject();
        o.add("Escorts", escorts);
        return Reply.ok(o);
    }

    /**
     * Incident/Upsert: a new incident, or the same one again when AssignedID repeats (the app
     * retries). An SOS puts its user in SOS and dispatches the incident to its contact users. The
     * answer holds the caller's quotas as Quota/QueryUserQuota counts them (UserQuotaItems).
     */
    private Reply incidentUpsert(Call call) {
        JsonObject req = call.json();
        String assigned = req.has("AssignedID") ? req.get("AssignedID").getAsString() : null;
        JsonObject details = req.has("IncidentDetailsSection") ? req.getAsJsonObject("IncidentDetailsSection") : new JsonObject();
        JsonObject data = details.has("IncidentDetailsData") ? details.getAsJsonObject("IncidentDetailsData") : new JsonObject();
        boolean sos = details.has("IsSos") && details.get("IsSos").getAsBoolean();
        JsonObject inc = null;
        if (assigned != null) {
            for (JsonElement e : list("Incidents")) {
                JsonObject i = e.getAsJsonObject();
                if (assigned.equals(i.has("AssignedID") ? i.get("AssignedID").getAsString() : null)) inc = i;
            }
        }
        if (inc == null) {
            inc = new JsonObject();
            inc.addProperty("IncidentId", nextId());
            inc.addProperty("AssignedID", assigned);
            inc.addProperty("OrganizationId", call.orgId());
            inc.addProperty("CreatorUserId", call.userId());
            inc.addProperty("OriginId", call.user.has("DeviceId") ? call.user.get("DeviceId").getAsString() : "");
            inc.addProperty("OpenTime", ISO.format(Instant.now()));
            inc.addProperty("IsSos", sos);
            inc.addProperty("IsClosed", false);
            inc.addProperty("UserStatus", SOS_ACTIVE_STATUS);
            inc.add("ContactUserIds", new JsonArray());
            list("Incidents").add(inc);
        }
        if (data.size() > 0 || !inc.has("Details")) inc.add("Details", data.deepCopy());
        if (req.has("DynamicFieldsSection") && !req.get("DynamicFieldsSection").isJsonNull()) inc.add("DynamicFieldsSection", req.get("DynamicFieldsSection").deepCopy());
        JsonArray contacts = inc.getAsJsonArray("ContactUserIds");
        if (req.has("ContactPersonsSection")) {
            JsonObject cps = req.getAsJsonObject("ContactPersonsSection");
            if (cps.has("ContactPersonRequestItems")) {
                for (JsonElement e : cps.getAsJsonArray("ContactPersonRequestItems")) {
                    JsonObject cp = e.getAsJsonObject();
                    if (cp.has("MobileUserID") && !contacts.contains(cp.get("MobileUserID"))) contacts.add(cp.get("MobileUserID"));
                }
            }
        }
        if (sos) {
            call.user.addProperty("IsUserInSOS", true);
            JsonObject escort = escortOf(call.userId());
            if (escort != null) {
                escort.addProperty("SosActivated", true);
                escort.add("SosIncidentId", inc.get("IncidentId"));
            }
        }
        JsonObject o = new JsonObject();
        o.add("IncidentID", inc.get("IncidentId"));
        o.add("IsSos", inc.get("IsSos"));
        // What the caller has used of its quotas, this incident counted.
        o.add("UserQuotaItems", quotaItems(call));
        return Reply.ok(o);
    }

    /** Cancels the user's open SOS incidents; the user's name and password must be given again. */
    private Reply cancelSos(Call call) {
        JsonObject req = call.json();
        String name = req.has("username") ? req.get("username").getAsString() : "";
        String password = req.has("password") && !req.get("password").isJsonNull() ? req.get("password").getAsString() : "";
        if (!call.user.get("UserName").getAsString().equalsIgnoreCase(name) || !checkPassword(call.user, password)) {
            return Reply.error(401, "Invalid user name or password");
        }
        int closed = 0;
        for (JsonElement e : list("Incidents")) {
            JsonObject inc = e.getAsJsonObject();
            if (inc.get("IsSos").getAsBoolean() && !inc.get("IsClosed").getAsBoolean()
                    && inc.get("CreatorUserId").getAsLong() == call.userId()) {
                inc.addProperty("IsClosed", true);
                inc.addProperty("UserStatus", SOS_CANCELLED_STATUS);
                inc.addProperty("CloseTime", ISO.format(Instant.now()));
                inc.add("CancelReason", req.has("reason") ? req.get("reason") : JsonNull.INSTANCE);
                closed++;
            }
        }
        call.user.addProperty("IsUserInSOS", false);
        if (closed == 0) return Reply.error(404, "The user has no open SOS");
        JsonObject o = new JsonObject();
        o.addProperty("Cancelled", closed);
        return Reply.ok(o);
    }

    /** The newest SOS raised from the device OriginId names: Status "0" open, "1" none, "2" closed, "3" no OriginId. */
    private Reply querySos(Call call) {
        String origin = call.q("OriginId");
        JsonObject o = new JsonObject();
        if (origin == null || origin.isBlank()) {
            o.addProperty("IncidentId", -1);
            o.addProperty("Status", "3");
            return Reply.ok(o);
        }
        JsonObject found = null;
        for (JsonElement e : list("Incidents")) {
            JsonObject inc = e.getAsJsonObject();
            if (inc.get("IsSos").getAsBoolean() && inc.get("OrganizationId").getAsLong() == call.orgId()
                    && origin.equals(inc.get("OriginId").getAsString())) found = inc;
        }
        o.addProperty("IncidentId", found == null ? -1 : found.get("IncidentId").getAsLong());
        o.addProperty("Status", found == null ? "1" : found.get("IsClosed").getAsBoolean() ? "2" : "0");
        return Reply.ok(o);
    }

    // ---------------------------------------------------------------- messages

    private String displayName(JsonObject u) {
        return (u.get("FirstName").getAsString() + " " + u.get("LastName").getAsString()).trim();
    }

    /** Messages/Send: recipients of type 1 are users, of type 2 the org's groups of seed.json. */
    private Reply messageSend(Call call) {
        JsonObject um = call.json().has("UserMessage") ? call.json().getAsJsonObject("UserMessage") : null;
        if (um == null) return Reply.error(400, "UserMessage is missing");
        List<Long> userIds = new ArrayList<>();
        if (um.has("MessageRecipients")) {
            for (JsonElement e : um.getAsJsonArray("MessageRecipients")) {
                JsonObject r = e.getAsJsonObject();
                long id = r.get("RecipientId").getAsLong();
                int type = r.get("RecipientType").getAsInt();
                if (type == 1) {
                    JsonObject u = find("Users", "UserId", id);
                    if (u != null && u.get("OrganizationId").getAsLong() == call.orgId() && !userIds.contains(id)) userIds.add(id);
                } else if (type == 2) {
                    JsonObject org = org(call.orgId());
                    if (org.has("Groups")) {
                        for (JsonElement g : org.getAsJsonArray("Groups")) {
                            if (g.getAsJsonObject().get("GroupId").getAsLong() != id) continue;
                            for (JsonElement m : g.getAsJsonObject().getAsJsonArray("Members")) {
                                if (!userIds.contains(m.getAsLong())) userIds.add(m.getAsLong());
                            }
                        }
                    }
                }
            }
        }
        if (userIds.isEmpty()) return Reply.error(400, "The message names no known recipient");
        String now = ISO.format(Instant.now());
        JsonObject msg = new JsonObject();
        msg.addProperty("Id", nextId());
        msg.addProperty("OrganizationId", call.orgId());
        msg.addProperty("CreatorMobileUserId", call.userId());
        msg.addProperty("CreatorDisplayName", displayName(call.user));
        msg.addProperty("CreatorPictureUrl", call.user.has("PictureUrl") ? call.user.get("PictureUrl").getAsString() : "");
        for (String k : new String[]{"KindId", "Header", "Message", "MessageHtml", "Validity", "Priority", "RequestLocation", "RequestPhoto", "UserMessageAttachments"}) {
            if (um.has(k)) msg.add(k, um.get(k));
        }
        // a multiple-choice question's choices come as their texts; each is kept with the AnswerId that a reply names
        if (um.has("MultipleChoices")) {
            JsonArray choices = um.getAsJsonArray("MultipleChoices").deepCopy();
            for (JsonElement c : choices) c.getAsJsonObject().addProperty("AnswerId", nextId());
            msg.add("MultipleChoices", choices);
        }
        msg.addProperty("MessageTime", now);
        msg.add("MessageRecipients", um.has("MessageRecipients") ? um.get("MessageRecipients") : new JsonArray());
        JsonArray responses = new JsonArray();
        for (Long uid : userIds) {
            JsonObject r = new JsonObject();
            r.addProperty("Id", nextId());
            r.addProperty("MobileUserId", uid);
            r.addProperty("RecipientId", uid);
            r.addProperty("UserMessageStatus", 2);
            r.addProperty("StatusTime", now);
            r.addProperty("IsPinned", false);
            r.addProperty("IsDeleted", false);
            responses.add(r);
            JsonObject push = new JsonObject();
            push.addProperty("Id", nextId());
            push.addProperty("OrganizationId", call.orgId());
            push.addProperty("MobileUserId", uid);
            // The kind of push (120, a new message) and its payload as the app's notifications list reads them.
            push.addProperty("OperationId", 120);
            JsonObject data = new JsonObject();
            data.addProperty("operationId", "120");
            data.addProperty("organizationId", call.orgId());
            data.add("messageId", msg.get("Id"));
            JsonObject note = new JsonObject();
            note.add("body", um.has("Header") ? um.get("Header") : JsonNull.INSTANCE);
            JsonObject payload = new JsonObject();
            payload.add("data", data);
            payload.add("notification", note);
            push.addProperty("Payload", WIRE.toJson(payload));
            push.addProperty("SentTime", now);
            push.addProperty("IsReadNotification", false);
            push.addProperty("IsOldNotification", false);
            pushNotifications().add(push);
        }
        msg.add("UserMessageResponses", responses);
        list("Messages").add(msg);
        JsonObject o = new JsonObject();
        o.add("Id", msg.get("Id"));
        o.addProperty("RecipientsCount", userIds.size());
        return Reply.ok(o);
    }

    private static JsonObject responseOf(JsonObject msg, long userId) {
        for (JsonElement e : msg.getAsJsonArray("UserMessageResponses")) {
            if (e.getAsJsonObject().get("MobileUserId").getAsLong() == userId) return e.getAsJsonObject();
        }
        return null;
    }

    /** Messages/Query: with MobileUserId the user's inbox, without it the caller's outbox. */
    private Reply messageQuery(Call call) {
        String mobileUser = call.q("MobileUserId");
        String messageId = call.q("MessageId");
        String search = call.q("MsgTextSearch");
        boolean showDeleted = !"false".equalsIgnoreCase(call.q("IsDeleted"));
        boolean ignoreValidity = "true".equalsIgnoreCase(call.q("IgnoreValidity"));
        boolean showStatuses = "true".equalsIgnoreCase(call.q("ShowUserMessageStatuses"));
        long inboxUser = mobileUser != null && mobileUser.matches("\\d+") ? Long.parseLong(mobileUser) : -1;
        JsonArray out = new JsonArray();
        for (JsonElement e : list("Messages")) {
            JsonObject msg = e.getAsJsonObject();
            if (msg.get("OrganizationId").getAsLong() != call.orgId()) continue;
            if (messageId != null && !msg.get("Id").getAsString().equals(messageId)) continue;
            if (inboxUser > 0) {
                JsonObject r = responseOf(msg, inboxUser);
                if (r == null || (!showDeleted && r.get("IsDeleted").getAsBoolean())) continue;
            } else if (msg.get("CreatorMobileUserId").getAsLong() != call.userId()) {
                continue;
            }
            if (search != null && !search.isEmpty()) {
                String text = (msg.has("Header") ? msg.get("Header").getAsString() : "") + " "
                        + (msg.has("Message") ? msg.get("Message").getAsString() : "");
                if (!text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            }
            if (!ignoreValidity && msg.has("Validity") && !msg.get("Validity").isJsonNull()
                    && expired(msg.get("Validity").getAsString())) continue;
            JsonObject m = msg.deepCopy();
            m.addProperty("RecipientsCount", msg.getAsJsonArray("UserMessageResponses").size());
            if (!showStatuses) m.add("UserMessageResponses", new JsonArray());
            out.add(m);
        }
        JsonObject o = new JsonObject();
        o.add("Messages", out);
        return Reply.ok(o);
    }

    /** Messages/UpsertUserStatus: the caller's own status, answer, pin or delete mark on a message. */
    private Reply messageUserStatus(Call call) {
        JsonObject req = call.json();
        if (!req.has("MessageId")) return Reply.error(400, "MessageId is missing");
        JsonObject msg = find("Messages", "Id", req.get("MessageId").getAsLong());
        if (msg == null || msg.get("OrganizationId").getAsLong() != call.orgId()) return Reply.error(404, "No such message");
        long userId = req.has("UserID") ? req.get("UserID").getAsLong() : call.userId();
        if (userId != call.userId()) return Reply.error(403, "A status can be set only for the signed-in user");
        JsonObject r = responseOf(msg, userId);
        if (r == null) return Reply.error(404, "The user is not a recipient of this message");
        if (req.has("UserMessageStatus")) {
            // a status never moves back, as the app's MessageState order goes
            if (req.get("UserMessageStatus").getAsInt() >= r.get("UserMessageStatus").getAsInt()) {
                r.add("UserMessageStatus", req.get("UserMessageStatus"));
                r.addProperty("StatusTime", ISO.format(Instant.now()));
            }
        }
        if (req.has("IsPinned")) r.add("IsPinned", req.get("IsPinned"));
        if (req.has("IsDeleted")) r.add("IsDeleted", req.get("IsDeleted"));
        if (req.has("AnswerText")) r.add("AnswerText", req.get("AnswerText"));
        if (req.has("UserMessageAnswer")) r.add("AnswerId", req.get("UserMessageAnswer"));
        if (req.has("UserPhotoUrl")) r.add("UserPhotoUrl", req.get("UserPhotoUrl"));
        if (req.has("Lat") && req.has("Long")) {
            r.add("Lat", req.get("Lat"));
            r.add("Long", req.get("Long"));
        }
        return Reply.ok(r.deepCopy());
    }

    // ---------------------------------------------------------------- files

    private JsonObject storeFile(Call call, String name, String extension, byte[] bytes, int storageType) throws IOException {
        long id = nextId();
        String base = (name == null || name.isBlank() ? "file" + id : name).replaceAll("[^A-Za-z0-9._-]", "_");
        String ext = extension == null ? "" : extension.replaceAll("[^A-Za-z0-9]", "");
        String fileName = ext.isEmpty() || base.toLowerCase(Locale.ROOT).endsWith("." + ext.toLowerCase(Locale.ROOT)) ? base : base + "." + ext;
        Path dir = dataDir.resolve("files").resolve(Long.toString(id));
        Files.createDirectories(dir);
        Files.write(dir.resolve(fileName), bytes);
        JsonObject f = new JsonObject();
        f.addProperty("FileId", id);
        f.addProperty("FileName", fileName);
        f.addProperty("Size", bytes.length);
        f.addProperty("ContentType", contentType(fileName));
        f.addProperty("StorageSettingsType", storageType);
        f.addProperty("UploadedBy", call.userId());
        f.addProperty("OrganizationId", call.orgId());
        f.addProperty("UploadTime", ISO.format(Instant.now()));
        f.addProperty("Path", "/files/" + id + "/" + fileName);
        list("Files").add(f);
        return f;
    }

    private static byte[] decodeBase64(String text) {
        String s = text.trim();
        if (s.startsWith("data:") && s.contains(",")) s = s.substring(s.indexOf(',') + 1);
        return Base64.getMimeDecoder().decode(s);
    }

    private Reply uploadFile(Call call) throws IOException {
        JsonObject req = call.json();
        String content = req.has("ByteArray") ? "ByteArray" : "Base64String";
        if (!req.has(content)) return Reply.error(400, "ByteArray or Base64String is missing");
        JsonObject f = storeFile(call,
                req.has("FileName") ? req.get("FileName").getAsString() : null,
                req.has("FileExtension") ? req.get("FileExtension").getAsString() : null,
                decodeBase64(req.get(content).getAsString()),
                req.has("StorageSettingsType") ? req.get("StorageSettingsType").getAsInt() : 0);
        JsonObject o = new JsonObject();
        o.addProperty("URL", call.baseUrl() + f.get("Path").getAsString());
        o.add("ContentType", f.get("ContentType"));
        o.add("FileId", f.get("FileId"));
        o.add("Size", f.get("Size"));
        return Reply.ok(o);
    }

    private Reply uploadBase64(Call call) throws IOException {
        JsonObject req = call.json();
        if (!req.has("Content")) return Reply.error(400, "Content is missing");
        JsonObject f = storeFile(call, null,
                req.has("FileExtension") ? req.get("FileExtension").getAsString() : null,
                decodeBase64(req.get("Content").getAsString()), 0);
        JsonObject o = new JsonObject();
        o.addProperty("FileUrl", call.baseUrl() + f.get("Path").getAsString());
        o.add("FileId", f.get("FileId"));
        return Reply.ok(o);
    }

    /** GET /files/<id>/<name>: a file uploaded before, as it was sent. */
    private void serveFile(HttpExchange ex, String rawPath) throws IOException {
        String[] parts = rawPath.split("/");
        Path file = null;
        if (parts.length == 4 && parts[2].matches("\\d+")) {
            String name = URLDecoder.decode(parts[3], StandardCharsets.UTF_8);
            Path dir = dataDir.resolve("files").resolve(parts[2]).normalize();
            Path candidate = dir.resolve(name).normalize();
            if (candidate.getParent().equals(dir) && Files.isRegularFile(candidate)) file = candidate;
        }
        if (file == null) {
            send(ex, 404, Reply.error(404, "No such file").body.getBytes(StandardCharsets.UTF_8), "application/json");
        } else {
            send(ex, 200, Files.readAllBytes(file), contentType(file.getFileName().toString()));
        }
        System.out.println("GET " + rawPath + " -> " + (file == null ? 404 : 200));
        ex.close();
    }

    private static String contentType(String fileName) {
        String n = fileName.toLowerCase(Locale.ROOT);
        Map<String, String> types = new HashMap<>();
        types.put("jpg", "image/jpeg");
        types.put("jpeg", "image/jpeg");
        types.put("png", "image/png");
        types.put("gif", "image/gif");
        types.put("zip", "application/zip");
        types.put("txt", "text/plain");
        types.put("json", "application/json");
        types.put("pdf", "application/pdf");
        types.put("mp4", "video/mp4");
        types.put("m4a", "audio/mp4");
        types.put("xls", "application/vnd.ms-excel");
        int dot = n.lastIndexOf('.');
        return dot < 0 ? "application/octet-stream" : types.getOrDefault(n.substring(dot + 1), "application/octet-stream");
    }

    // ---------------------------------------------------------------- helpers

    private static boolean expired(String iso) {
        try {
            return Instant.parse(iso).isBefore(Instant.now());
        } catch (Exception e) {
            return false;
        }
    }

    static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String sha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
