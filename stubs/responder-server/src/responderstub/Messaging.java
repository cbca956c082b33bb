/*
 * STAND-IN, NOT THE REAL SERVICE: the responder server's contact search for the messages
 * composer (MessagesModel.searchContacts), served by the responder stand-in.
 *
 *   GET redis/autocomplete_redis/json/<org>/<org>/...?searchText=&options=
 *       the organisation's users (Type 2, "UserName") and groups (Type 32, "UnitName") whose shown
 *       name ("Value") holds the search text; "id" is the user or group id.
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Locale;

final class Messaging {

    private Messaging() {
    }

    static ResponderServer.Reply autocomplete(ResponderServer server, ResponderServer.Call call) {
        String text = call.q("searchText") == null ? "" : call.q("searchText").trim().toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        for (JsonElement e : server.list("Users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("OrganizationId").getAsLong() != call.orgId()) continue;
            String name = (u.get("FirstName").getAsString() + " " + u.get("LastName").getAsString()).trim();
            if (!name.toLowerCase(Locale.ROOT).contains(text)) continue;
            JsonObject c = new JsonObject();
            c.addProperty("id", u.get("UserId").getAsLong());
            c.addProperty("Type", 2);
            c.addProperty("Value", name);
            c.addProperty("UserName", name);
            c.addProperty("PictureUrl", u.has("PictureUrl") ? u.get("PictureUrl").getAsString() : "");
            out.add(c);
        }
        JsonObject org = server.org(call.orgId());
        if (org.has("Groups")) {
            for (JsonElement e : org.getAsJsonArray("Groups")) {
                JsonObject g = e.getAsJsonObject();
                String name = g.get("GroupName").getAsString();
                if (!name.toLowerCase(Locale.ROOT).contains(text)) continue;
                JsonObject c = new JsonObject();
                c.addProperty("id", g.get("GroupId").getAsLong());
                c.addProperty("Type", 32);
                c.addProperty("Value", name);
                c.addProperty("UnitName", name);
                out.add(c);
            }
        }
        return ResponderServer.Reply.ok(out);
    }
}
