/*
 * STAND-IN, NOT THE REAL SERVICE: the responder server's video streaming calls (the app's
 * videosession.VideoSessionApi), served by the responder stand-in.
 *
 *   GET  ui/GetMTXVideoConnection    where the user publishes a live video: the WHIP address of the
 *        media server (--whip-url, default http://127.0.0.1:8889, the WHIP stand-in of
 *        stubs/whip-server) with a path of the user's own, the user's name and a password for it.
 *   POST ui/UpdateOpenTokSession     {"EventType"}: a stream event of the user's ("streamCreated",
 *        "streamDestroyed"), kept in state.json under "VideoStreamEvents" with the user and the time.
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;

final class VideoRoutes {

    /** The media server's WHIP address, without the stream's path. */
    static String whipUrl = "http://127.0.0.1:8889";

    private static final SecureRandom RANDOM = new SecureRandom();

    private VideoRoutes() {
    }

    static ResponderServer.Reply connection(ResponderServer server, ResponderServer.Call call) {
        byte[] secret = new byte[12];
        RANDOM.nextBytes(secret);
        JsonObject reply = new JsonObject();
        reply.addProperty("WebRtcUrl", whipUrl.replaceAll("/+$", "") + "/org" + call.orgId() + "/user" + call.userId() + "/whip");
        reply.addProperty("userName", call.user.get("UserName").getAsString());
        reply.addProperty("password", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        return ResponderServer.Reply.ok(reply);
    }

    static ResponderServer.Reply streamEvent(ResponderServer server, ResponderServer.Call call) {
        JsonObject req = call.json();
        if (!req.has("EventType") || req.get("EventType").isJsonNull()) return ResponderServer.Reply.error(400, "EventType is missing");
        if (!server.state.has("VideoStreamEvents")) server.state.add("VideoStreamEvents", new JsonArray());
        JsonObject event = new JsonObject();
        event.add("EventType", req.get("EventType"));
        event.addProperty("MobileUserId", call.userId());
        event.addProperty("Time", ResponderServer.ISO.format(Instant.now()));
        server.state.getAsJsonArray("VideoStreamEvents").add(event);
        return ResponderServer.Reply.ok(new JsonObject());
    }
}
