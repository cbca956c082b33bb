/*
 * STAND-IN, NOT THE REAL SERVICE: the responder server's SOS call-centre lookup.
 *   ControlCenter/EmergencyPhone  the control centre that takes the caller's SOS: the name and dispatch phone of
 *                                 the organisation's "ControlCenter" (seed.json), in the shape
 *                                 PanicModel.fetchCallCentre reads (DisplayName, DispatchPhone)
 */
package responderstub;

import com.google.gson.JsonObject;

final class SosRoutes {

    private SosRoutes() {}

    static ResponderServer.Reply emergencyPhone(ResponderServer server, ResponderServer.Call call) {
        JsonObject org = server.org(call.orgId());
        JsonObject centre = org.has("ControlCenter") ? org.getAsJsonObject("ControlCenter").deepCopy() : new JsonObject();
        return ResponderServer.Reply.ok(centre);
    }
}
