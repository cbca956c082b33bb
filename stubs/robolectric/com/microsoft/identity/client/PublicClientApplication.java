// Test-host stand-in for MSAL's PublicClientApplication (com.microsoft.identity.client:msal), NOT the real library:
// the real one signs the user in on Microsoft's identity platform, which is not rebuilt here. It replaces the
// library's class on the Robolectric test class path and serves the calls the app makes: a single-account
// application from the app's configuration file, whose interactive signIn answers with the account of the user who
// signs in on the prompt (the login hint, else the system property "msal.account", as that user would type it there;
// with neither, the user cancels) and an ID token for the configuration's client and tenant (an unsigned JWT whose
// preferred_username is the user), and whose signOut forgets it. Callbacks come on the main thread, as MSAL's do.
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PublicClientApplication {

    public static void createSingleAccountPublicClientApplication(Context context, File configFile,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) throws IOException, JSONException {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
        String clientId = config.getString("client_id");
        String tenantId = config.getJSONArray("authorities").getJSONObject(0).getJSONObject("audience").getString("tenant_id");
        ISingleAccountPublicClientApplication app = (ISingleAccountPublicClientApplication) Proxy.newProxyInstance(
                PublicClientApplication.class.getClassLoader(), new Class<?>[]{ISingleAccountPublicClientApplication.class},
                (proxy, method, args) -> {
                    switch (method.getName() + (args == null ? 0 : args.length)) {
                        case "signIn1": signIn((SignInParameters) args[0], clientId, tenantId); return null;
                        case "signOut0": return true;
                        case "toString0": return "MSAL stand-in for " + clientId;
                        default: throw new UnsupportedOperationException("MSAL stand-in: " + method.getName());
                    }
                });
        new Handler(Looper.getMainLooper()).post(() -> listener.onCreated(app));
    }

    private static void signIn(SignInParameters parameters, String clientId, String tenantId) {
        String user = parameters.getLoginHint() != null ? parameters.getLoginHint() : System.getProperty("msal.account");
        AuthenticationCallback callback = parameters.getCallback();
        Handler main = new Handler(Looper.getMainLooper());
        if (user == null) {
            main.post(callback::onCancel);
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new HashMap<>();
        claims.put("aud", clientId);
        claims.put("tid", tenantId);
        claims.put("iss", "https://login.microsoftonline.com/" + tenantId + "/v2.0");
        claims.put("oid", UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString());
        claims.put("preferred_username", user);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        String idToken = part("{\"alg\":\"none\",\"typ\":\"JWT\"}")
                + "." + part(new JSONObject(claims).toString()) + ".";
        IAccount account = (IAccount) Proxy.newProxyInstance(PublicClientApplication.class.getClassLoader(),
                new Class<?>[]{IAccount.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getIdToken": return idToken;
                        case "getClaims": return claims;
                        case "getUsername": return user;
                        case "getTenantId": return tenantId;
                        case "getId": return claims.get("oid");
                        default: throw new UnsupportedOperationException("MSAL stand-in: " + method.getName());
                    }
                });
        IAuthenticationResult result = (IAuthenticationResult) Proxy.newProxyInstance(PublicClientApplication.class.getClassLoader(),
                new Class<?>[]{IAuthenticationResult.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAccount": return account;
                        case "getAccessToken": return idToken;
                        case "getTenantId": return tenantId;
                        default: throw new UnsupportedOperationException("MSAL stand-in: " + method.getName());
                    }
                });
        main.post(() -> callback.onSuccess(result));
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
