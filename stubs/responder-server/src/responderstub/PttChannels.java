/*
 * STAND-IN, NOT THE REAL SERVICE: the responder server's push-to-talk channel calls (groupsapi.GroupsApi,
 * group.api.GroupApi), served by the responder stand-in under api2/<locale>/organization/<org>/:
 *   GET    V2/PTT/groups                      the user's channels: the organisation's groups of seed.json
 *                                             ("department") and the ad-hoc groups the user is in
 *   GET    V2/PTT/Groups/<type>/<id>          a channel's details and members
 *   GET    V2/PTT/groups/incident/<id>        an incident's channel (its SOS talk group): its opener and the users
 *                                             dispatched to it
 *   PATCH  V2/PTT/Groups/<type>/<id>          {name, members}: renames an ad-hoc group, sets its members
 *   DELETE V2/PTT/Groups/<type>/<id>          deletes an ad-hoc group
 *   POST   V2/PTT/Groups/Adhoc                {name, members}: a new ad-hoc group of its creator and members
 *   POST   V2/PTT/Groups/AdhocOneOnOne        {members: [other]}: a 1:1 group of its creator and the other
 *   GET    V2/PTT/Users/Search?SearchText=&removeMe=&MaxResults=   the organisation's users by name
 *   GET    Chat/<type>/<id>?limit=&nextCursor= a channel's (or an incident's) chat history, newest first: the messages the chat stand-in
 *                                             (stubs/chat-server) keeps in <data>/chat-messages.jsonl
 * Ad-hoc groups are kept in state.json under "PttGroups", with ids that no organisation's group has.
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Locale;

final class PttChannels {

    private PttChannels() {
    }

    static boolean serves(ResponderServer.Call call) {
        return call.route.startsWith("organization/v2/ptt/groups") || call.route.startsWith("organization/v2/ptt/users/search")
                || call.route.startsWith("organization/chat/");
    }

    static ResponderServer.Reply serve(ResponderServer server, ResponderServer.Call call) {
        String method = call.ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String[] p = call.route.split("/");
        if (call.route.equals("organization/v2/ptt/groups") && method.equals("GET")) return channels(server, call);
        if (call.route.equals("organization/v2/ptt/users/search")) return searchUsers(server, call);
        if (call.route.equals("organization/v2/ptt/groups/adhoc") && method.equals("POST")) return create(server, call, false);
        if (call.route.equals("organization/v2/ptt/groups/adhoconeonone") && method.equals("POST")) return create(server, call, true);
        if (p.length == 6 && p[4].equals("incident") && p[5].matches("\\d+") && method.equals("GET")) return incident(server, call, Long.parseLong(p[5]));
        if (p.length == 6 && p[1].equals("v2") && p[4].matches("[a-z]+") && p[5].matches("\\d+")) {
            JsonObject group = group(server, call, p[4], Long.parseLong(p[5]));
            if (group == null) return ResponderServer.Reply.error(404, "No channel " + p[4] + "/" + p[5]);
            switch (method) {
                case "GET": return ResponderServer.Reply.ok(details(server, group));
                case "PATCH": return update(server, call, group);
                case "DELETE": return delete(server, call, group);
                default: break;
            }
        }
        if (p.length == 4 && p[1].equals("chat") && method.equals("GET")) return history(server, call, p[2], p[3]);
        return ResponderServer.Reply.error(404, "Not served by the stand-in: " + method + " " + call.route);
    }

    private static JsonArray adHocGroups(ResponderServer server) {
        if (!server.state.has("PttGroups")) server.state.add("PttGroups", new JsonArray());
        return server.state.getAsJsonArray("PttGroups");
    }

    /** The channel of that type and entity id the user may see: a seed group or an ad-hoc group, each as a channel object. */
    private static JsonObject group(ResponderServer server, ResponderServer.Call call, String type, long id) {
        for (JsonObject g : all(server, call)) {
            if (g.get("type").getAsString().equalsIgnoreCase(type) && g.get("entityId").getAsLong() == id) return g;
        }
        return null;
    }

    /** Every channel of the user: the organisation's groups the user is in, then the ad-hoc groups the user is in. */
    private static java.util.List<JsonObject> all(ResponderServer server, ResponderServer.Call call) {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        JsonObject org = server.org(call.orgId());
        if (org.has("Groups")) {
            for (JsonElement e : org.getAsJsonArray("Groups")) {
                JsonObject g = e.getAsJsonObject();
                if (!g.getAsJsonArray("Members").contains(new com.google.gson.JsonPrimitive(call.userId()))) continue;
                JsonObject c = new JsonObject();
                c.addProperty("entityId", g.get("GroupId").getAsLong());
                c.addProperty("externalId", g.get("GroupId").getAsString());
                c.addProperty("name", g.get("GroupName").getAsString());
                c.addProperty("type", "department");
                c.add("members", g.getAsJsonArray("Members"));
                c.addProperty("creatorId", 0);
                out.add(c);
            }
        }
        for (JsonElement e : adHocGroups(server)) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("organizationId").getAsLong() != call.orgId()) continue;
            if (!g.getAsJsonArray("members").contains(new com.google.gson.JsonPrimitive(call.userId()))) continue;
            out.add(g);
        }
        return out;
    }

    private static ResponderServer.Reply channels(ResponderServer server, ResponderServer.Call call) {
        JsonArray groups = new JsonArray();
        for (JsonObject g : all(server, call)) {
            JsonObject c = new JsonObject();
            c.addProperty("id", g.get("type").getAsString() + "-" + g.get("entityId").getAsLong());
            c.add("entityId", g.get("entityId"));
            c.add("externalId", g.get("externalId"));
            c.add("name", g.get("name"));
            c.add("type", g.get("type"));
            c.addProperty("membersCount", g.getAsJsonArray("members").size());
            boolean own = g.get("creatorId").getAsLong() == call.userId();
            c.addProperty("canEdit", own);
            c.addProperty("canRemove", own);
            c.addProperty("lastMessageType", 0);
            c.add("lastMessageSender", null);
            c.add("lastMessageValue", null);
            c.addProperty("unreadMessagesCount", 0);
            groups.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("groups", groups);
        return ResponderServer.Reply.ok(o);
    }

    private static JsonObject details(ResponderServer server, JsonObject g) {
        JsonArray members = new JsonArray();
        for (JsonElement m : g.getAsJsonArray("members")) {
            JsonObject u = server.find("Users", "UserId", m.getAsLong());
            if (u == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("externalId", u.get("UserId").getAsString());
            o.addProperty("userId", u.get("UserId").getAsLong());
            o.addProperty("userDisplayName", displayName(u));
            o.addProperty("pictureUrl", u.has("PictureUrl") ? u.get("PictureUrl").getAsString() : "");
            o.addProperty("userName", u.get("UserName").getAsString());
            members.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("groupMembers", members);
        d.add("externalId", g.get("externalId"));
        d.add("name", g.get("name"));
        d.add("type", g.get("type"));
        d.addProperty("entityId", g.get("entityId").getAsString());
        d.addProperty("status", 0);
        d.addProperty("membersCount", members.size());
        d.add("creatorId", g.get("creatorId"));
        return d;
    }

    /** An incident of the caller's organisation as its channel, in the shape of the app's IncidentChannel. */
    private static ResponderServer.Reply incident(ResponderServer server, ResponderServer.Call call, long id) {
        JsonObject inc = server.find("Incidents", "IncidentId", id);
        if (inc == null || inc.get("OrganizationId").getAsLong() != call.orgId()) return ResponderServer.Reply.error(404, "No incident " + id);
        JsonArray members = new JsonArray();
        members.add(inc.get("CreatorUserId"));
        for (JsonElement m : inc.getAsJsonArray("ContactUserIds")) if (!members.contains(m)) members.add(m);
        JsonObject g = new JsonObject();
        g.addProperty("entityId", id);
        g.addProperty("externalId", "incident-" + id);
        g.addProperty("name", "SOS " + displayName(server.find("Users", "UserId", inc.get("CreatorUserId").getAsLong())));
        g.addProperty("type", "incident");
        g.add("members", members);
        g.add("creatorId", inc.get("CreatorUserId"));
        JsonObject d = details(server, g);
        d.add("creationTime", inc.get("OpenTime"));
        d.addProperty("status", inc.get("IsClosed").getAsBoolean() ? 1 : 0);
        d.addProperty("isVisible", true);
        return ResponderServer.Reply.ok(d);
    }

    private static JsonObject dto(JsonObject g) {
        JsonObject o = new JsonObject();
        o.add("id", g.get("entityId"));
        o.add("externalId", g.get("externalId"));
        o.add("name", g.get("name"));
        o.add("type", g.get("type"));
        return o;
    }

    /** The members sent that are users of the organisation, with the caller first. */
    private static JsonArray members(ResponderServer server, ResponderServer.Call call, JsonArray sent) {
        JsonArray out = new JsonArray();
        out.add(call.userId());
        for (JsonElement m : sent == null ? new JsonArray() : sent) {
            JsonObject u = server.find("Users", "UserId", m.getAsLong());
            if (u == null || u.get("OrganizationId").getAsLong() != call.orgId() || out.contains(m)) continue;
            out.add(m.getAsLong());
        }
        return out;
    }

    private static ResponderServer.Reply create(ResponderServer server, ResponderServer.Call call, boolean oneOnOne) {
        JsonObject req = call.json();
        JsonArray members = members(server, call, req.has("members") ? req.getAsJsonArray("members") : null);
        if (members.size() < 2) return ResponderServer.Reply.error(400, "The group names no other user of the organisation");
        long id = adHocId(server);
        JsonObject g = new JsonObject();
        g.addProperty("entityId", id);
        g.addProperty("externalId", "adhoc-" + id);
        String name = req.has("name") ? req.get("name").getAsString() : "";
        if (oneOnOne) name = displayName(server.find("Users", "UserId", members.get(1).getAsLong()));
        g.addProperty("name", name);
        g.addProperty("type", oneOnOne ? "adHocOneOnOne" : "adHoc");
        g.add("members", members);
        g.addProperty("creatorId", call.userId());
        g.addProperty("organizationId", call.orgId());
        g.addProperty("createdAt", ResponderServer.ISO.format(java.time.Instant.now()));
        adHocGroups(server).add(g);
        return ResponderServer.Reply.ok(dto(g));
    }

    /** The next id that no organisation's group has: the app finds a channel by its entity id alone. */
    private static long adHocId(ResponderServer server) {
        while (true) {
            long id = server.state.get("NextId").getAsLong();
            server.state.addProperty("NextId", id + 1);
            boolean taken = false;
            for (JsonElement org : server.list("Organizations")) {
                JsonObject o = org.getAsJsonObject();
                if (o.has("Groups")) for (JsonElement g : o.getAsJsonArray("Groups")) taken |= g.getAsJsonObject().get("GroupId").getAsLong() == id;
            }
            if (!taken) return id;
        }
    }

    private static ResponderServer.Reply update(ResponderServer server, ResponderServer.Call call, JsonObject g) {
        if (!g.has("organizationId")) return ResponderServer.Reply.error(403, "The organisation's groups are not edited here");
        JsonObject req = call.json();
        if (req.has("name")) g.add("name", req.get("name"));
        if (req.has("members")) g.add("members", members(server, call, req.getAsJsonArray("members")));
        return ResponderServer.Reply.ok(dto(g));
    }

    private static ResponderServer.Reply delete(ResponderServer server, ResponderServer.Call call, JsonObject g) {
        if (!g.has("organizationId")) return ResponderServer.Reply.error(403, "The organisation's groups are not deleted here");
        adHocGroups(server).remove(g);
        return new ResponderServer.Reply(200, "", "application/json; charset=utf-8");
    }

    private static ResponderServer.Reply searchUsers(ResponderServer server, ResponderServer.Call call) {
        String text = call.q("SearchText") == null ? "" : call.q("SearchText").trim().toLowerCase(Locale.ROOT);
        boolean removeMe = "true".equalsIgnoreCase(call.q("removeMe"));
        int max = call.q("MaxResults") != null && call.q("MaxResults").matches("\\d+") ? Integer.parseInt(call.q("MaxResults")) : Integer.MAX_VALUE;
        JsonArray out = new JsonArray();
        for (JsonElement e : server.list("Users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("OrganizationId").getAsLong() != call.orgId() || out.size() >= max) continue;
            if (removeMe && u.get("UserId").getAsLong() == call.userId()) continue;
            String name = displayName(u);
            if (!name.toLowerCase(Locale.ROOT).contains(text) && !u.get("UserName").getAsString().toLowerCase(Locale.ROOT).contains(text)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", u.get("UserId").getAsLong());
            o.addProperty("displayName", name);
            out.add(o);
        }
        return ResponderServer.Reply.ok(out);
    }

    /** The chat stand-in's messages to the channel (or to an incident of the organisation, its SOS chat), newest first, a page of "limit" from the "nextCursor" offset. */
    private static ResponderServer.Reply history(ResponderServer server, ResponderServer.Call call, String type, String entityId) {
        JsonObject incident = entityId.matches("\\d+") ? server.find("Incidents", "IncidentId", Long.parseLong(entityId)) : null;
        boolean known = type.equalsIgnoreCase("incident")
                ? incident != null && incident.get("OrganizationId").getAsLong() == call.orgId()
                : entityId.matches("\\d+") && group(server, call, type, Long.parseLong(entityId)) != null;
        if (!known) {
            return ResponderServer.Reply.error(404, "No channel " + type + "/" + entityId);
        }
        JsonArray mine = new JsonArray();
        java.util.List<String> chat;
        try {
            java.nio.file.Path file = server.dataDir.resolve("chat-messages.jsonl");
            chat = java.nio.file.Files.exists(file) ? java.nio.file.Files.readAllLines(file) : java.util.List.of();
        } catch (java.io.IOException e) {
            return ResponderServer.Reply.error(500, "The chat's messages can't be read: " + e.getMessage());
        }
        for (int i = chat.size() - 1; i >= 0; i--) {
            if (chat.get(i).isBlank()) continue;
            JsonObject m = com.google.gson.JsonParser.parseString(chat.get(i)).getAsJsonObject();
            JsonObject g = m.has("group") && m.get("group").isJsonObject() ? m.getAsJsonObject("group") : new JsonObject();
            if (g.has("entityType") && g.get("entityType").getAsString().equalsIgnoreCase(type) && g.has("entityId")
                    && g.get("entityId").getAsString().equals(entityId)) mine.add(m);
        }
        int from = call.q("nextCursor") != null && call.q("nextCursor").matches("\\d+") ? Integer.parseInt(call.q("nextCursor")) : 0;
        int limit = call.q("limit") != null && call.q("limit").matches("\\d+") ? Integer.parseInt(call.q("limit")) : 15;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(mine.size(), from + limit); i++) page.add(mine.get(i));
        JsonObject o = new JsonObject();
        o.add("messages", page);
        o.addProperty("nextCursor", from + limit < mine.size() ? Integer.toString(from + limit) : null);
        return ResponderServer.Reply.ok(o);
    }

    /** --chat-url: the organisations' chat server address (LiveChatUrl2, the registration's liveChatSocketUrl2). */
    static void pointChatAt(ResponderServer server, String url) {
        for (JsonElement o : server.list("Organizations")) {
            for (JsonElement e : o.getAsJsonObject().getAsJsonArray("General")) {
                if (e.getAsJsonObject().get("Key").getAsString().equals("LiveChatUrl2")) e.getAsJsonObject().addProperty("Value", url);
            }
        }
    }

    private static String displayName(JsonObject u) {
        return (u.get("FirstName").getAsString() + " " + u.get("LastName").getAsString()).trim();
    }
}
