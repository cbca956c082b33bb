/*
 * STAND-IN, NOT THE REAL SERVICE: the responder server's supervisor map calls (the app's
 * app.network.api.IncidentApi and alerts.AlertPolicyApi), served by the responder stand-in.
 *
 *   GET  incident/GetSupervisorMap2        the markers inside the asked corners, as a GeoJSON
 *        FeatureCollection: the organisation's open incidents (ShowIncidents) at the position of
 *        their details, and its other users (ShowUsers) at their last reported position.
 *   GET  Polygon/DynamicQueryOrganizationPolygons2   the organisation's polygons ("Polygons" in
 *        seed.json, GeoJSON features) that reach into the asked corners, at most "limit" of them.
 *   POST Alerts/InsertPolygonAlert         a geofence alert, kept in state.json under
 *        "PolygonAlerts" with its user and the time it came.
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;

final class MapRoutes {

    private MapRoutes() {
    }

    /** The asked corners: north-east latitude and longitude, south-west latitude and longitude. */
    private static double[] bounds(ResponderServer.Call call) {
        return new double[]{Double.parseDouble(call.q("northEastCornerLat")), Double.parseDouble(call.q("northEastCornerLong")),
                Double.parseDouble(call.q("southWestCornerLat")), Double.parseDouble(call.q("southWestCornerLong"))};
    }

    private static boolean inside(double[] b, double lat, double lon) {
        return lat <= b[0] && lat >= b[2] && lon <= b[1] && lon >= b[3];
    }

    private static boolean flag(ResponderServer.Call call, String name) {
        return "true".equalsIgnoreCase(call.q(name));
    }

    private static JsonObject marker(String itemType, long id, String title, double lat, double lon, double accuracy) {
        JsonObject clazz = new JsonObject();
        clazz.addProperty("ItemType", itemType);
        clazz.addProperty("id", id);
        JsonObject address = new JsonObject();
        for (String key : new String[]{"city", "neighborhood", "street", "house", "entrance", "floor", "appartement", "family"}) {
            address.addProperty(key, "");
        }
        JsonObject properties = new JsonObject();
        properties.add("class", clazz);
        properties.addProperty("title", title);
        properties.add("addressDetails", address);
        properties.addProperty("Accuracy", accuracy);
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        coordinates.add(lon);
        coordinates.add(lat);
        geometry.add("coordinates", coordinates);
        JsonObject style = new JsonObject();
        style.addProperty("iconUrl", "");
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        feature.add("style", style);
        feature.add("properties", properties);
        feature.add("geometry", geometry);
        return feature;
    }

    private static double number(JsonObject o, String... keys) {
        for (String key : keys) {
            if (o.has(key) && !o.get(key).isJsonNull()) return o.get(key).getAsDouble();
        }
        return Double.NaN;
    }

    static ResponderServer.Reply supervisorMap(ResponderServer server, ResponderServer.Call call) {
        double[] b = bounds(call);
        JsonArray features = new JsonArray();
        if (flag(call, "ShowIncidents")) {
            for (JsonElement e : server.list("Incidents")) {
                JsonObject inc = e.getAsJsonObject();
                if (inc.get("OrganizationId").getAsLong() != call.orgId() || inc.get("IsClosed").getAsBoolean()) continue;
                JsonObject details = inc.has("Details") ? inc.getAsJsonObject("Details") : new JsonObject();
                double lat = number(details, "Latitude");
                double lon = number(details, "Longtitude", "Longitude");
                if (Double.isNaN(lat) || Double.isNaN(lon) || !inside(b, lat, lon)) continue;
                long id = inc.get("IncidentId").getAsLong();
                String title = details.has("Title") ? details.get("Title").getAsString() : "Incident " + id;
                features.add(marker("incident", id, title, lat, lon, number(details, "Accuracy") > 0 ? number(details, "Accuracy") : 0));
            }
        }
        if (flag(call, "ShowUsers")) {
            for (JsonElement e : server.list("Users")) {
                JsonObject u = e.getAsJsonObject();
                if (u.get("OrganizationId").getAsLong() != call.orgId() || u.get("UserId").getAsLong() == call.userId()) continue;
                double lat = number(u, "Latitude");
                double lon = number(u, "Longitude");
                if (Double.isNaN(lat) || Double.isNaN(lon) || !inside(b, lat, lon)) continue;
                String name = (u.has("FirstName") ? u.get("FirstName").getAsString() + " " : "")
                        + (u.has("LastName") ? u.get("LastName").getAsString() : u.get("UserName").getAsString());
                features.add(marker("user", u.get("UserId").getAsLong(), name.trim(), lat, lon, 0));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "FeatureCollection");
        o.add("features", features);
        return ResponderServer.Reply.ok(o);
    }

    static ResponderServer.Reply polygons(ResponderServer server, ResponderServer.Call call) {
        double[] b = bounds(call);
        int limit = call.q("limit") != null ? Integer.parseInt(call.q("limit")) : Integer.MAX_VALUE;
        JsonObject org = server.org(call.orgId());
        JsonArray features = new JsonArray();
        if (org.has("Polygons")) {
            for (JsonElement e : org.getAsJsonArray("Polygons")) {
                if (features.size() >= limit) break;
                // a polygon reaches into the corners when its bounding box overlaps them
                double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
                for (JsonElement ring : e.getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates")) {
                    for (JsonElement p : ring.getAsJsonArray()) {
                        double lon = p.getAsJsonArray().get(0).getAsDouble(), lat = p.getAsJsonArray().get(1).getAsDouble();
                        minLat = Math.min(minLat, lat);
                        maxLat = Math.max(maxLat, lat);
                        minLon = Math.min(minLon, lon);
                        maxLon = Math.max(maxLon, lon);
                    }
                }
                if (minLat <= b[0] && maxLat >= b[2] && minLon <= b[1] && maxLon >= b[3]) features.add(e.deepCopy());
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "FeatureCollection");
        o.add("features", features);
        return ResponderServer.Reply.ok(o);
    }

    static ResponderServer.Reply insertPolygonAlert(ResponderServer server, ResponderServer.Call call) {
        JsonObject alert = call.json();
        alert.addProperty("MobileUserId", call.userId());
        alert.addProperty("OrganizationId", call.orgId());
        alert.addProperty("ReceivedTime", ResponderServer.ISO.format(Instant.now()));
        if (!server.state.has("PolygonAlerts")) server.state.add("PolygonAlerts", new JsonArray());
        server.list("PolygonAlerts").add(alert);
        return ResponderServer.Reply.ok(new JsonObject());
    }
}
