/*
 * STAND-IN, NOT THE REAL SERVICE: the icons of the organisation's user statuses (StatusesTypes) and
 * of its dashboard button types (MobileHomeScreenButtonTypes), as the responder server serves them.
 * An IconUrl in seed.json is a path on this server (/status-icons/<ID>.png, /button-icons/<Id>.png);
 * the answers that carry it (User/GetStatusesTypes, UserPolicies/Query, MobileHomeScreen/Query) give
 * it with the host and port the request reached. The icon is a placeholder: a filled circle, its
 * colour told apart by the status's ID, or a button type's TextColor, which reads on its background.
 */
package responderstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

final class StatusIcons {

    static final String PATH = "/status-icons/";
    static final String BUTTON_PATH = "/button-icons/";

    private static final Color[] COLOURS = {
        new Color(0x2E7D32), new Color(0xC62828), new Color(0x1565C0), new Color(0xEF6C00), new Color(0x6A1B9A),
    };

    private StatusIcons() {
    }

    /** [iconUrl] as the client reaches it: a path on this server gets the request's scheme, host and port. */
    static String url(ResponderServer.Call call, String iconUrl) {
        return iconUrl.startsWith("/") ? call.baseUrl() + iconUrl : iconUrl;
    }

    /** The organisation's statuses (a copy of StatusesTypes) with their icons' URLs as the client reaches them. */
    static JsonObject withUrls(ResponderServer.Call call, JsonObject statusesTypes) {
        for (JsonElement e : statusesTypes.getAsJsonArray("Items")) {
            JsonObject status = e.getAsJsonObject();
            if (status.has("IconUrl")) status.addProperty("IconUrl", url(call, status.get("IconUrl").getAsString()));
        }
        return statusesTypes;
    }

    /**
     * GET /status-icons/<file> or /button-icons/<file>: the icon of a status or button type whose IconUrl is that
     * path; other names are not served.
     */
    static void serve(ResponderServer s, HttpExchange ex, String path) throws IOException {
        Color colour = null;
        for (JsonElement o : s.list("Organizations")) {
            JsonObject org = o.getAsJsonObject();
            if (org.has("StatusesTypes")) {
                for (JsonElement e : org.getAsJsonObject("StatusesTypes").getAsJsonArray("Items")) {
                    JsonObject status = e.getAsJsonObject();
                    if (status.has("IconUrl") && status.get("IconUrl").getAsString().equals(path)) colour = COLOURS[Math.floorMod(status.get("ID").getAsInt(), COLOURS.length)];
                }
            }
            if (org.has("MobileHomeScreenButtonTypes")) {
                for (JsonElement e : org.getAsJsonArray("MobileHomeScreenButtonTypes")) {
                    JsonObject type = e.getAsJsonObject();
                    if (type.get("IconUrl").getAsString().equals(path)) colour = Color.decode(type.get("TextColor").getAsString());
                }
            }
        }
        System.out.println("GET " + path + " -> " + (colour != null ? 200 : 404));
        if (colour == null) {
            ResponderServer.send(ex, 404, ResponderServer.Reply.error(404, "No such icon").body.getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillOval(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ResponderServer.send(ex, 200, png.toByteArray(), "image/png");
    }
}
