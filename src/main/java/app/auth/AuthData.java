package app.auth;

import android.content.Context;

import com.pelberen.sdk.models.OrganizationUrls;

/**
 * The OpenID Connect settings of the organization's identity server. load() reads them again from
 * the saved organization URLs, so they follow a tenant change. The main URL (the organization's
 * openid host) is the base of the protocol endpoints: the password, refresh and exchange grants
 * post to its "token" path, and the browser flow uses its auth, token, registrations and logout
 * paths.
 */
public class AuthData {
    /** The scope that the password and token-exchange grants ask for too. */
    static final String SCOPE = "openid offline_access";
    /** The user is always asked to sign in again in the browser. */
    static final String PROMPT = "login";
    /** Path of the redirect URI under the app's own scheme, as the AppAuth redirect activity expects. */
    static final String REDIRECT_PATH = ":/oauth2redirect";

    private String clientId;
    private String redirectUri;
    private String tokenUrl;
    private String authorizationEndpoint;
    private String tokenEndpoint;
    private String registrationEndpoint;
    private String endSessionEndpoint;

    public void load(Context context) {
        String base = OrganizationUrls.INSTANCE.getMainUrl();
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        // The app is registered with the identity server under its application id.
        clientId = context.getPackageName();
        redirectUri = context.getPackageName() + REDIRECT_PATH;
        tokenUrl = base;
        authorizationEndpoint = base + "auth";
        tokenEndpoint = base + "token";
        registrationEndpoint = base + "registrations";
        endSessionEndpoint = base + "logout";
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return SCOPE;
    }

    public String getPrompt() {
        return PROMPT;
    }

    /** Base URL of the token path, for the calls that append "token" themselves. */
    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getRegistrationEndpoint() {
        return registrationEndpoint;
    }

    public String getEndSessionEndpoint() {
        return endSessionEndpoint;
    }
}
