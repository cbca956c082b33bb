package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import responderstub.ResponderServer.Call;
import responderstub.ResponderServer.Reply;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

/**
 * Stand-in for the responder server's asset calls (not the real service): the organisation's assets
 * and asset types (seed.json's "Assets", "AssetTypes"), the search by text or by an uploaded image,
 * asset upserts, the users' records and activity logs, and the actions logged on an asset. What the
 * app sends is kept in the organisation's state.
 */
final class AssetRoutes {
    private AssetRoutes() {}

    private static JsonArray orgList(ResponderServer s, Call call, String name) {
        JsonObject org = s.org(call.orgId());
        if (!org.has(name)) org.add(name, new JsonArray());
        return org.getAsJsonArray(name);
    }

    private static JsonObject asset(ResponderServer s, Call call, long id, String externalId) {
        for (JsonElement e : orgList(s, call, "Assets")) {
            JsonObject a = e.getAsJsonObject();
            if (externalId != null ? externalId.equalsIgnoreCase(str(a, "AssetExternalId")) : a.get("AssetId").getAsLong() == id) return a;
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** An asset as the app reads it: without the stored picture bytes. */
    private static JsonObject view(JsonObject a, int source) {
        JsonObject o = a.deepCopy();
        o.remove("Picture");
        o.addProperty("AssetSource", source);
        return o;
    }

    private static JsonObject page(JsonArray items) {
        JsonObject o = new JsonObject();
        o.addProperty("Total", items.size());
        o.add("Assets", items);
        return o;
    }

    /** assets/search?text=: assets whose name, alias or external id holds the text, and users whose name does;
     *  with bitwiseAssetSearchSource=4 and the URL of an image uploaded here, the match is the asset with that picture
     *  (the free search's other texts are searched as text). */
    static Reply search(ResponderServer s, Call call) throws IOException {
        String text = call.q("text") == null ? "" : call.q("text").trim().toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        byte[] image = "4".equals(call.q("bitwiseAssetSearchSource")) ? uploaded(s, text) : null;
        if (image != null) {
            for (JsonElement e : orgList(s, call, "Assets")) {
                JsonObject a = e.getAsJsonObject();
                if (!a.has("Picture") || !Arrays.equals(Base64.getMimeDecoder().decode(str(a, "Picture")), image)) continue;
                // Only the same picture matches, so every match is an exact one.
                JsonObject match = view(a, 0);
                JsonObject external = new JsonObject();
                external.addProperty("scoreVal", "High");
                external.addProperty("scoreNum", 1.0);
                external.addProperty("comments", str(a, "Comment"));
                JsonArray images = new JsonArray();
                images.add(text);
                external.add("images", images);
                external.add("watchlists", new JsonArray());
                external.add("dynamicFields", new JsonArray());
                match.add("ExternalData", external);
                found.add(match);
            }
            return found.isEmpty() ? Reply.error(404, "No asset matches the image") : Reply.ok(page(found));
        }
        if (text.isEmpty()) return Reply.ok(page(found));
        for (JsonElement e : orgList(s, call, "Assets")) {
            JsonObject a = e.getAsJsonObject();
            for (String key : new String[]{"DisplayName", "AssetAlias", "AssetExternalId"}) {
                if (str(a, key).toLowerCase(Locale.ROOT).contains(text)) { found.add(view(a, 0)); break; }
            }
        }
        for (JsonElement e : s.list("Users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("OrganizationId").getAsLong() != call.orgId()) continue;
            String name = (str(u, "FirstName") + " " + str(u, "LastName") + " " + str(u, "UserName")).toLowerCase(Locale.ROOT);
            if (name.contains(text)) found.add(user(s, call, u, 1));
        }
        return Reply.ok(page(found));
    }

    /** The bytes of a file uploaded to this server, from its /files/<id>/<name> URL. */
    private static byte[] uploaded(ResponderServer s, String url) throws IOException {
        String path;
        try {
            path = URI.create(url).getPath();
        } catch (IllegalArgumentException notUrl) {
            return null;
        }
        String[] parts = path == null ? new String[0] : path.split("/");
        if (parts.length != 4 || !"files".equals(parts[1]) || !parts[2].matches("\\d+")) return null;
        Path dir = s.dataDir.resolve("files").resolve(parts[2]).normalize();
        Path file = dir.resolve(URLDecoder.decode(parts[3], StandardCharsets.UTF_8)).normalize();
        return file.getParent().equals(dir) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** A user as the lookup reads them, with the name of their policy (UserPolicyId) from the organisation's UserPolicies. */
    private static JsonObject user(ResponderServer s, Call call, JsonObject u, int source) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"UserId", "UserName", "FirstName", "LastName", "Email", "Phone", "ProfileName", "UserPolicyId"}) {
            if (u.has(key)) o.add(key, u.get(key));
        }
        for (JsonElement e : orgList(s, call, "UserPolicies")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "_id").equals(str(u, "UserPolicyId"))) o.add("PolicyName", p.getAsJsonObject("PolicyDetails").get("Name"));
        }
        o.addProperty("DisplayName", (str(u, "FirstName") + " " + str(u, "LastName")).trim());
        o.addProperty("AssetSource", source);
        return o;
    }

    /** Assets/Query?AssetId= or AssetExternalId=: that asset, else all of the organisation's. */
    static Reply query(ResponderServer s, Call call) {
        JsonArray found = new JsonArray();
        String ext = call.q("AssetExternalId");
        String id = call.q("AssetId");
        if (ext != null || id != null) {
            JsonObject a = asset(s, call, id == null ? -1 : Long.parseLong(id), ext);
            if (a != null) found.add(view(a, 4));
        } else {
            for (JsonElement e : orgList(s, call, "Assets")) found.add(view(e.getAsJsonObject(), 4));
        }
        return Reply.ok(page(found));
    }

    static Reply queryTypes(ResponderServer s, Call call) {
        return Reply.ok(orgList(s, call, "AssetTypes"));
    }

    /** Assets/Upsert: a body's "Asset" (or the body itself) merged into the asset of its AssetId, or added as a new one. */
    static Reply upsert(ResponderServer s, Call call) throws IOException {
        JsonObject body = call.json();
        JsonObject sent = body.has("Asset") ? body.getAsJsonObject("Asset") : body;
        long id = sent.has("AssetId") ? sent.get("AssetId").getAsLong() : 0;
        JsonObject a = id > 0 ? asset(s, call, id, null) : null;
        if (a == null) {
            a = new JsonObject();
            long next = 7001;
            for (JsonElement e : orgList(s, call, "Assets")) next = Math.max(next, e.getAsJsonObject().get("AssetId").getAsLong() + 1);
            a.addProperty("AssetId", next);
            a.add("AssetActions", new JsonArray());
            orgList(s, call, "Assets").add(a);
        }
        for (String key : sent.keySet()) {
            if (key.equals("AssetEntities") && a.has(key)) a.getAsJsonArray(key).addAll(sent.getAsJsonArray(key));
            else if (!key.equals("AssetId")) a.add(key, sent.get(key));
        }
        s.save();
        JsonObject o = new JsonObject();
        o.add("AssetId", a.get("AssetId"));
        return Reply.ok(o);
    }

    /** User/DynamicQuery?UserId=: the user's record, or with Profile=MobileUserPolicy the user's policy. */
    static Reply dynamicQuery(ResponderServer s, Call call) {
        JsonArray out = new JsonArray();
        String id = call.q("UserId");
        JsonObject u = id == null ? null : s.find("Users", "UserId", Long.parseLong(id));
        if (u != null && u.get("OrganizationId").getAsLong() == call.orgId()) {
            boolean policy = "MobileUserPolicy".equalsIgnoreCase(call.q("Profile"));
            JsonObject o = user(s, call, u, policy ? 3 : 1);
            // The policy view names the user's contacts as the primary ones.
            if (policy) for (String key : new String[]{"Email", "Phone"}) {
                if (o.has(key)) o.add("Primary" + key, o.remove(key));
            }
            out.add(o);
        }
        return Reply.ok(out);
    }

    /** User/ActivityLog?UserId=: the actions the user logged, newest first. */
    static Reply activityLog(ResponderServer s, Call call) {
        long userId = Long.parseLong(call.q("UserId"));
        JsonArray items = new JsonArray();
        for (JsonElement e : orgList(s, call, "AssetActionLog")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("UpdatorUserId").getAsLong() == userId) items.add(a);
        }
        JsonArray newest = new JsonArray();
        for (int i = items.size() - 1; i >= 0; i--) newest.add(items.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("Total", newest.size());
        o.add("UserActivityLogItems", newest);
        return Reply.ok(o);
    }

    /** IncidentContactPersons/SetAction: an action logged on an asset, kept in the asset's AssetActions and the user's activity log. */
    static Reply setAction(ResponderServer s, Call call) throws IOException {
        JsonObject body = call.json();
        if (!body.has("AssetId")) return Reply.error(400, "AssetId is missing");
        JsonObject a = asset(s, call, body.get("AssetId").getAsLong(), null);
        if (a == null) return Reply.error(404, "No such asset");
        Instant time = Instant.now().minusSeconds(body.has("AgeInSeconds") ? body.get("AgeInSeconds").getAsLong() : 0);
        String comments = body.has("Comments") ? str(body, "Comments") : str(body, "ActionFreeText");
        JsonObject action = body.deepCopy();
        int type = body.has("ActionTypeGenericId") ? body.get("ActionTypeGenericId").getAsInt() : 0;
        action.addProperty("ActionGenericId", type);
        action.addProperty("ActionTypeId", type);
        action.addProperty("ActionTypeName", type == 8 ? "Log entry" : "Action");
        action.addProperty("ActionTime", ResponderServer.ISO.format(time));
        action.addProperty("Comments", comments);
        action.addProperty("ActionDescription", comments);
        // Where it was done: the street sent with it, else the asset's own.
        if (!body.has("Street")) action.addProperty("Street", str(a, "Street"));
        if (!a.has("AssetActions")) a.add("AssetActions", new JsonArray());
        a.getAsJsonArray("AssetActions").add(action);
        JsonObject log = new JsonObject();
        // A user's own activity (type 17), described by its comments.
        log.addProperty("UserActivityType", 17);
        log.addProperty("ActivityTime", ResponderServer.ISO.format(time));
        log.add("ObjectId", a.get("AssetId"));
        log.addProperty("ObjectName", str(a, "DisplayName"));
        log.addProperty("UpdatorUserId", call.userId());
        log.addProperty("UpdatorDisplayName", (str(call.user, "FirstName") + " " + str(call.user, "LastName")).trim());
        log.addProperty("StatusDesc", comments);
        orgList(s, call, "AssetActionLog").add(log);
        s.save();
        return Reply.ok(new JsonObject());
    }
}
