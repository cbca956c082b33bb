/*
 * STAND-IN, NOT THE REAL SERVICE: the responder stand-in's calls around sign-in that follow the
 * token call: setting a new password with the token of a reset key or an expired password
 * (User/ResetPassword), and clearing the user's scheduled wakeup calls on logout
 * (MobileApp/DeleteWakeupCall), and checking the signed-in user's password before the lock pattern is
 * changed (user/verifyPassword). Routed from ResponderServer's switch. Also the user of an ID token from the
 * organisation's single sign-on (the token call's grant_type=msal).
 */
package responderstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class SignInEdges {

    private SignInEdges() {
    }

    /** The token's user gets Password (= ConfirmPassword) as the new one; an expired password is then no longer expired. */
    static ResponderServer.Reply resetPassword(ResponderServer server, ResponderServer.Call call) {
        JsonObject req = call.json();
        String pw = req.has("Password") ? req.get("Password").getAsString() : "";
        String confirm = req.has("ConfirmPassword") ? req.get("ConfirmPassword").getAsString() : "";
        JsonObject o = new JsonObject();
        int code = pw.isEmpty() ? 2 : !pw.equals(confirm) ? 3 : ResponderServer.checkPassword(call.user, pw) ? 4 : 0;
        if (code != 0) {
            o.addProperty("ChangedSuccessfully", false);
            JsonObject err = new JsonObject();
            err.addProperty("ResetPassErrorCode", code);
            err.addProperty("ErrorMessage", code == 2 ? "The new password is empty"
                    : code == 3 ? "The passwords don't match" : "The new password is the one in use");
            o.add("ResetPasswordError", err);
            return ResponderServer.Reply.ok(o);
        }
        ResponderServer.setPassword(call.user, pw);
        call.user.remove("PasswordExpired");
        o.addProperty("ChangedSuccessfully", true);
        return ResponderServer.Reply.ok(o);
    }

    /** Checks the token's user's Password: an empty reply when it is right, an Error object (1, as the token call's) when not. */
    static ResponderServer.Reply verifyPassword(ResponderServer server, ResponderServer.Call call) {
        JsonObject req = call.json();
        String pw = req.has("Password") ? req.get("Password").getAsString() : "";
        JsonObject o = new JsonObject();
        if (!ResponderServer.checkPassword(call.user, pw)) {
            JsonObject err = new JsonObject();
            err.addProperty("LoginErrorType", 1);
            err.addProperty("LoginErrorTypeMessage", "Invalid user name or password");
            o.add("Error", err);
        }
        return ResponderServer.Reply.ok(o);
    }

    /** Drops the user's wakeup calls (only the one with MobileUsersPushRequestExternalId when given); answers how many went. */
    static ResponderServer.Reply deleteWakeupCall(ResponderServer server, ResponderServer.Call call) {
        JsonObject req = call.json();
        if (!server.state.has("WakeupCalls")) server.state.add("WakeupCalls", new JsonArray());
        JsonArray calls = server.list("WakeupCalls");
        String external = req.has("MobileUsersPushRequestExternalId") ? req.get("MobileUsersPushRequestExternalId").getAsString() : null;
        int removed = 0;
        for (int i = calls.size() - 1; i >= 0; i--) {
            JsonObject w = calls.get(i).getAsJsonObject();
            if (w.get("MobileUserId").getAsLong() != call.userId()) continue;
            if (external != null && !(w.has("MobileUsersPushRequestExternalId")
                    && w.get("MobileUsersPushRequestExternalId").getAsString().equals(external))) continue;
            calls.remove(i);
            removed++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("Deleted", removed);
        return ResponderServer.Reply.ok(o);
    }

    /**
     * The user an ID token (the "Bearer" header) names by its preferred_username: one who signs in through single
     * sign-on (LoginProviderType 3), whose organisation's SsoConfiguration has the token's client (aud) and tenant
     * (tid); null for any other token.
     */
    static JsonObject msalUser(ResponderServer server, String authorization) {
        String[] parts = authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? new String[0] : authorization.substring(7).trim().split("\\.");
        if (parts.length < 2) return null;
        JsonObject claims;
        try {
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        JsonObject user = claims.has("preferred_username") ? server.userByName(claims.get("preferred_username").getAsString()) : null;
        if (user == null || !user.has("LoginProviderType") || user.get("LoginProviderType").getAsInt() != 3) return null;
        JsonObject sso = server.org(user.get("OrganizationId").getAsLong()).getAsJsonObject("SsoConfiguration");
        return sso != null && claims.has("aud") && claims.has("tid")
                && sso.get("clientId").getAsString().equals(claims.get("aud").getAsString())
                && sso.get("tenantId").getAsString().equals(claims.get("tid").getAsString()) ? user : null;
    }
}
