// The responder stand-in's calls behind the app's main screen: the organisation's ring tones and the user's picks,
// the user's push notifications, the supported app versions and the SOS contacts page. Not the real service.
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class MainScreenRoutes {
    private MainScreenRoutes() {}

    /** sounds/query: the organisation's ring tones (Sounds in seed.json), their files on this server. */
    static ResponderServer.Reply soundCatalogue(ResponderServer s, ResponderServer.Call call) {
        JsonObject org = s.org(call.orgId());
        JsonArray items = new JsonArray();
        if (org.has("Sounds")) {
            for (JsonElement e : org.getAsJsonArray("Sounds")) {
                JsonObject sound = e.getAsJsonObject().deepCopy();
                sound.addProperty("SoundUrl", call.baseUrl() + "/sounds/" + sound.get("SoundFile").getAsString());
                sound.remove("SoundFile");
                items.add(sound);
            }
        }
        JsonObject o = new JsonObject();
        o.add("Items", items);
        return ResponderServer.Reply.ok(o);
    }

    /**
     * GET /sounds/<file>: a ring tone of the catalogue. Its sound is a placeholder, one silent MPEG audio frame; other
     * names are not served.
     */
    static void soundFile(ResponderServer s, HttpExchange ex, String path) throws IOException {
        String name = path.substring("/sounds/".length());
        boolean listed = false;
        for (JsonElement o : s.list("Organizations")) {
            JsonObject org = o.getAsJsonObject();
            if (!org.has("Sounds")) continue;
            for (JsonElement e : org.getAsJsonArray("Sounds")) listed |= e.getAsJsonObject().get("SoundFile").getAsString().equals(name);
        }
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x44;
        System.out.println("GET " + path + " -> " + (listed ? 200 : 404));
        if (listed) ResponderServer.send(ex, 200, frame, "audio/mpeg");
        else ResponderServer.send(ex, 404, ResponderServer.Reply.error(404, "No such sound").body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** User/QueryUserSounds2?MobileUserId=: the tone the user picked for each kind of alert. */
    static ResponderServer.Reply userSounds(ResponderServer s, ResponderServer.Call call) {
        String id = call.q("MobileUserId");
        JsonObject user = id == null ? call.user : s.find("Users", "UserId", Long.parseLong(id));
        if (user == null || user.get("OrganizationId").getAsLong() != call.orgId()) {
            return ResponderServer.Reply.error(404, "No such user in this organisation");
        }
        return ResponderServer.Reply.ok(soundsOf(s, user));
    }

    /** User/UpsertUserSounds2: the sent picks replace the user's pick of the same alert kind (SoundNotificationType). */
    static ResponderServer.Reply upsertUserSounds(ResponderServer s, ResponderServer.Call call) {
        JsonObject req = call.json();
        long id = req.has("UserId") ? req.get("UserId").getAsLong() : call.userId();
        JsonObject user = s.find("Users", "UserId", id);
        if (user == null || user.get("OrganizationId").getAsLong() != call.orgId()) {
            return ResponderServer.Reply.error(404, "No such user in this organisation");
        }
        if (!user.has("UserSounds")) user.add("UserSounds", new JsonArray());
        JsonArray held = user.getAsJsonArray("UserSounds");
        if (req.has("UserSounds")) {
            for (JsonElement e : req.getAsJsonArray("UserSounds")) {
                JsonObject pick = e.getAsJsonObject();
                for (int i = held.size() - 1; i >= 0; i--) {
                    if (held.get(i).getAsJsonObject().get("SoundNotificationType").equals(pick.get("SoundNotificationType"))) held.remove(i);
                }
                held.add(pick);
            }
        }
        return ResponderServer.Reply.ok(soundsOf(s, user));
    }

    private static JsonObject soundsOf(ResponderServer s, JsonObject user) {
        JsonObject o = new JsonObject();
        JsonObject org = s.org(user.get("OrganizationId").getAsLong());
        if (org.has("SoundTimerPeriod")) o.add("TimerPeriod", org.get("SoundTimerPeriod"));
        o.add("UserSounds", user.has("UserSounds") ? user.getAsJsonArray("UserSounds") : new JsonArray());
        return o;
    }

    /** User/GetUserPushNotifications?MobileUserId=: the push notifications sent to the user, newest first. */
    static ResponderServer.Reply pushNotifications(ResponderServer s, ResponderServer.Call call) {
        String id = call.q("MobileUserId");
        long userId = id == null ? call.userId() : Long.parseLong(id);
        JsonArray mine = new JsonArray();
        JsonArray all = s.list("PushNotifications");
        if (all != null) {
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject n = all.get(i).getAsJsonObject();
                if (n.get("MobileUserId").getAsLong() == userId && n.get("OrganizationId").getAsLong() == call.orgId()) mine.add(n);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("OrganizationId", call.orgId());
        o.addProperty("MobileUserId", userId);
        o.addProperty("PushMethodId", 1);
        o.addProperty("PushNotificationCount", mine.size());
        o.add("PushNotifications", mine);
        return ResponderServer.Reply.ok(o);
    }

    /** User/UpdateUserPushNotification: each of PushNotificationsToUpdate marks the user's notification read or old. */
    static ResponderServer.Reply updatePushNotifications(ResponderServer s, ResponderServer.Call call) {
        JsonObject req = call.json();
        JsonArray all = s.list("PushNotifications");
        int updated = 0;
        if (all != null && req.has("PushNotificationsToUpdate")) {
            for (JsonElement e : req.getAsJsonArray("PushNotificationsToUpdate")) {
                JsonObject u = e.getAsJsonObject();
                for (JsonElement n : all) {
                    JsonObject note = n.getAsJsonObject();
                    if (note.get("Id").getAsLong() != u.get("Id").getAsLong() || note.get("MobileUserId").getAsLong() != call.userId()) continue;
                    if (u.has("IsReadNotification")) note.add("IsReadNotification", u.get("IsReadNotification"));
                    if (u.has("IsOldNotification")) note.add("IsOldNotification", u.get("IsOldNotification"));
                    updated++;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("UpdatedCount", updated);
        return ResponderServer.Reply.ok(o);
    }

    /** MobileApp/SupportedVersions: the app versions the organisation supports (SupportedVersions in seed.json). */
    static ResponderServer.Reply supportedVersions(ResponderServer s, ResponderServer.Call call) {
        JsonObject org = s.org(call.orgId());
        JsonObject o = new JsonObject();
        o.add("Versions", org.has("SupportedVersions") ? org.getAsJsonArray("SupportedVersions") : new JsonArray());
        return ResponderServer.Reply.ok(o);
    }

    /** The fields of an SOS contact, as the app's ContactInfo reads them. */
    static final String[] CONTACT_FIELDS = {"FirstName", "LastName", "Email", "PhoneNumber1"};

    /**
     * /sos/SOSContacts.aspx?at=<token>: the page where the signed-in user keeps the contacts told of an SOS; a POST of
     * its form (CONTACT_FIELDS) adds one to the user's SOSContacts.
     */
    static void contactsPage(ResponderServer s, HttpExchange ex, String body) throws IOException {
        Map<String, String> q = ResponderServer.parseQuery(ex.getRequestURI().getRawQuery());
        JsonObject user = null;
        for (JsonElement e : s.list("Sessions")) {
            JsonObject session = e.getAsJsonObject();
            if (session.get("Token").getAsString().equals(q.get("at"))) {
                user = s.find("Users", "UserId", session.get("UserId").getAsLong());
            }
        }
        if (user == null) {
            ResponderServer.send(ex, 401, "<html><body>Not signed in</body></html>".getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            return;
        }
        if (!user.has("SOSContacts")) user.add("SOSContacts", new JsonArray());
        JsonArray contacts = user.getAsJsonArray("SOSContacts");
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Map<String, String> form = ResponderServer.parseQuery(body);
            JsonObject c = new JsonObject();
            for (String field : CONTACT_FIELDS) c.addProperty(field, form.getOrDefault(field, ""));
            contacts.add(c);
            s.save();
        }
        StringBuilder html = new StringBuilder("<html><body><h1>SOS contacts of ")
                .append(escape(q.getOrDefault("firstname", ""))).append("</h1><ul id=\"contacts\">");
        for (JsonElement e : contacts) {
            JsonObject c = e.getAsJsonObject();
            html.append("<li>");
            for (String field : CONTACT_FIELDS) html.append(escape(c.get(field).getAsString())).append(" ");
            html.append("</li>");
        }
        html.append("</ul><form method=\"post\">");
        for (String field : CONTACT_FIELDS) html.append("<input name=\"").append(field).append("\">");
        html.append("<button type=\"submit\">Add</button></form></body></html>");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 200");
        ResponderServer.send(ex, 200, html.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
