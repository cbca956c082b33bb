/*
 * STAND-IN, NOT THE REAL SERVICE: the responder server's push acknowledgement
 * (AppFirebaseMessagingService.AckService), served by the responder stand-in.
 *
 *   POST Ack/Set/json/<org>/<org>   {"AckId": "..."}: the push the user's device received, kept in
 *                                   state.json under "PushAcks" with the user and the time
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.Instant;

final class PushAcks {

    private PushAcks() {
    }

    static ResponderServer.Reply set(ResponderServer server, ResponderServer.Call call) {
        JsonObject req = call.json();
        if (!req.has("AckId") || req.get("AckId").isJsonNull()) return ResponderServer.Reply.error(400, "AckId is missing");
        if (!server.state.has("PushAcks")) server.state.add("PushAcks", new JsonArray());
        JsonObject ack = new JsonObject();
        ack.add("AckId", req.get("AckId"));
        ack.addProperty("MobileUserId", call.userId());
        ack.addProperty("Time", ResponderServer.ISO.format(Instant.now()));
        server.state.getAsJsonArray("PushAcks").add(ack);
        return new ResponderServer.Reply(200, "", "application/json; charset=utf-8");
    }
}
