/*
 * STAND-IN, NOT THE REAL SERVICE: the responder server's SOS video calls (the app's
 * controllers/videocontroller/VideoDriver) and, on the same ports, the video platform's archive calls
 * that the app makes itself (the platform's server can't be had here).
 *
 *   GET  OpenTok/InitSession?userId=      a new video session for the user: the organisation's
 *        project key (apiKey, a number) and secret, made on first use, and the session's SessionId and
 *        TokenId; kept in state.json under "OpenTok".
 *   POST OpenTok/SetArchiveToIncident     {UserId, OrgId, SessionId, TokenId, IncidentId, ArchiveId}: an
 *        archive of one of the caller's sessions linked to an incident of the organisation, kept in the
 *        incident's "VideoArchives".
 *   POST /v2/partner/<apiKey>/archive     {sessionId, name, ...} with X-TB-PARTNER-AUTH "<apiKey>:<secret>":
 *        starts an archive of a session handed out under that key (404 for another); 409 while one of
 *        the session runs. Replies the archive with its "id".
 *   POST /v2/partner/<apiKey>/archive/<id>/stop   stops a started archive (409 when it is not running).
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.UUID;

final class OpenTokRoutes {

    static final String ARCHIVE_PATH = "/v2/partner/";

    private static final SecureRandom RANDOM = new SecureRandom();

    private OpenTokRoutes() {
    }

    /** state.json's "OpenTok": Projects (one an organisation), Sessions and Archives. */
    private static JsonArray kept(ResponderServer server, String name) {
        if (!server.state.has("OpenTok")) server.state.add("OpenTok", new JsonObject());
        JsonObject all = server.state.getAsJsonObject("OpenTok");
        if (!all.has(name)) all.add(name, new JsonArray());
        return all.getAsJsonArray(name);
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    static ResponderServer.Reply initSession(ResponderServer server, ResponderServer.Call call) {
        String userId = call.q("userId");
        JsonObject user = userId != null && userId.matches("\\d+") ? server.find("Users", "UserId", Long.parseLong(userId)) : null;
        if (user == null || user.get("OrganizationId").getAsLong() != call.orgId()) return ResponderServer.Reply.error(404, "No user " + userId);
        JsonArray projects = kept(server, "Projects");
        JsonObject project = find(projects, "OrganizationId", Long.toString(call.orgId()));
        if (project == null) {
            project = new JsonObject();
            project.addProperty("OrganizationId", call.orgId());
            project.addProperty("ApiKey", 40000000 + RANDOM.nextInt(10000000));
            project.addProperty("ApiSecret", ResponderServer.randomToken(20));
            projects.add(project);
        }
        JsonObject session = new JsonObject();
        session.addProperty("SessionId", "2_MX4" + project.get("ApiKey").getAsString() + "-" + ResponderServer.randomToken(18));
        session.addProperty("TokenId", "T1==" + ResponderServer.randomToken(32));
        session.add("ApiKey", project.get("ApiKey"));
        session.add("UserId", user.get("UserId"));
        kept(server, "Sessions").add(session);
        JsonObject o = new JsonObject();
        o.add("apiKey", project.get("ApiKey"));
        o.add("apiSecret", project.get("ApiSecret"));
        JsonObject handed = new JsonObject();
        handed.add("SessionId", session.get("SessionId"));
        handed.add("TokenId", session.get("TokenId"));
        o.add("session", handed);
        return ResponderServer.Reply.ok(o);
    }

    static ResponderServer.Reply setArchiveToIncident(ResponderServer server, ResponderServer.Call call) {
        JsonObject req = call.json();
        String archiveId = req.has("ArchiveId") ? req.get("ArchiveId").getAsString() : "";
        JsonObject archive = find(kept(server, "Archives"), "id", archiveId);
        JsonObject session = archive == null ? null : find(kept(server, "Sessions"), "SessionId", archive.get("sessionId").getAsString());
        if (session == null || session.get("UserId").getAsLong() != call.userId()
                || !session.get("SessionId").equals(req.get("SessionId")) || !session.get("TokenId").equals(req.get("TokenId"))) {
            return ResponderServer.Reply.error(404, "No archive " + archiveId + " of the caller's session");
        }
        JsonObject incident = req.has("IncidentId") ? server.find("Incidents", "IncidentId", req.get("IncidentId").getAsLong()) : null;
        if (incident == null || incident.get("OrganizationId").getAsLong() != call.orgId()) return ResponderServer.Reply.error(404, "No incident " + req.get("IncidentId"));
        if (!incident.has("VideoArchives")) incident.add("VideoArchives", new JsonArray());
        JsonObject link = new JsonObject();
        for (String k : new String[]{"ArchiveId", "SessionId", "UserId"}) link.add(k, req.get(k));
        link.addProperty("Time", ResponderServer.ISO.format(Instant.now()));
        incident.getAsJsonArray("VideoArchives").add(link);
        return ResponderServer.Reply.ok(new JsonObject());
    }

    /** The platform's archive calls: /v2/partner/<apiKey>/archive[/<id>/stop]. */
    static void archive(ResponderServer server, HttpExchange ex, String path, String body) throws IOException {
        ResponderServer.Reply reply = archiveReply(server, ex, path.substring(ARCHIVE_PATH.length()).split("/"), body);
        server.save();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        ResponderServer.send(ex, reply.status, reply.body.getBytes(StandardCharsets.UTF_8), reply.contentType);
    }

    private static ResponderServer.Reply archiveReply(ResponderServer server, HttpExchange ex, String[] seg, String body) {
        JsonObject project = find(kept(server, "Projects"), "ApiKey", seg[0]);
        String auth = ex.getRequestHeaders().getFirst("X-TB-PARTNER-AUTH");
        if (project == null || !(seg[0] + ":" + project.get("ApiSecret").getAsString()).equals(auth)) {
            return ResponderServer.Reply.error(403, "Authentication failed");
        }
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod()) || seg.length < 2 || !seg[1].equals("archive")) {
            return ResponderServer.Reply.error(404, "Not served by the stand-in");
        }
        JsonArray archives = kept(server, "Archives");
        if (seg.length == 4 && seg[3].equals("stop")) {
            JsonObject archive = find(archives, "id", seg[2]);
            if (archive == null || !archive.get("partnerId").getAsString().equals(seg[0])) return ResponderServer.Reply.error(404, "No archive " + seg[2]);
            if (!archive.get("status").getAsString().equals("started")) return ResponderServer.Reply.error(409, "The archive is not being recorded");
            archive.addProperty("status", "stopped");
            archive.addProperty("stoppedAt", Instant.now().toEpochMilli());
            return ResponderServer.Reply.ok(archive);
        }
        JsonObject req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String sessionId = req.has("sessionId") ? req.get("sessionId").getAsString() : "";
        JsonObject session = find(kept(server, "Sessions"), "SessionId", sessionId);
        if (session == null || !session.get("ApiKey").getAsString().equals(seg[0])) return ResponderServer.Reply.error(404, "No session " + sessionId);
        for (JsonElement e : archives) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("sessionId").getAsString().equals(sessionId) && a.get("status").getAsString().equals("started")) {
                return ResponderServer.Reply.error(409, "The session is already being recorded");
            }
        }
        JsonObject archive = new JsonObject();
        archive.addProperty("id", UUID.randomUUID().toString());
        archive.addProperty("partnerId", seg[0]);
        archive.addProperty("sessionId", sessionId);
        archive.add("name", req.get("name"));
        archive.add("outputMode", req.get("outputMode"));
        archive.addProperty("status", "started");
        archive.addProperty("createdAt", Instant.now().toEpochMilli());
        archives.add(archive);
        return ResponderServer.Reply.ok(archive);
    }
}
