/*
 * STAND-IN, NOT THE REAL SERVICE: the responder server's incident calls for a dispatched responder
 * (the journal, the responder screen and its status buttons), served from the incidents the server
 * holds (the seed's "Incidents" and the SOS incidents Incident/Upsert opens):
 *   incident/Query3                  one incident's details, the users dispatched to it with their last status
 *                                    and its last comment, in the shape app.mission.MissionDetails parses
 *   incident/IncidentStateForMobile  the caller's last status in each of the given incidents (CurrentDetails)
 *   incident/SetIncidentStatus       stores a status the caller sends for an incident it is dispatched to
 * Each status sent is appended to the incident's "StatusUpdates" (user, status, time, position).
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;

final class IncidentRoutes {

    private IncidentRoutes() {}

    /** The caller's organisation's incident with this id, or null. */
    private static JsonObject incident(ResponderServer server, ResponderServer.Call call, long incidentId) {
        JsonObject inc = server.find("Incidents", "IncidentId", incidentId);
        return inc == null || inc.get("OrganizationId").getAsLong() != call.orgId() ? null : inc;
    }

    private static JsonArray updates(JsonObject inc) {
        if (!inc.has("StatusUpdates")) inc.add("StatusUpdates", new JsonArray());
        return inc.getAsJsonArray("StatusUpdates");
    }

    /** The user's newest stored status in the incident, or null when the user sent none. */
    private static JsonObject lastUpdate(JsonObject inc, long userId) {
        JsonObject last = null;
        for (JsonElement e : updates(inc)) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("UserId").getAsLong() == userId) last = u;
        }
        return last;
    }

    private static boolean dispatched(JsonObject inc, long userId) {
        JsonArray contacts = inc.getAsJsonArray("ContactUserIds");
        if (contacts != null) {
            for (JsonElement e : contacts) if (e.getAsLong() == userId) return true;
        }
        return false;
    }

    /** incident/Query3?IncidentId=: the incident in IncidentQueryResponses[0]. */
    static ResponderServer.Reply query3(ResponderServer server, ResponderServer.Call call) {
        String id = call.q("IncidentId");
        JsonObject inc = id == null || !id.matches("-?\\d+") ? null : incident(server, call, Long.parseLong(id));
        if (inc == null) return ResponderServer.Reply.error(404, "No such incident: " + id);
        JsonObject data = inc.has("Details") ? inc.getAsJsonObject("Details").deepCopy() : new JsonObject();
        data.add("IncidentId", inc.get("IncidentId"));
        if (!data.has("IncidentKindName")) data.addProperty("IncidentKindName", inc.get("IsSos").getAsBoolean() ? "SOS" : "Incident");
        if (!data.has("StatusId")) data.addProperty("StatusId", inc.has("StatusId") ? inc.get("StatusId").getAsInt() : 1);
        data.add("MissionTime", inc.get("OpenTime"));
        data.add("MissionCreator", inc.get("CreatorUserId"));
        if (inc.has("AssignedID")) data.add("AssignedID", inc.get("AssignedID"));
        JsonObject details = new JsonObject();
        details.add("IncidentDetailsData", data);

        JsonArray users = new JsonArray();
        JsonArray contacts = inc.getAsJsonArray("ContactUserIds");
        if (contacts != null) {
            for (JsonElement e : contacts) {
                JsonObject user = server.find("Users", "UserId", e.getAsLong());
                if (user == null) continue;
                JsonObject last = lastUpdate(inc, e.getAsLong());
                JsonObject u = new JsonObject();
                u.add("UserId", user.get("UserId"));
                u.addProperty("UserName", (user.get("FirstName").getAsString() + " " + user.get("LastName").getAsString()).trim());
                u.addProperty("userStatus", last == null ? -1 : last.get("StatusId").getAsInt());
                u.addProperty("IsActiveInMission", last != null);
                users.add(u);
            }
        }

        JsonObject comment = new JsonObject();
        JsonArray comments = inc.getAsJsonArray("Comments");
        if (comments != null && comments.size() > 0) {
            comment.add("LastIncidentCommentItem", comments.get(comments.size() - 1));
        }

        JsonObject item = new JsonObject();
        item.add("IncidentDetailsSection", details);
        item.add("UsersActiveInIncident", users);
        item.add("IncidentCommentSection", comment);
        JsonArray responses = new JsonArray();
        responses.add(item);
        JsonObject o = new JsonObject();
        o.add("IncidentQueryResponses", responses);
        return ResponderServer.Reply.ok(o);
    }

    /** incident/IncidentStateForMobile {UserId, IncidentIDs}: the user's last status in each of them. */
    static ResponderServer.Reply incidentStates(ResponderServer server, ResponderServer.Call call) {
        JsonObject req = call.json();
        long userId = req.has("UserId") ? req.get("UserId").getAsLong() : call.userId();
        JsonArray states = new JsonArray();
        if (req.has("IncidentIDs")) {
            for (JsonElement e : req.getAsJsonArray("IncidentIDs")) {
                JsonObject inc = incident(server, call, e.getAsLong());
                JsonObject last = inc == null ? null : lastUpdate(inc, userId);
                if (last == null) continue;
                JsonObject s = new JsonObject();
                s.add("IncidentId", inc.get("IncidentId"));
                s.add("LastStatusId", last.get("StatusId"));
                s.add("LastStatusTime", last.get("Time"));
                states.add(s);
            }
        }
        JsonObject o = new JsonObject();
        o.add("IncidentStates", states);
        return ResponderServer.Reply.ok(o);
    }

    /** incident/SetIncidentStatus {IncidentId, UserId, StatusId, Latitude, Longtitude, ...}: stores the status. */
    static ResponderServer.Reply setStatus(ResponderServer server, ResponderServer.Call call) {
        JsonObject req = call.json();
        if (!req.has("IncidentId") || !req.has("StatusId")) return ResponderServer.Reply.error(400, "IncidentId and StatusId are needed");
        JsonObject inc = incident(server, call, req.get("IncidentId").getAsLong());
        if (inc == null) return ResponderServer.Reply.error(404, "No such incident: " + req.get("IncidentId"));
        if (!dispatched(inc, call.userId())) return ResponderServer.Reply.error(403, "The user is not dispatched to this incident");
        JsonObject u = new JsonObject();
        u.addProperty("UserId", call.userId());
        u.add("StatusId", req.get("StatusId"));
        u.addProperty("Time", ResponderServer.ISO.format(Instant.now()));
        if (req.has("Latitude")) u.add("Latitude", req.get("Latitude"));
        if (req.has("Longtitude")) u.add("Longitude", req.get("Longtitude"));
        updates(inc).add(u);
        JsonObject o = new JsonObject();
        o.add("IncidentId", inc.get("IncidentId"));
        o.add("StatusId", req.get("StatusId"));
        o.addProperty("StatusUpdateErrorCode", -1);
        return ResponderServer.Reply.ok(o);
    }
}
