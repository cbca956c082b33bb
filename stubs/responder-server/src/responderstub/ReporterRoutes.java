/*
 * STAND-IN, NOT THE REAL SERVICE: the responder server's reporter, user-update and policy calls,
 * served from the organisation's seed (IncidentKinds, DynamicFieldTemplates, POIs, UserPolicies,
 * StatusesTypes) and storing what the app sends in state.json (DynamicFieldValues, UserUpdates,
 * TriggerActivations).
 * The report itself is posted to Incident/Upsert (ResponderServer.incidentUpsert).
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.time.Instant;

final class ReporterRoutes {

    private ReporterRoutes() {
    }

    private static JsonArray orgList(ResponderServer s, ResponderServer.Call call, String name) {
        JsonObject org = s.org(call.orgId());
        return org.has(name) ? org.getAsJsonArray(name) : new JsonArray();
    }

    private static JsonArray stateList(ResponderServer s, String name) {
        if (!s.state.has(name)) s.state.add(name, new JsonArray());
        return s.list(name);
    }

    private static long longParam(ResponderServer.Call call, String name, long fallback) {
        String v = call.q(name);
        return v == null || v.isBlank() ? fallback : Long.parseLong(v.trim());
    }

    /** Incident/GetKinds?mobileUserId= : the organisation's incident kinds. */
    static ResponderServer.Reply kinds(ResponderServer s, ResponderServer.Call call) {
        return ResponderServer.Reply.ok(orgList(s, call, "IncidentKinds").deepCopy());
    }

    /** The fields of a form template, or an empty list. */
    private static JsonArray templateFields(ResponderServer s, ResponderServer.Call call, long templateId) {
        for (JsonElement e : orgList(s, call, "DynamicFieldTemplates")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("TemplateId").getAsLong() == templateId) return t.getAsJsonArray("Fields").deepCopy();
        }
        return new JsonArray();
    }

    /** Incident/GetDynamicFields?templateId=&missionKindId= : the form of the kind's template. */
    static ResponderServer.Reply kindFields(ResponderServer s, ResponderServer.Call call) {
        return ResponderServer.Reply.ok(templateFields(s, call, longParam(call, "templateId", -1)));
    }

    /**
     * DynamicFields/Query?TemplateId=[&ObjectId=&ObjectType=] : the template's fields, with the
     * values last stored for that object (DynamicFields/Upsert) filled in.
     */
    static ResponderServer.Reply queryFields(ResponderServer s, ResponderServer.Call call) {
        long templateId = longParam(call, "TemplateId", -1);
        JsonArray fields = templateFields(s, call, templateId);
        JsonObject stored = storedForm(s, call.orgId(), longParam(call, "ObjectType", -1),
                longParam(call, "ObjectId", -1), templateId);
        if (stored != null) {
            for (JsonElement f : fields) {
                JsonObject field = f.getAsJsonObject();
                for (JsonElement v : stored.getAsJsonArray("DynamicFields")) {
                    JsonObject value = v.getAsJsonObject();
                    if (value.has("Id") && value.get("Id").getAsLong() == field.get("Id").getAsLong()) {
                        field.add("Value", value.has("Value") ? value.get("Value") : JsonNull.INSTANCE);
                        if (value.has("SelectedValues")) field.add("SelectedValues", value.get("SelectedValues"));
                    }
                }
            }
        }
        return ResponderServer.Reply.ok(fields);
    }

    private static JsonObject storedForm(ResponderServer s, long org, long objectType, long objectId, long templateId) {
        for (JsonElement e : stateList(s, "DynamicFieldValues")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("OrganizationId").getAsLong() == org && f.get("ObjectType").getAsLong() == objectType
                    && f.get("ObjectId").getAsLong() == objectId && f.get("TemplateId").getAsLong() == templateId) return f;
        }
        return null;
    }

    /** DynamicFields/Upsert : stores a form's values for its object, replacing the ones before. */
    static ResponderServer.Reply upsertFields(ResponderServer s, ResponderServer.Call call) {
        JsonObject req = call.json();
        long objectType = req.has("ObjectType") ? req.get("ObjectType").getAsLong() : -1;
        long objectId = req.has("ObjectId") ? req.get("ObjectId").getAsLong() : -1;
        long templateId = req.has("TemplateId") ? req.get("TemplateId").getAsLong() : -1;
        JsonObject old = storedForm(s, call.orgId(), objectType, objectId, templateId);
        if (old != null) s.list("DynamicFieldValues").remove(old);
        JsonObject form = req.deepCopy();
        form.addProperty("OrganizationId", call.orgId());
        form.addProperty("ObjectType", objectType);
        form.addProperty("ObjectId", objectId);
        form.addProperty("TemplateId", templateId);
        if (!form.has("DynamicFields")) form.add("DynamicFields", new JsonArray());
        form.addProperty("UpdatedBy", call.userId());
        form.addProperty("UpdateTime", ResponderServer.ISO.format(Instant.now()));
        s.list("DynamicFieldValues").add(form);
        return ResponderServer.Reply.ok(new JsonObject());
    }

    /** user/SetMobileUserDynamicStatus : stores the user's update (text, position, form) and sets it as the user's status. */
    static ResponderServer.Reply setDynamicStatus(ResponderServer s, ResponderServer.Call call) {
        JsonObject update = call.json().deepCopy();
        update.addProperty("UserId", call.userId());
        update.addProperty("Time", ResponderServer.ISO.format(Instant.now()));
        stateList(s, "UserUpdates").add(update);
        if (update.has("StatusId")) call.user.add("DynamicStatusId", update.get("StatusId"));
        return ResponderServer.Reply.ok(new JsonObject());
    }

    /** POI/Query?limit= : the organisation's points of interest. */
    static ResponderServer.Reply pois(ResponderServer s, ResponderServer.Call call) {
        long limit = longParam(call, "limit", Long.MAX_VALUE);
        JsonArray out = new JsonArray();
        for (JsonElement e : orgList(s, call, "POIs")) {
            if (out.size() >= limit) break;
            out.add(e.deepCopy());
        }
        return ResponderServer.Reply.ok(out);
    }

    /** POI/ClosestPOI?longitude=&latitude= : the nearest point of interest within its own radius ("Radius", metres), as "Poi". */
    static ResponderServer.Reply closestPoi(ResponderServer s, ResponderServer.Call call) {
        double lon = Double.parseDouble(call.q("longitude"));
        double lat = Double.parseDouble(call.q("latitude"));
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : orgList(s, call, "POIs")) {
            JsonObject p = e.getAsJsonObject();
            double d = metres(lat, lon, p.get("Latitude").getAsDouble(), p.get("Longitude").getAsDouble());
            if (d <= p.get("Radius").getAsDouble() && d < bestDistance) {
                best = p.deepCopy();
                best.addProperty("Distance", d);
                bestDistance = d;
            }
        }
        JsonObject o = new JsonObject();
        o.add("Poi", best == null ? JsonNull.INSTANCE : best);
        return ResponderServer.Reply.ok(o);
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * UserPolicies/Query : the user's policy (UserPolicyId) as "Policies"; with IncludeUserUpdates
     * its UserUpdatesToReport joined with the organisation's statuses as UserUpdatesTypesToReport.
     * IncludeTriggers=false / IncludeGeofences=false leave out the triggers / the geofence rules.
     */
    static ResponderServer.Reply userPolicies(ResponderServer s, ResponderServer.Call call) {
        JsonArray out = new JsonArray();
        String policyId = call.user.has("UserPolicyId") && !call.user.get("UserPolicyId").isJsonNull()
                ? call.user.get("UserPolicyId").getAsString() : "";
        for (JsonElement e : orgList(s, call, "UserPolicies")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            if (!p.get("_id").getAsString().equals(policyId)) continue;
            if ("true".equalsIgnoreCase(call.q("IncludeUserUpdates")) && p.has("UserUpdatesToReport")) {
                JsonArray types = new JsonArray();
                JsonObject org = s.org(call.orgId());
                JsonArray statuses = org.has("StatusesTypes") ? org.getAsJsonObject("StatusesTypes").getAsJsonArray("Items") : new JsonArray();
                for (JsonElement id : p.getAsJsonArray("UserUpdatesToReport")) {
                    for (JsonElement st : statuses) {
                        JsonObject status = st.getAsJsonObject();
                        if (status.get("ID").getAsLong() != id.getAsLong()) continue;
                        JsonObject t = new JsonObject();
                        t.add("DynamicStatusId", status.get("ID"));
                        t.add("StatusDesc", status.get("Name"));
                        t.addProperty("IconCodeId", status.has("IconCodeId") ? status.get("IconCodeId").getAsInt() : 0);
                        t.addProperty("IconUrl", status.has("IconUrl") ? StatusIcons.url(call, status.get("IconUrl").getAsString()) : "");
                        t.addProperty("FormatId", 0);
                        t.add("SendLocation", status.get("SendLocation"));
                        t.addProperty("TemplateId", status.has("TemplateId") ? status.get("TemplateId").getAsInt() : -1);
                        t.add("StatusAction", status.get("StatusAction"));
                        t.add("AllowText", status.get("AllowText"));
                        types.add(t);
                    }
                }
                p.add("UserUpdatesTypesToReport", types);
            }
            if ("false".equalsIgnoreCase(call.q("IncludeTriggers"))) p.remove("UserPolicyTriggers");
            if ("false".equalsIgnoreCase(call.q("IncludeGeofences"))) {
                p.remove("Rules");
                p.remove("GeofenceSettings");
            }
            out.add(p);
        }
        JsonObject o = new JsonObject();
        o.add("Policies", out);
        return ResponderServer.Reply.ok(o);
    }

    /**
     * UserPolicies/ActivateTriggers: the activation of a user's policy triggers (UserId, PolicyId, where and
     * when), kept under TriggerActivations; ErrorId 1 for no such policy, 2 for a policy without triggers.
     */
    static ResponderServer.Reply activateTriggers(ResponderServer s, ResponderServer.Call call) {
        JsonObject body = call.json();
        String policyId = body.has("PolicyId") && !body.get("PolicyId").isJsonNull() ? body.get("PolicyId").getAsString() : "";
        int error = 1;
        for (JsonElement e : orgList(s, call, "UserPolicies")) {
            JsonObject p = e.getAsJsonObject();
            if (!p.get("_id").getAsString().equals(policyId)) continue;
            error = p.has("UserPolicyTriggers") && p.getAsJsonArray("UserPolicyTriggers").size() > 0 ? 0 : 2;
        }
        JsonObject activation = body.deepCopy();
        activation.addProperty("OrganizationId", call.orgId());
        long age = body.has("CreationAgeInSec") && !body.get("CreationAgeInSec").isJsonNull() ? body.get("CreationAgeInSec").getAsLong() : 0;
        activation.addProperty("ActivationTime", ResponderServer.ISO.format(Instant.now().minusSeconds(age)));
        activation.addProperty("ErrorId", error);
        stateList(s, "TriggerActivations").add(activation);
        JsonObject o = new JsonObject();
        o.addProperty("Result", error == 0);
        o.addProperty("ErrorId", error);
        return ResponderServer.Reply.ok(o);
    }
}
