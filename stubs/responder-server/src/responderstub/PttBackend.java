/*
 * STAND-IN, NOT THE REAL SERVICE: the push-to-talk SDK's own backend (network.RetrofitApi, called by
 * com.pelberen.sdk.http.RetrofitManager and app.device.LoginService), served by the responder
 * stand-in beside its own API, on the same ports.
 *
 * Its paths, as RetrofitApi resolves them against the addresses the tenant answer gives
 * (<host:port>/ptt/ for api and wss, <host:port>/ptt/oidc/<tenant>/ for openid):
 *   POST /ptt/oidc/<tenant>/token          password, refresh_token and token-exchange grants
 *   GET  /ptt/tenant/<tenant>              the tenant's addresses (no token needed)
 *   GET  /tenant/org/<orgId>/              the organisation's tenant addresses (no token needed)
 *   GET  /users/getMyProfile/              POST /device/myDevice        POST /event_reporter/
 *   GET  /team/user/<userId>               GET  /groups/muted/          GET  /maps
 *   GET  /organizations/<org>/userTypes    GET  /organizations/<org>/safe-worker-status
 *   GET  /ptt/organizations/<org>/incident-settings                     GET  /indoor_hotspot/org/<org>
 *   GET  /task/<id>, /task/draft/<userId>  PUT  /users|groups/mute/<id>/ {"mute":bool}
 *   POST /users/assign/<id>/               PUT|DELETE /users/focus/<id>
 *   GET  /general/version/<appName>        the app's published version codes (PushToTalk.AppVersions)
 * Every call but the first three needs "Authorization: Bearer <access_token>" of a live session.
 *
 * Tenants: "synch" is the shared sign-in tenant, where every seed user signs in; each organisation
 * of seed.json has its own (PushToTalk.TenantId), reached by the token exchange. A user's SDK
 * account is named by its user name or user id; its password is the account password the seed
 * gives (also the user's XMPP password on stubs/xmpp-server, handed out in the id_token).
 * Sessions, devices, mutes, focus and assignments are kept in state.json under "Ptt"; reported
 * events go to <data>/ptt-events.jsonl.
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class PttBackend {

    /** The path prefix of the base-relative calls (token, tenant, incident-settings). */
    static final String PREFIX = "/ptt";
    /** The contexts to register: the prefix and the SDK's root-absolute paths. */
    static final String[] CONTEXTS = {PREFIX + "/", "/tenant/", "/users/", "/device/", "/team/", "/groups/",
            "/organizations/", "/task/", "/maps", "/indoor_hotspot/", "/event_reporter/", "/general/"};

    /** The shared sign-in tenant that the SDK asks for first. */
    static final String SIGN_IN_TENANT = "synch";
    private static final long ACCESS_SECONDS = 1800;
    private static final long REFRESH_SECONDS = 30L * 24 * 3600;
    private static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";

    private final ResponderServer server;
    private final JsonObject seed;
    private final String xmppHost;
    private final JsonObject ptt;

    PttBackend(ResponderServer server, JsonObject seed, String xmppHost) throws IOException {
        this.server = server;
        this.seed = seed;
        this.xmppHost = xmppHost;
        synchronized (server) {
            JsonObject state = server.state;
            if (!state.has("Ptt")) state.add("Ptt", new JsonObject());
            ptt = state.getAsJsonObject("Ptt");
            if (!ptt.has("SigningKey")) ptt.addProperty("SigningKey", ResponderServer.randomToken(32));
            for (String list : new String[]{"Sessions", "Accounts"}) {
                if (!ptt.has(list)) ptt.add(list, new JsonArray());
            }
            // The SDK accounts: one for each seed user, with the seed password (the XMPP server's too).
            for (JsonElement e : seed.getAsJsonArray("Users")) {
                JsonObject u = e.getAsJsonObject();
                if (account(u.get("UserId").getAsLong()) != null) continue;
                JsonObject a = new JsonObject();
                a.add("UserId", u.get("UserId"));
                a.add("OrganizationId", u.get("OrganizationId"));
                a.add("Password", u.get("Password"));
                a.add("Devices", new JsonArray());
                a.add("MutedUsers", new JsonArray());
                a.add("MutedGroups", new JsonArray());
                a.add("AssignedContacts", new JsonArray());
                a.add("FocusContact", com.google.gson.JsonNull.INSTANCE);
                ptt.getAsJsonArray("Accounts").add(a);
            }
            server.save();
        }
    }

    // ---------------------------------------------------------------- data

    JsonObject account(long userId) {
        for (JsonElement e : ptt.getAsJsonArray("Accounts")) {
            if (e.getAsJsonObject().get("UserId").getAsLong() == userId) return e.getAsJsonObject();
        }
        return null;
    }

    /** The organisation's push-to-talk settings of seed.json, or an empty object. */
    private JsonObject orgConfig(long orgId) {
        for (JsonElement e : seed.getAsJsonArray("Organizations")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("OrganizationId").getAsLong() == orgId && o.has("PushToTalk")) return o.getAsJsonObject("PushToTalk");
        }
        return new JsonObject();
    }

    private String tenantOf(long orgId) {
        JsonObject c = orgConfig(orgId);
        return c.has("TenantId") ? c.get("TenantId").getAsString() : SIGN_IN_TENANT;
    }

    private boolean tenantExists(String tenant) {
        if (SIGN_IN_TENANT.equals(tenant)) return true;
        for (JsonElement e : seed.getAsJsonArray("Organizations")) {
            if (tenant.equals(tenantOf(e.getAsJsonObject().get("OrganizationId").getAsLong()))) return true;
        }
        return false;
    }

    private JsonObject userByAccountName(String name) {
        if (name == null) return null;
        String n = name.trim();
        if (n.matches("\\d+")) {
            JsonObject u = server.find("Users", "UserId", Long.parseLong(n));
            if (u != null) return u;
        }
        return server.userByName(n);
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Req {
        final HttpExchange ex;
        final String method;
        final List<String> seg;
        final String body;
        JsonObject session;
        JsonObject user;

        Req(HttpExchange ex, List<String> seg, String body) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.seg = seg;
            this.body = body;
        }

        String seg(int i) { return i < seg.size() ? seg.get(i) : ""; }

        long userId() { return user.get("UserId").getAsLong(); }

        long orgId() { return user.get("OrganizationId").getAsLong(); }
    }

    private static final class Out {
        final int status;
        final JsonElement json;

        Out(int status, JsonElement json) {
            this.status = status;
            this.json = json;
        }
    }

    private static Out ok(JsonElement json) { return new Out(200, json); }

    private static Out noContent() { return new Out(204, null); }

    private static Out error(int status, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return new Out(status, o);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.equals(PREFIX) || path.startsWith(PREFIX + "/")) path = path.substring(PREFIX.length());
            List<String> seg = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) && raw.length > 0) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                    raw = in.readAllBytes();
                }
            }
            Req req = new Req(ex, seg, new String(raw, StandardCharsets.UTF_8));
            Out out;
            synchronized (server) {
                out = dispatch(req);
                if (!"GET".equals(req.method)) server.save();
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + out.status);
            byte[] body = out.json == null ? new byte[0] : ResponderServer.WIRE.toJson(out.json).getBytes(StandardCharsets.UTF_8);
            ResponderServer.send(ex, out.status, body, "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            byte[] msg = ResponderServer.WIRE.toJson(error(500, "server_error", String.valueOf(e)).json).getBytes(StandardCharsets.UTF_8);
            ResponderServer.send(ex, 500, msg, "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private Out dispatch(Req r) throws IOException {
        String s0 = r.seg(0);
        int n = r.seg.size();
        // calls made without a token
        if (s0.equals("oidc") && n == 3 && r.seg(2).equals("token")) {
            return "POST".equals(r.method) ? token(r, r.seg(1)) : error(405, "invalid_request", "POST only");
        }
        if (s0.equals("tenant") && "GET".equals(r.method)) {
            if (n == 3 && r.seg(1).equals("org")) return orgTenant(r);
            if (n == 2) return tenant(r, r.seg(1));
        }
        String denied = authorize(r);
        if (denied != null) return error(401, "invalid_token", denied);
        switch (s0) {
            case "users":
                if (n == 2 && r.seg(1).equals("getMyProfile") && "GET".equals(r.method)) return profile(r);
                if (n == 3 && r.seg(1).equals("mute") && "PUT".equals(r.method)) return mute(r, "MutedUsers");
                if (n == 3 && r.seg(1).equals("assign") && "POST".equals(r.method)) return assign(r);
                if (n == 3 && r.seg(1).equals("focus") && ("PUT".equals(r.method) || "DELETE".equals(r.method))) return focus(r);
                break;
            case "groups":
                if (n == 2 && r.seg(1).equals("muted") && "GET".equals(r.method)) return mutedGroups(r);
                if (n == 3 && r.seg(1).equals("mute") && "PUT".equals(r.method)) return mute(r, "MutedGroups");
                break;
            case "device":
                if (n == 2 && r.seg(1).equals("myDevice") && "POST".equals(r.method)) return registerDevice(r);
                break;
            case "team":
                if (n == 3 && r.seg(1).equals("user") && "GET".equals(r.method)) return team(r, r.seg(2));
                break;
            case "organizations":
                if (n == 3 && "GET".equals(r.method)) {
                    Out wrongOrg = checkOrg(r, r.seg(1));
                    if (wrongOrg != null) return wrongOrg;
                    switch (r.seg(2)) {
                        case "userTypes": return userTypes(r);
                        case "incident-settings": return incidentSettings(r);
                        case "safe-worker-status": return safeWorkerStatuses(r);
                        default: break;
                    }
                }
                break;
            case "task":
                if ("GET".equals(r.method) && n == 3 && r.seg(1).equals("draft")) return draftTasks(r, r.seg(2));
                if ("GET".equals(r.method) && n == 2) return task(r, r.seg(1));
                break;
            case "maps":
                if (n == 1 && "GET".equals(r.method)) return maps(r);
                break;
            case "indoor_hotspot":
                if (n == 3 && r.seg(1).equals("org") && "GET".equals(r.method)) {
                    Out wrongOrg = checkOrg(r, r.seg(2));
                    return wrongOrg != null ? wrongOrg : hotspots(r);
                }
                break;
            case "general":
                if (n == 3 && r.seg(1).equals("version") && "GET".equals(r.method)) return version(r, r.seg(2));
                break;
            case "event_reporter":
                if (n == 1 && "POST".equals(r.method)) return events(r);
                break;
            default:
                break;
        }
        return error(404, "not_found", "Not served by the stand-in: " + r.method + " " + r.ex.getRequestURI().getPath());
    }

    // ---------------------------------------------------------------- tokens

    /** Finds the live session of the bearer access token; returns why not when there is none. */
    private String authorize(Req r) {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return "Bearer token missing";
        String hash = ResponderServer.sha256(auth.substring(7).trim());
        long now = Instant.now().getEpochSecond();
        for (JsonElement e : ptt.getAsJsonArray("Sessions")) {
            JsonObject s = e.getAsJsonObject();
            if (!s.get("AccessTokenHash").getAsString().equals(hash)) continue;
            if (s.get("AccessExpires").getAsLong() <= now) return "Token expired";
            r.session = s;
            r.user = server.find("Users", "UserId", s.get("UserId").getAsLong());
            return r.user == null ? "The token's user no longer exists" : null;
        }
        return "Unknown token";
    }

    private Out checkOrg(Req r, String org) {
        if (org.matches("\\d+") && Long.parseLong(org) == r.orgId()) return null;
        return error(403, "forbidden", "The token does not belong to organisation " + org);
    }

    private static Map<String, String> form(String body) {
        return ResponderServer.parseQuery(body);
    }

    /** POST oidc/<tenant>/token: the password, refresh_token and token-exchange grants. */
    private Out token(Req r, String tenant) {
        if (!tenantExists(tenant)) return error(404, "not_found", "No tenant " + tenant);
        Map<String, String> f = form(r.body);
        String grant = f.getOrDefault("grant_type", "");
        String clientId = f.get("client_id");
        if (clientId == null || clientId.isBlank()) return error(400, "invalid_request", "client_id is missing");
        long now = Instant.now().getEpochSecond();
        JsonObject user;
        switch (grant) {
            case "password": {
                user = userByAccountName(f.get("username"));
                JsonObject account = user == null ? null : account(user.get("UserId").getAsLong());
                String password = f.getOrDefault("password", "");
                if (account == null || !MessageDigest.isEqual(account.get("Password").getAsString().getBytes(StandardCharsets.UTF_8),
                        password.getBytes(StandardCharsets.UTF_8))) {
                    return error(401, "invalid_grant", "Invalid user credentials");
                }
                if (!SIGN_IN_TENANT.equals(tenant) && !tenant.equals(tenantOf(user.get("OrganizationId").getAsLong()))) {
                    return error(401, "invalid_grant", "The user does not belong to tenant " + tenant);
                }
                break;
            }
            case "refresh_token": {
                String refresh = f.get("refresh_token");
                JsonObject s = refresh == null ? null : sessionBy("RefreshTokenHash", ResponderServer.sha256(refresh));
                if (s == null || s.get("RefreshExpires").getAsLong() <= now) return error(400, "invalid_grant", "Invalid refresh token");
                if (!s.get("Tenant").getAsString().equals(tenant)) return error(400, "invalid_grant", "Refresh token of another tenant");
                if (!s.get("ClientId").getAsString().equals(clientId)) return error(400, "invalid_grant", "Refresh token of another client");
                user = server.find("Users", "UserId", s.get("UserId").getAsLong());
                ptt.getAsJsonArray("Sessions").remove(s);
                if (user == null) return error(400, "invalid_grant", "The user no longer exists");
                break;
            }
            case TOKEN_EXCHANGE: {
                String subject = f.get("subject_token");
                String issuer = f.getOrDefault("subject_issuer", "");
                JsonObject s = subject == null ? null : sessionBy("AccessTokenHash", ResponderServer.sha256(subject));
                if (s == null || s.get("AccessExpires").getAsLong() <= now) return error(400, "invalid_token", "Invalid subject token");
                if (!(s.get("Tenant").getAsString() + "-realm").equals(issuer)) {
                    return error(400, "invalid_request", "The subject token was not issued by " + issuer);
                }
                user = server.find("Users", "UserId", s.get("UserId").getAsLong());
                if (user == null) return error(400, "invalid_token", "The user no longer exists");
                if (!tenant.equals(tenantOf(user.get("OrganizationId").getAsLong()))) {
                    return error(403, "access_denied", "The user does not belong to tenant " + tenant);
                }
                break;
            }
            default:
                return error(400, "unsupported_grant_type", "Grant type '" + grant + "' is not served");
        }
        return ok(issue(r, user, tenant, clientId, f.getOrDefault("scope", "openid offline_access")));
    }

    private JsonObject sessionBy(String key, String hash) {
        for (JsonElement e : ptt.getAsJsonArray("Sessions")) {
            if (e.getAsJsonObject().get(key).getAsString().equals(hash)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A new session: access and refresh tokens, and an id_token carrying what the SDK reads (JDTData). */
    private JsonObject issue(Req r, JsonObject user, String tenant, String clientId, String scope) {
        long now = Instant.now().getEpochSecond();
        long userId = user.get("UserId").getAsLong();
        long orgId = user.get("OrganizationId").getAsLong();
        String access = ResponderServer.randomToken(32);
        String refresh = ResponderServer.randomToken(32);
        String sessionState = ResponderServer.randomToken(12);
        JsonArray sessions = ptt.getAsJsonArray("Sessions");
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (sessions.get(i).getAsJsonObject().get("RefreshExpires").getAsLong() <= now) sessions.remove(i);
        }
        JsonObject s = new JsonObject();
        s.addProperty("AccessTokenHash", ResponderServer.sha256(access));
        s.addProperty("RefreshTokenHash", ResponderServer.sha256(refresh));
        s.addProperty("UserId", userId);
        s.addProperty("OrganizationId", orgId);
        s.addProperty("Tenant", tenant);
        s.addProperty("ClientId", clientId);
        s.addProperty("SessionState", sessionState);
        s.addProperty("Issued", ResponderServer.ISO.format(Instant.ofEpochSecond(now)));
        s.addProperty("AccessExpires", now + ACCESS_SECONDS);
        // A user with logoutAfter (minutes) is signed out once idle that long: the session is no longer refreshed.
        long refreshSeconds = user.has("LogoutAfter") ? user.get("LogoutAfter").getAsLong() * 60 : REFRESH_SECONDS;
        s.addProperty("RefreshExpires", now + refreshSeconds);
        ptt.getAsJsonArray("Sessions").add(s);

        JsonObject account = account(userId);
        String shortToken = ResponderServer.randomToken(9);
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", baseUrl(r) + PREFIX + "/oidc/" + tenant);
        claims.addProperty("sub", Long.toString(userId));
        claims.addProperty("aud", clientId);
        claims.addProperty("azp", clientId);
        claims.addProperty("typ", "ID");
        claims.addProperty("iat", now);
        claims.addProperty("auth_time", now);
        claims.addProperty("exp", now + ACCESS_SECONDS);
        claims.addProperty("jti", ResponderServer.randomToken(12));
        claims.addProperty("at_hash", atHash(access));
        claims.addProperty("acr", "1");
        claims.addProperty("session_state", sessionState);
        claims.addProperty("sid", sessionState);
        claims.addProperty("userId", Long.toString(userId));
        claims.addProperty("orgId", Long.toString(orgId));
        claims.add("xmppPassword", account.get("Password"));
        claims.add("sipPassword", account.get("Password"));
        claims.addProperty("short_token", shortToken);
        JsonObject cfg = orgConfig(orgId);
        if (cfg.has("MapboxToken")) claims.add("mapboxToken", cfg.get("MapboxToken"));
        s.addProperty("ShortTokenHash", ResponderServer.sha256(shortToken));

        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("expires_in", ACCESS_SECONDS);
        o.addProperty("refresh_expires_in", refreshSeconds);
        o.addProperty("refresh_token", refresh);
        o.addProperty("token_type", "Bearer");
        o.addProperty("id_token", jwt(claims));
        o.addProperty("session_state", sessionState);
        o.addProperty("scope", scope);
        return o;
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String jwt(JsonObject claims) {
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64(ResponderServer.WIRE.toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ptt.get("SigningKey").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return head + "." + body + "." + b64(mac.doFinal((head + "." + body).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** OpenID's at_hash: the left half of the access token's SHA-256, base64url. */
    private static String atHash(String accessToken) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII));
            byte[] half = new byte[d.length / 2];
            System.arraycopy(d, 0, half, 0, half.length);
            return b64(half);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- tenants

    private static String baseUrl(Req r) {
        return (r.ex instanceof HttpsExchange ? "https://" : "http://") + authority(r.ex);
    }

    static String authority(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) {
            host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
        }
        return host;
    }

    /** The host part of the address the client reached this server at. */
    static String hostOf(String authority) {
        if (authority.startsWith("[")) return authority.substring(0, authority.indexOf(']') + 1);
        int colon = authority.lastIndexOf(':');
        return colon < 0 ? authority : authority.substring(0, colon);
    }

    /** The XMPP host to hand out: --xmpp-host, or the host the client reached this server at. */
    String xmppHost(HttpExchange ex) {
        return xmppHost != null ? xmppHost : hostOf(authority(ex));
    }

    /** The tenant's addresses (OrganizationUrlsResponse), without scheme as the SDK adds "https://". */
    JsonObject tenantUrls(HttpExchange ex, String tenant) {
        String here = authority(ex);
        JsonObject o = new JsonObject();
        o.addProperty("tenant_id", tenant);
        o.addProperty("openid", here + PREFIX + "/oidc/" + tenant + "/");
        o.addProperty("auth", here + PREFIX + "/");
        o.addProperty("wss", here + PREFIX + "/");
        o.addProperty("wss_read_only", here + PREFIX + "/");
        o.addProperty("sip", hostOf(here));
        o.addProperty("xmpp", xmppHost(ex));
        o.addProperty("recording", here + PREFIX + "/");
        o.addProperty("realm", tenant + "-realm");
        o.addProperty("api", here + PREFIX + "/");
        o.addProperty("speed_test", here + PREFIX + "/");
        return o;
    }

    private Out tenant(Req r, String tenant) {
        if (!tenantExists(tenant)) return error(404, "not_found", "No tenant " + tenant);
        return ok(tenantUrls(r.ex, tenant));
    }

    private Out orgTenant(Req r) {
        String org = r.seg(2);
        if (!org.matches("\\d+") || server.org(Long.parseLong(org)) == null) return error(404, "not_found", "No organisation " + org);
        return ok(tenantUrls(r.ex, tenantOf(Long.parseLong(org))));
    }

    // ---------------------------------------------------------------- profile, device, team

    private static String displayName(JsonObject u) {
        return (u.get("FirstName").getAsString() + " " + u.get("LastName").getAsString()).trim();
    }

    private JsonObject groupOf(JsonObject user) {
        JsonObject org = server.org(user.get("OrganizationId").getAsLong());
        if (org == null || !org.has("Groups")) return null;
        for (JsonElement g : org.getAsJsonArray("Groups")) {
            if (g.getAsJsonObject().getAsJsonArray("Members").contains(user.get("UserId"))) return g.getAsJsonObject();
        }
        return null;
    }

    /** GET /users/getMyProfile/: the token's user as the SDK's Account reads it. */
    private Out profile(Req r) {
        JsonObject u = r.user;
        JsonObject a = new JsonObject();
        a.addProperty("userId", Long.toString(r.userId()));
        a.addProperty("displayName", displayName(u));
        if (u.has("Phone")) a.add("phoneNumber", u.get("Phone"));
        if (u.has("Email")) a.add("email", u.get("Email"));
        if (u.has("ProfileName")) a.add("userRole", u.get("ProfileName"));
        if (u.has("ProfileId")) a.addProperty("userTypeId", u.get("ProfileId").getAsString());
        if (u.has("PictureUrl")) a.add("userPicture", u.get("PictureUrl"));
        if (u.has("LogoutAfter")) a.add("logoutAfter", u.get("LogoutAfter"));
        JsonObject group = groupOf(u);
        if (group != null) {
            a.addProperty("department", group.get("GroupId").getAsString());
            a.add("departmentName", group.get("GroupName"));
        }
        return ok(a);
    }

    /** POST /device/myDevice: the device's details, kept by its uuid on the user's account. */
    private Out registerDevice(Req r) {
        JsonObject device = JsonParser.parseString(r.body.isBlank() ? "{}" : r.body).getAsJsonObject();
        if (!device.has("uuid") || device.get("uuid").isJsonNull()) return error(400, "invalid_request", "uuid is missing");
        JsonArray devices = account(r.userId()).getAsJsonArray("Devices");
        for (JsonElement e : devices) {
            if (e.getAsJsonObject().get("uuid").equals(device.get("uuid"))) {
                devices.remove(e);
                break;
            }
        }
        device.addProperty("registeredAt", ResponderServer.ISO.format(Instant.now()));
        devices.add(device);
        return noContent();
    }

    /** GET /team/user/<userId>: the seed group the user belongs to, as TeamForUser. */
    private Out team(Req r, String userId) {
        JsonObject u = userId.matches("\\d+") ? server.find("Users", "UserId", Long.parseLong(userId)) : null;
        if (u == null || u.get("OrganizationId").getAsLong() != r.orgId()) return error(404, "not_found", "No user " + userId);
        JsonObject group = groupOf(u);
        if (group == null) return error(404, "not_found", "User " + userId + " is in no team");
        JsonObject t = new JsonObject();
        t.addProperty("team_id", group.get("GroupId").getAsString());
        t.add("display_name", group.get("GroupName"));
        t.addProperty("organization_id", Long.toString(r.orgId()));
        JsonArray leaders = group.has("Leaders") ? group.getAsJsonArray("Leaders") : new JsonArray();
        JsonArray members = new JsonArray();
        for (JsonElement m : group.getAsJsonArray("Members")) {
            JsonObject mu = server.find("Users", "UserId", m.getAsLong());
            if (mu == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("user_id", m.getAsString());
            o.addProperty("display_name", displayName(mu));
            o.addProperty("is_leader", leaders.contains(m));
            members.add(o);
        }
        t.add("members", members);
        return ok(t);
    }

    // ---------------------------------------------------------------- mute, assign, focus

    private Out mute(Req r, String list) {
        JsonObject req = JsonParser.parseString(r.body.isBlank() ? "{}" : r.body).getAsJsonObject();
        if (!req.has("mute")) return error(400, "invalid_request", "mute is missing");
        String contact = r.seg(2);
        if ("MutedGroups".equals(list) ? !groupExists(r.orgId(), contact) : !userInOrg(r.orgId(), contact)) {
            return error(404, "not_found", "No such contact " + contact);
        }
        JsonArray muted = account(r.userId()).getAsJsonArray(list);
        JsonElement id = new com.google.gson.JsonPrimitive(contact);
        muted.remove(id);
        if (req.get("mute").getAsBoolean()) muted.add(id);
        return noContent();
    }

    private Out mutedGroups(Req r) {
        return ok(account(r.userId()).getAsJsonArray("MutedGroups").deepCopy());
    }

    private Out assign(Req r) {
        String contact = r.seg(2);
        if (!userInOrg(r.orgId(), contact) && !groupExists(r.orgId(), contact)) return error(404, "not_found", "No such contact " + contact);
        JsonArray assigned = account(r.userId()).getAsJsonArray("AssignedContacts");
        JsonElement id = new com.google.gson.JsonPrimitive(contact);
        if (!assigned.contains(id)) assigned.add(id);
        return noContent();
    }

    private Out focus(Req r) {
        String contact = r.seg(2);
        JsonObject a = account(r.userId());
        if ("PUT".equals(r.method)) {
            if (!userInOrg(r.orgId(), contact) && !groupExists(r.orgId(), contact)) return error(404, "not_found", "No such contact " + contact);
            a.addProperty("FocusContact", contact);
            return noContent();
        }
        if (a.get("FocusContact").isJsonNull() || !a.get("FocusContact").getAsString().equals(contact)) {
            return error(404, "not_found", "Contact " + contact + " is not in focus");
        }
        a.add("FocusContact", com.google.gson.JsonNull.INSTANCE);
        return noContent();
    }

    private boolean userInOrg(long orgId, String id) {
        JsonObject u = id.matches("\\d+") ? server.find("Users", "UserId", Long.parseLong(id)) : null;
        return u != null && u.get("OrganizationId").getAsLong() == orgId;
    }

    private boolean groupExists(long orgId, String id) {
        JsonObject org = server.org(orgId);
        if (org == null || !org.has("Groups")) return false;
        for (JsonElement g : org.getAsJsonArray("Groups")) {
            if (g.getAsJsonObject().get("GroupId").getAsString().equals(id)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- organisation settings

    /** The user types: the profiles of the organisation's users. */
    private Out userTypes(Req r) {
        JsonArray types = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonElement e : server.list("Users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("OrganizationId").getAsLong() != r.orgId() || !u.has("ProfileId")) continue;
            String id = u.get("ProfileId").getAsString();
            if (seen.contains(id)) continue;
            seen.add(id);
            JsonObject t = new JsonObject();
            t.addProperty("id", id);
            t.add("display_name", u.get("ProfileName"));
            t.addProperty("is_default", seen.size() == 1);
            types.add(t);
        }
        JsonObject o = new JsonObject();
        o.add("user_types", types);
        return ok(o);
    }

    private JsonArray configList(long orgId, String name) {
        JsonObject c = orgConfig(orgId);
        return c.has(name) ? c.getAsJsonArray(name).deepCopy() : new JsonArray();
    }

    private Out incidentSettings(Req r) {
        JsonObject o = new JsonObject();
        o.add("resolutions", configList(r.orgId(), "Resolutions"));
        o.add("incident_statuses", configList(r.orgId(), "IncidentStatuses"));
        return ok(o);
    }

    private Out safeWorkerStatuses(Req r) {
        JsonObject o = new JsonObject();
        o.add("statuses", configList(r.orgId(), "SafeWorkerStatuses"));
        return ok(o);
    }

    private Out maps(Req r) {
        JsonArray maps = configList(r.orgId(), "Maps");
        for (JsonElement m : maps) m.getAsJsonObject().addProperty("organizationId", Long.toString(r.orgId()));
        return ok(maps);
    }

    private Out hotspots(Req r) {
        JsonObject o = new JsonObject();
        o.add("indoor_hotspots", configList(r.orgId(), "IndoorHotspots"));
        return ok(o);
    }

    /** Tasks are the organisation's PushToTalk.Tasks of seed.json (the SDK only reads them). */
    private Out task(Req r, String id) {
        for (JsonElement e : configList(r.orgId(), "Tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("id") && t.get("id").getAsString().equals(id)) return ok(t);
        }
        return error(404, "not_found", "No task " + id);
    }

    private Out draftTasks(Req r, String userId) {
        if (!userId.equals(Long.toString(r.userId()))) return error(403, "forbidden", "Drafts are the signed-in user's only");
        JsonArray out = new JsonArray();
        for (JsonElement e : configList(r.orgId(), "Tasks")) {
            JsonObject t = e.getAsJsonObject();
            boolean draft = t.has("status") && "draft".equalsIgnoreCase(t.get("status").getAsString());
            boolean mine = t.has("created_by") && t.getAsJsonObject("created_by").has("user_id")
                    && t.getAsJsonObject("created_by").get("user_id").getAsString().equals(userId);
            if (draft && mine) out.add(t);
        }
        return ok(out);
    }

    /** GET /general/version/<appName>: minimumCode and latestCode as the seed publishes them for the app. */
    private Out version(Req r, String appName) {
        JsonObject c = orgConfig(r.orgId());
        JsonObject versions = c.has("AppVersions") ? c.getAsJsonObject("AppVersions") : new JsonObject();
        if (!versions.has(appName)) return error(404, "not_found", "No versions published for " + appName);
        return ok(versions.get(appName).deepCopy());
    }

    // ---------------------------------------------------------------- events

    /** POST /event_reporter/: a JSON array of events (maybe gzipped), appended to <data>/ptt-events.jsonl. */
    private Out events(Req r) throws IOException {
        JsonElement body = JsonParser.parseString(r.body.isBlank() ? "[]" : r.body);
        if (!body.isJsonArray()) return error(400, "invalid_request", "A JSON array of events is expected");
        StringBuilder lines = new StringBuilder();
        String now = ResponderServer.ISO.format(Instant.now());
        for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject ev = e.getAsJsonObject().deepCopy();
            ev.addProperty("received_user_id", Long.toString(r.userId()));
            ev.addProperty("received_org_id", Long.toString(r.orgId()));
            ev.addProperty("received_at", now);
            lines.append(ResponderServer.WIRE.toJson(ev)).append('\n');
        }
        Path file = server.dataDir.resolve("ptt-events.jsonl");
        if (lines.length() > 0) Files.writeString(file, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return noContent();
    }
}
