/*
 * STAND-IN, NOT THE REAL SERVICE: the responder server's SOS call-centre lookup.
 *   ControlCenter/EmergencyPhone  the control centre that takes the caller's SOS: the name and dispatch phone of
 *                                 the organisation's "ControlCenter" (seed.json), in the shape
 *                                 PanicModel.fetchCallCentre reads (DisplayName, DispatchPhone)
 *   Assets/UserSOSAssetsQuery     ?UserId=: that user's SOS contacts as PersonalSOSAssets (EscortModel.getEmergencyContacts),
 *                                 the ones kept from the contacts page (/sos/SOSContacts.aspx, MainScreenRoutes)
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class SosRoutes {

    private SosRoutes() {}

    static ResponderServer.Reply emergencyPhone(ResponderServer server, ResponderServer.Call call) {
        JsonObject org = server.org(call.orgId());
        JsonObject centre = org.has("ControlCenter") ? org.getAsJsonObject("ControlCenter").deepCopy() : new JsonObject();
        return ResponderServer.Reply.ok(centre);
    }

    static ResponderServer.Reply userSosAssets(ResponderServer server, ResponderServer.Call call) {
        String id = call.q("UserId");
        JsonObject user = id != null && id.matches("\\d+") ? server.find("Users", "UserId", Long.parseLong(id)) : null;
        if (user == null || user.get("OrganizationId").getAsLong() != call.orgId()) return ResponderServer.Reply.error(404, "No user " + id);
        JsonObject o = new JsonObject();
        o.add("PersonalSOSAssets", user.has("SOSContacts") ? user.getAsJsonArray("SOSContacts") : new JsonArray());
        return ResponderServer.Reply.ok(o);
    }
}
