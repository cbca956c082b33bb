/*
 * Manages the device's OAuth session. It builds an AppAuth authorization request and warms a
 * custom tab for it, logs in with a username and password, and renews access tokens from a stored
 * refresh token. It keeps the AppAuth state as JSON in encrypted shared preferences and puts the
 * bearer token on the HTTP client. refreshOAuthToken is the hub: its success path runs through
 * handleRefreshResponse, then waits on refreshLatch, then schedules the next proactive refresh and
 * may swap tenants through refreshSynchTenant. On failure it may schedule a retry timer. The
 * loginState and loginReason fields are shared by all of these paths, and the retry timer reads
 * them to decide whether to retry. initialize must run before any refresh, because that is where
 * the result listener, client id and saved state are set.
 */
package app.device;

import static com.pelberen.sdk.common.logging.Logger.logDebug;
import static com.pelberen.sdk.common.logging.Logger.logError;
import static com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable;
import static com.pelberen.sdk.common.logging.Logger.logInfo;
import static com.pelberen.sdk.common.logging.Logger.logTrace;
import static com.pelberen.sdk.common.logging.Logger.logWarn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import app.auth.AuthData;
import net.openid.appauth.AuthorizationService;
import app.core.PelbeRenManager;
import app.core2.SettingsStore;
import app.account.events.AccountEvent;
import app.helpers.EventBusRegistry;
import com.google.gson.Gson;
import com.pelberen.sdk.R;
import com.pelberen.sdk.common.logging.FailedLoginReason;
import com.pelberen.sdk.http.RetrofitManager;
import com.pelberen.sdk.models.AccessTokenResponse;
import com.pelberen.sdk.models.JDTData;
import com.pelberen.sdk.models.LoginReason;
import com.pelberen.sdk.models.LoginReasonType;
import com.pelberen.sdk.models.LoginResult;
import com.pelberen.sdk.models.LoginState;
import com.pelberen.sdk.models.OrganizationUrls;
import com.pelberen.sdk.models.OrganizationUrlsResponse;
import com.pelberen.sdk.models.RefershResponse;
import com.pelberen.sdk.models.RefreshAccessTokenStatus;
import com.pelberen.sdk.models.userProfile.Account;
import com.pelberen.sdk.models.userProfile.UserType;
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper;

import network.ApiResponse;
import network.RefreshTokenProvider;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginService {
    @Inject
    PelbeRenManager appServices;
    @Inject
    DeviceInfo deviceInfo;
    @Inject
    Context context;
    @Inject
    RetrofitManager retrofitManager;
    @Inject
    SettingsStore userSession;
    @Inject
    AuthData authConfig;
    @Inject
    LoginEventLogger loginTracker;

    private static final Logger logger = LoggerFactory.getLogger("LoginService");
    /**
     * Static, so the flag is shared by every instance: once any instance has been initialized,
     * initialize returns early on all of them.
     */
    private static Boolean initialized = false;
    public interface LoginCallback {
        void onLoginResult(LoginResult result);
    }

    /**
     * Together with loginReason, this holds the latest outcome. Most methods overwrite it,
     * getLoginState returns it, and the retry timer reads it before retrying.
     */
    private LoginState loginState = LoginState.None;
    private LoginReason loginReason = new LoginReason(LoginReasonType.None);
    /**
     * Holds the AppAuth tokens and service configuration. The object is replaced, not mutated, by
     * restoreAuthState, updateOAuthDetails and renewAuthState.
     */
    private AuthState authState;
    /**
     * Set from authConfig in initialize and initAuthRequest, and passed to the refresh and
     * tenant-exchange calls.
     */
    private AtomicReference<String> clientId;
    /**
     * Assigned only in initialize. Every path of refreshOAuthToken and the retry task calls it
     * without a null check.
     */
    private LoginCallback listener;
    /**
     * Replaced on each scheduleTokenRefresh, because a cancelled Timer cannot accept new tasks.
     */
    private Timer accessTokenTimer;
    /**
     * Counts scheduled OAuth retries for the cap in scheduleOAuthRetry. A successful login or
     * refresh resets it to 0.
     */
    private int loginRetryCount = 0;
    /**
     * True from the moment a retry is scheduled until its task starts, so at most one retry is
     * pending.
     */
    private boolean timerScheduled;
    private Timer oAuthLoginTimer;
    /**
     * Built by initAuthRequest and read by warmUpBrowser on the executor thread, hence the atomic
     * holder.
     */
    private AtomicReference<AuthorizationRequest> authRequest;
    /**
     * Created in initialize from deviceInfo; warmUpBrowser needs it to make the custom tab
     * builder.
     */
    private AuthorizationService browserHelper;
    /**
     * Filled by warmUpBrowser when the builder is available; otherwise it keeps its previous
     * value.
     */
    private AtomicReference<CustomTabsIntent> customTabIntent;
    private AtomicReference pendingResponse;
    /**
     * Counted down when a warm-up finishes, and replaced with a new latch by each
     * prepareCustomTab.
     */
    private CountDownLatch browserWarmupLatch;
    /**
     * Set in initialize to onRefreshTokenRequested, so calling getRefreshStatus on it runs a full
     * non-silent refresh.
     */
    private RefreshTokenProvider tokenRefreshHandler;
    public final int requestCode = 6344;
    /**
     * A single thread, so browser warm-ups run one at a time in submission order.
     */
    private ExecutorService executor;

    /**
     * Creates only the timers, holders and an empty AuthState. Injected dependencies are not
     * available yet.
     */
    public LoginService(){
        this.authState = new AuthState();
        this.clientId = new AtomicReference<>();
        this.accessTokenTimer = new Timer();
        this.loginRetryCount = 0;
        this.oAuthLoginTimer = new Timer();
        this.authRequest = new AtomicReference<>();
        this.pendingResponse = new AtomicReference<>();
        this.customTabIntent = new AtomicReference<>();
        this.browserWarmupLatch = new CountDownLatch(1);
        this.executor = Executors.newSingleThreadExecutor();
    }
    /**
     * Counted down by handleRefreshResponse on a non-silent refresh, or by onSilentLoginResponse
     * on a silent one; refreshOAuthToken waits on it. It has a single count and is never replaced,
     * so after the first countdown every later await returns at once.
     */
    final CountDownLatch refreshLatch = new CountDownLatch(1);

    /**
     * Runs only while the saved tenant id is "synch". It fetches the organization URLs for the
     * account's org, and if they name a different tenant it exchanges the current access token at
     * that tenant's openid endpoint, with an https scheme prefixed. If the exchange succeeds, it
     * saves the new URLs, reloads auth config and applies the exchanged tokens as a non-silent
     * refresh. Every failure along the way returns silently and leaves the session unchanged.
     */
    private void refreshSynchTenant(){
        if ("synch".equalsIgnoreCase(userSession.getSettingsModel().getOrganizationUrls().getTenantId())){
            logInfo(logger, "refreshOAuthToken() TenantId is synch");
            ApiResponse<OrganizationUrlsResponse> organizationUrlsResult = fetchOrganizationUrls();
            if (organizationUrlsResult != null) {
                if (Boolean.TRUE.equals(organizationUrlsResult.getSucceeded())) {
                    if (!"synch".equalsIgnoreCase(organizationUrlsResult.getBody().getTenantId())) {
                        logInfo(logger, "refreshOAuthToken() new TenantId is not synch - doing exchange");
                        String tokenEndpoint = "https://" + organizationUrlsResult.getBody().getOpenid();
                        ApiResponse<RefershResponse> tokenExchangeResponse = appServices.getRetrofitManager().exchangeToken(authState.getAccessToken(), clientId.get(), tokenEndpoint);
                        if (tokenExchangeResponse != null &&
                                Boolean.TRUE.equals(tokenExchangeResponse.getSucceeded())) {
                            logInfo(logger, "refreshOAuthToken() tokenExchangeResponse.isSucceeded() new tenant id is " + organizationUrlsResult.getBody().getTenantId());
                            OrganizationUrlsResponse organizationUrlsResponse = organizationUrlsResult.getBody();
                            userSession.getSettingsModel().getOrganizationUrls().saveOrganizationUrls(organizationUrlsResponse);
                            authConfig.load(context);
                            // Passing false marks the session LoginSuccess and resets the retry
                            // count, without loading the profile again.
                            handleRefreshResponse(tokenExchangeResponse, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Schedules one delayed call to refreshOAuthToken while no other is pending. Retries are
     * capped so they fit in five minutes. With an interval of 30 s, max = 300 / 30 = 10: calls
     * with count 0..9 schedule, and the eleventh returns. The count check comes before logs are
     * sent, so exhausted retries send nothing.
     */
    private void scheduleOAuthRetry(String eM, FailedLoginReason reason) {
        // Without this guard, repeated failures would stack several timers and run overlapping
        // refreshes.
        if (timerScheduled) {
            logInfo(logger, "startOAUthLoginTimer() - oAuthLoginTimer already initialized");
            return;
        }

        // The interval must be positive: with zero, the division on the next line throws
        // ArithmeticException.
        int timeout = userSession.getSettingsModel().getLoginByDeviceSyncInterval();
        long delayMillis = TimeUnit.SECONDS.toMillis(timeout);

        // Retry only within a 5 minute window
        int max = (int) (TimeUnit.MINUTES.toSeconds(5) / timeout);
        if (loginRetryCount++ >= max) {
            logInfo(logger, "startOAUthLoginTimer() - oAuthLoginTimerRetryCount exceeded max retries");
            return;
        }

        // Failures with the HttpBadRequest reason are still retried, but they are not recorded
        // through saveFailedLogin.
        if (reason != FailedLoginReason.HttpBadRequest)
            appServices.getSendLogsHelper().saveFailedLogin(reason, eM);

        // A cancelled java.util.Timer throws IllegalStateException on schedule, so a fresh Timer
        // is built every time.
        oAuthLoginTimer.cancel();
        oAuthLoginTimer = new Timer();
        oAuthLoginTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logDebug(logger, "updateRefreshAccessTokenTimer");
                // Cleared before the refresh call, so a failure inside that call can schedule the
                // next retry.
                timerScheduled = false;
                // This cancels only this task; the timer's thread is not cancelled here.
                this.cancel();

                // A retry is skipped once the session is logged in or ignoring, or logged out for
                // any reason but EmptyResult. A null refresh response sets LoggedOut with
                // EmptyResult, so that case keeps retrying, while a 4xx LoggedOut does not.
                if (loginState == LoginState.LoginSuccess ||
                    (loginState == LoginState.LoggedOut && loginReason.getReasonType() != LoginReasonType.EmptyResult) ||
                    loginState == LoginState.Ignoring) {
                    logInfo(logger, "startOAUthLoginTimer() - loginState does not require retry");
                } else {
                    // The listener first hears InProgress/Retrying, then a silent refresh runs on
                    // this timer thread. refreshOAuthToken is synchronized, so this waits behind
                    // any refresh already in progress.
                    listener.onLoginResult(new LoginResult(LoginState.InProgress, new LoginReason(LoginReasonType.Retrying)));
                    refreshOAuthToken(true, null);
                }
            }
        }, delayMillis);
        // The count was post-incremented, so the first scheduled retry logs 1.
        logDebug(logger, String.format("start() - startOAUthLoginTimer for the %s time, scheduled to %s seconds", loginRetryCount, timeout));
        timerScheduled = true;

        loginTracker.logOAuthRetryScheduled(timeout);
    }

    /**
     * Every path ends with refreshLatch.countDown(), so refreshOAuthToken waiting on the latch
     * can continue. A failed profile load becomes Failed with the reason from loginWithTokens.
     */
    private void onSilentLoginResponse(String accessToken, String idToken, AuthorizationException ex) {
        logTrace(logger, "Response for silentLogin");
        if (ex != null) {
            logError(logger, "Refresh token failed. Error: $ex");
            loginReason = new LoginReason(LoginReasonType.FailedRefreshing);
            loginState = LoginState.Failed;
            refreshLatch.countDown();
            return;
        }

        // Called with syncMapEntities false. On a failed profile load, loginWithTokens has already
        // scheduled a retry itself.
        LoginResult result = loginWithTokens(accessToken, idToken, false);
        if (result.getLoginState() != LoginState.LoginSuccess)
        {
            loginState = LoginState.Failed;
            loginReason = result.getLoginReason();
        }
        else
        {
            loginReason = new LoginReason(LoginReasonType.None);
            loginState = LoginState.LoginSuccess;
        }

        refreshLatch.countDown();
    }

    /**
     * Gson serializes the response body to JSON, which AppAuth's TokenResponse builder parses
     * against a refresh request built from the new refresh token. authState is updated from it and
     * persisted, the raw access token goes to account settings, and the bearer header goes to the
     * HTTP client. A non-silent call then marks success and releases refreshLatch itself. A silent
     * call hands the tokens to onSilentLoginResponse, which loads the profile and releases the
     * latch.
     */
    private void handleRefreshResponse(ApiResponse tokenExchangeResponse, boolean silentLogin) {
        RefershResponse accessTokenResponse = (RefershResponse) tokenExchangeResponse.getBody();

        TokenResponse response = null;
        try {
            response = new TokenResponse.Builder(
                deviceInfo.buildTokenRefreshRequest(accessTokenResponse.getRefreshToken(), authConfig))
                    .fromResponseJson(new JSONObject(new Gson().toJson(tokenExchangeResponse.getBody())))
                .build();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        authState.update(response, null);
        // updateOAuthDetails replaces authState with a copy parsed from this JSON and then saves
        // the JSON, so memory and storage match.
        updateOAuthDetails(authState.jsonSerializeString());
        setAccessToken(accessTokenResponse.getAccessToken());
        // The header is built from authState after the update, not from the raw response field
        // used on the line before.
        setAuthToken("Bearer " + authState.getAccessToken());

        if (!silentLogin) {
            loginReason = new LoginReason(LoginReasonType.None);
            loginState = LoginState.LoginSuccess;
            loginRetryCount = 0;
            refreshLatch.countDown();
        }

        if (silentLogin)
            onSilentLoginResponse(accessTokenResponse.getAccessToken(), accessTokenResponse.getIdToken(), null);
    }

    /**
     * Organization task settings and worker statuses are requested on the calling thread. User
     * types, and map tasks when requested, load on a new thread, so this returns before they
     * finish.
     */
    private void startBackgroundSync(boolean syncMapEntities, String userId) {
        appServices.getOrganizationsTaskSettings();
        appServices.getOrganizationSafeWorkerStatuses();

        new Thread() {
            public void run() {
                loadUserTypes();
                if (syncMapEntities) appServices.getMapEntityService().fetchTasks(userId);

            }
        }.start();
    }

    /**
     * Decodes the id token's JWT payload into JDTData and returns its org id. With no id token it
     * returns an empty string; any decode or parse error is rethrown unchecked.
     */
    private String getOrgIdFromToken() {
        if (authState != null && authState.getIdToken() != null) {

            JDTData tenantData;
            try {
                String strJDTData = deviceInfo.decodeJwtPayload(authState.getIdToken());
                tenantData = new Gson().fromJson(strJDTData, JDTData.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return tenantData.getOrgId();
        }
        return "";
    }

    /**
     * The org id comes from account settings, or from the id token when that value is null or
     * empty. It returns the response only when it has a body and reports success, and logs the
     * tenant-exchange end as true or false to match.
     */
    private ApiResponse<OrganizationUrlsResponse> fetchOrganizationUrls(){
        String myOrgID = userSession.getAccountSettings().getOrgId();
        loginTracker.logTenantExchangeStart(myOrgID);

        if (myOrgID == null || myOrgID.isEmpty()) {
            logInfo(logger, "refreshOAuthToken() myOrgID is null or empty");
            myOrgID = getOrgIdFromToken();
        }
        ApiResponse<OrganizationUrlsResponse> organizationUrlsResult = appServices.getRetrofitManager().getOrganizationUrls(myOrgID);
        // On 404 the default tenant URLs are reloaded (without building an auth request), but this
        // call still returns null because the 404 result did not succeed.
        if (organizationUrlsResult != null && organizationUrlsResult.getCode() != null && organizationUrlsResult.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            logInfo(logger, "refreshOAuthToken() organizationUrlsResult.getCode() == HTTP_NOT_FOUND");
            loadOrganizationUrls(null, false);
        }

        if (organizationUrlsResult != null && organizationUrlsResult.getBody() != null &&
                Boolean.TRUE.equals(organizationUrlsResult.getSucceeded())) {
            loginTracker.logTenantExchangeEnd(true);
            return organizationUrlsResult;
        }

        loginTracker.logTenantExchangeEnd(false);
        return null;
    }

    /**
     * The stored user types are replaced only when a body arrives; a null response keeps the
     * previous list.
     */
    private void loadUserTypes(){
        ApiResponse<List<UserType>> response = retrofitManager.getUserTypes();
        if (response != null && response.getBody() != null) {
            SessionDataStore.INSTANCE.setUserTypes(response.getBody());
        }
    }

    /**
     * An empty string is sent as the push token when none is stored. This runs on its own thread,
     * started from loginWithTokens.
     */
    private void syncPushToken() {
        String myPushToken = loadPushToken();
        retrofitManager.sendJsonData(deviceInfo.buildDeviceJson(myPushToken), null);
        appServices.getApplicationVersionsService().syncVersions();
    }

    /**
     * Runs on the executor. It needs authRequest from initAuthRequest and browserHelper from
     * initialize. The latch is counted down whether or not a builder was returned, so anything
     * waiting on it is released either way.
     */
    private void warmUpBrowser(){
        CustomTabsIntent.Builder builder = browserHelper.createCustomTabsIntentBuilder(authRequest.get().toUri());
        if (builder != null) {
            builder.setToolbarColor(ContextCompat.getColor(context, R.color.browser_actions_bg_grey));
            customTabIntent.set(builder.build());
        }

        browserWarmupLatch.countDown();
    }

    /**
     * The bearer header is set first, so the profile request below is authenticated with this
     * token. Success requires a profile with a non-empty user id. It then saves the credentials
     * taken from the id token, posts an AccountEvent, starts background sync, sets loginState to
     * LoginSuccess and resets the retry count; loginReason is left unchanged. On failure,
     * loginState is not touched here: a retry is scheduled and Failed/GetUserProfile is returned
     * for the caller to apply.
     */
    public LoginResult loginWithTokens(String accessToken, String idToken, boolean syncMapEntities) {
        loginTracker.logLoginStart("OAUTH_TOKEN");
        retrofitManager.setAccessToken("Bearer " + accessToken);

        JDTData tenantData;
        try {
            String strJDTData = deviceInfo.decodeJwtPayload(idToken);
            tenantData = new Gson().fromJson(strJDTData, JDTData.class);
        } catch (Exception e) {
            // A malformed id token surfaces to the caller as an unchecked exception, not as a
            // LoginResult.
            throw new RuntimeException(e);
        }

        // Gson returns null for empty input. That case is reported as WaitingForNetwork, and no
        // retry is scheduled.
        if (tenantData == null)
            return new LoginResult(LoginState.Failed, new LoginReason(LoginReasonType.WaitingForNetwork));

        retrofitManager.startSync(tenantData.getUserId(), tenantData.getOrgId());
        // Push token and version sync run on a separate thread, so they neither delay nor fail the
        // login.
        new Thread(() -> syncPushToken()).start();

        ApiResponse<Account> profileResponse = retrofitManager.fetchAccountAndPost(false);
        if (profileResponse != null
            && profileResponse.getBody() != null
            && !TextUtils.isEmpty(profileResponse.getBody().getUserId()))
        {
            Account account = profileResponse.getBody();
            userSession.updateAccountCredentials(
                tenantData.getOrgId(),
                tenantData.getUserId(),
                tenantData.getSipPassword(),
                account.getDisplayName(),
                accessToken,
                tenantData.getMapboxToken(),
                tenantData.getShortToken(),
                tenantData.getXmppPassword());

            AccountEvent accountEvent = new AccountEvent(profileResponse.getBody());
            EventBusRegistry.getDefaultBus().post(accountEvent);

            startBackgroundSync(syncMapEntities, tenantData.getUserId());

            loginState = LoginState.LoginSuccess;
            loginRetryCount = 0;
            LoginResult result = new LoginResult(loginState, new LoginReason(LoginReasonType.None));
            loginTracker.logOAuthResult(result.getLoginState(), result.getLoginReason().getReasonType());
            return result;
        } else {
            String msg = "Failed to load user profile";
            scheduleOAuthRetry(msg, FailedLoginReason.Unknown);
            logError(logger, "handleUserAuthentication() - " + msg);

            loginTracker.logOAuthResult(LoginState.Failed, LoginReasonType.GetUserProfile);
            return new LoginResult(LoginState.Failed, new LoginReason(LoginReasonType.GetUserProfile));
        }
    }

    /**
     * Synchronized, so the access-token timer, the retry timer and the HTTP client's refresh
     * listener never refresh at the same time. Each path stores its outcome in
     * loginState/loginReason, passes it to the listener and returns the same pair. Only some
     * failures schedule a retry: a missing URL, an unknown host, a 5xx code or an empty response.
     * Offline, missing-token and 4xx outcomes wait for an outside call.
     */
    public synchronized LoginResult refreshOAuthToken(boolean silentLogin, String refreshTokenInMen) {
        logInfo(logger, "refreshOAuthToken() start");
        // With no main URL, the default tenant's URLs are loaded without building an auth request.
        // If that fails, the method returns before the tracker logs the refresh start.
        if (TextUtils.isEmpty(userSession.getSettingsModel().getOrganizationUrls().getMainUrl())) {
            if (!loadOrganizationUrls(null, false)) {
                logError(logger, "refreshTokenOAuth() - no organization url");
                loginReason = new LoginReason(LoginReasonType.MissingURLs);
                loginState = LoginState.Failed;

                scheduleOAuthRetry("UnknownHostException message: loadedOrganizationUrl failed", FailedLoginReason.Unknown);

                listener.onLoginResult(new LoginResult(loginState, loginReason));
                return new LoginResult(loginState, loginReason);
            }
        }

        boolean refreshTokenExists = (authState != null && authState.getRefreshToken() != null && !authState.getRefreshToken().isEmpty());
        boolean isConnected = Boolean.TRUE.equals(appServices.getAndroidConnectivityManager().getConnected());
        // The tracker records whether either the stored or the passed refresh token is non-empty.
        loginTracker.logRefreshStart(silentLogin, refreshTokenExists || (refreshTokenInMen != null && !refreshTokenInMen.isEmpty()), isConnected);

        // Offline is reported as InProgress/WaitingForNetwork rather than a failure, and no retry
        // timer is started.
        if (!isConnected) {
            loginReason = new LoginReason(LoginReasonType.WaitingForNetwork);
            loginState = LoginState.InProgress;
            listener.onLoginResult(new LoginResult(loginState, loginReason));

            loginTracker.logRefreshEnd(loginState, loginReason.getReasonType());
            return new LoginResult(loginState, loginReason);
        }

        if (authState == null) {
            logError(logger, "refreshTokenOAuth() - mAuthState == null");
            loginReason = new LoginReason(LoginReasonType.TokenRequired);
            loginState = LoginState.Failed;
            listener.onLoginResult(new LoginResult(loginState, loginReason));

            loginTracker.logRefreshEnd(loginState, loginReason.getReasonType());
            return new LoginResult(loginState, loginReason);
        }

        // A stored refresh token takes precedence over the one passed in
        String refreshToken = refreshTokenInMen;
        // The passed token is used only when the stored one is null. A stored empty string still
        // wins and leads to the TokenRequired branch below.
        if (authState.getRefreshToken() != null) {
            refreshToken = authState.getRefreshToken();
        }

        if (refreshToken != null && !refreshToken.isEmpty()) {
            loginReason = new LoginReason(LoginReasonType.None);
            loginState = LoginState.Refreshing;
            PelbeRenManager manager = appServices;

            ApiResponse<RefershResponse> response =
                manager
                    .getRetrofitManager()
                    .refreshAccessTokenAsync(refreshToken, clientId.get(), authConfig.getTokenUrl());

            if (response != null) {
                logTrace(logger, "Response for refreshAccessToken token: code  " + response.getCode());
            }

            // Code -1 with no body is how the HTTP layer reports an unreachable host here. The
            // session fails with UnknownHostException and a retry is scheduled.
            if (response != null && response.getBody() == null && response.getCode() != null && response.getCode() == -1) {
                logError(logger, "ERROR UnknownHostException message: " + response.getMessageError());
                loginReason = new LoginReason(LoginReasonType.UnknownHostException);
                loginState = LoginState.Failed;

                scheduleOAuthRetry("UnknownHostException message: " + response.getMessageError(), FailedLoginReason.UnknownHostException);

                listener.onLoginResult(new LoginResult(loginState, loginReason));

                loginTracker.logRefreshEnd(loginState, loginReason.getReasonType());
                return new LoginResult(loginState, loginReason);
            }

            // A response with neither a body nor an error message is treated like a null one and
            // goes to the EmptyResult branch.
            if (response != null && (response.getBody() != null || response.getMessageError() != null)) {
                if (response.getCode() != null && response.getCode().intValue() >= 400 && response.getCode().intValue() <= 499) {
                    String errorMessage = response.getMessageError();
                    // Only this exact pair of messages on a 400 keeps the stored auth state. Any other 4xx
                    // clears the HTTP token, rebuilds authState and deletes the persisted details.
                    // Either way the result is LoggedOut with no retry scheduled, and the retry
                    // timer also ignores LoggedOut unless the reason is EmptyResult.
                    if (response.getCode().intValue() == 400 && errorMessage != null && errorMessage.contains("unauthorized_client") && errorMessage.contains("Unexpected error when authenticating client")) {
                        logError(logger,"Refresh token failed. Error: 400 - Unexpected error when authenticating client, ignoring");
                    } else {
                        retrofitManager.setAccessToken(null);
                        renewAuthState();
                        deleteOAuthDetails();
                    }
                    logError(logger,"Refresh token failed. Error: " + response.getCode());
                    loginReason = new LoginReason(LoginReasonType.FailedRefreshing);
                    loginState = LoginState.LoggedOut;
                    listener.onLoginResult(new LoginResult(loginState, loginReason));

                    // A failure while logging to the tracker is swallowed, so the result is still
                    // returned; the listener has already been notified.
                    try {loginTracker.logRefreshEnd(loginState, loginReason.getReasonType());}
                    catch (Throwable t) {}

                    return new LoginResult(loginState, loginReason);
                }

                // Codes outside 400–599, including a null code, fall through to the success
                // handling below.
                if (response.getCode() != null && response.getCode().intValue() >= 500 && response.getCode().intValue() < 600) {
                    logError(logger, "ERROR " + response.getCode());
                    loginReason = new LoginReason(LoginReasonType.ServiceUnavailable);
                    loginState = LoginState.Failed;

                    scheduleOAuthRetry("Server error " + response.getCode(), FailedLoginReason.Unknown);

                    listener.onLoginResult(new LoginResult(loginState, loginReason));

                    try {loginTracker.logRefreshEnd(loginState, loginReason.getReasonType());}
                    catch (Throwable t) {}

                    return new LoginResult(loginState, loginReason);
                }

                handleRefreshResponse(response, silentLogin);
                try {
                    // If interrupted, the trace is printed and the method goes on with whatever
                    // state is set at that point.
                    refreshLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The next proactive refresh is timed from the expiry of the new token.
                scheduleTokenRefresh();
                logInfo(logger, "refreshOAuthToken() end");

                loginTracker.logRefreshEnd(loginState, loginReason.getReasonType());
                // A tenant exchange runs after the tracker has logged the end and before the
                // listener is told. The listener therefore sees any state the exchange sets, but
                // the tracker does not.
                refreshSynchTenant();
                listener.onLoginResult(new LoginResult(loginState, loginReason));

                return new LoginResult(loginState, loginReason);
            } else {
                logError(logger, "Refresh token failed. response == null");
                // EmptyResult is the one LoggedOut reason the retry timer still acts on.
                loginReason = new LoginReason(LoginReasonType.EmptyResult);
                loginState = LoginState.LoggedOut;

                scheduleOAuthRetry("Refresh token failed. response == null", FailedLoginReason.Unknown);

                listener.onLoginResult(new LoginResult(loginState, loginReason));

                try {loginTracker.logRefreshEnd(loginState, loginReason.getReasonType());}
                catch (Throwable t) {}

                return new LoginResult(loginState, loginReason);
            }
        } else {
            // No refresh token is available, so the user must log in again; no retry is scheduled.
            logError(logger, "refreshTokenOAuth() - Failed to read UserToken from storage");
            loginReason = new LoginReason(LoginReasonType.TokenRequired);
            loginState = LoginState.Failed;
            listener.onLoginResult(new LoginResult(loginState, loginReason));

            loginTracker.logRefreshEnd(loginState, loginReason.getReasonType());
            return new LoginResult(loginState, loginReason);
        }
    }

    /**
     * Registered in initialize as the HTTP client's refresh listener. It marks the session
     * Expired, then runs onRefreshTokenRequested synchronously through tokenRefreshHandler and
     * returns that status.
     */
    public RefreshAccessTokenStatus onTokenInvalid() {
        loginState = LoginState.Expired;
        loginReason = new LoginReason(LoginReasonType.TokenExpired);
        logWarn(logger,"onTokenInvalid() - notifying app");
        return this.tokenRefreshHandler.getRefreshStatus();
    }

    /**
     * Only a LoginSuccess result counts as refreshed. The returned status then carries the access
     * token now held in authState, for the HTTP layer to use.
     */
    public RefreshAccessTokenStatus onRefreshTokenRequested(){
        loginTracker.logRefreshTokenListenerStart();
        LoginResult result = refreshOAuthToken(false, null);
        RefreshAccessTokenStatus status;
        if (result == null){
            logError(logger, "refreshTokenOAuthListener() - refresh failed");
            status = new RefreshAccessTokenStatus(false);
            loginTracker.logRefreshTokenListenerResult(false);
        } else if (result.getLoginState() != LoginState.LoginSuccess){
            logError(logger, "onTokenInvalid() - refresh failed");
            status = new RefreshAccessTokenStatus(false);
            loginTracker.logRefreshTokenListenerResult(false);
        } else {
            logInfo(logger, "onTokenInvalid() - token refreshed successfully");
            status = new RefreshAccessTokenStatus(true);
            status.setAccessToken(authState.getAccessToken());
            loginTracker.logRefreshTokenListenerResult(true);
        }
        return status;
    }

    /**
     * Only the state is reset; loginReason keeps its last value.
     */
    public void resetLoginState() {
        loginState = LoginState.None;
    }

    /**
     * Stored under DB_OAUTH_DETAILS in the encrypted preferences; apply() writes to disk
     * asynchronously. If the preferences are unavailable, nothing is saved and an error is logged
     * on the "okhttp" logger.
     */
    public void saveOAuthDetails(String MyAuthDetails) {
        Logger log = LoggerFactory.getLogger("okhttp");
        logInfo(log, "saveOAuthDetailsToSP");
        SharedPreferences prefs = EncryptedDatabaseHelper.getEncryptedPrefs(context);
        if (prefs != null) {
            prefs.edit().putString("DB_OAUTH_DETAILS", MyAuthDetails).apply();
            loginTracker.logSaveOAuthDetails();
        } else {
            logError(log, "saveOAuthDetailsToSP failed");
        }
    }

    /**
     * An empty store or unparseable JSON leaves the current authState as it is, which after
     * construction is an empty AuthState.
     */
    public void restoreAuthState() {
        String savedAuthDetails = loadOAuthDetails();
        if (savedAuthDetails.isEmpty()) {
            logWarn(logger, "setAuthStateFromSP - empty auth details");
            return;
        }

        try {
            authState = AuthState.jsonDeserialize(savedAuthDetails);
        } catch (JSONException jex) {
            logError(logger, "setAuthStateFromSP() - Failed to deserialize UserToken from storage");
        }
    }

    /**
     * Builds a new AuthState that keeps only the service configuration and the last registration
     * response, which drops every token. authState must be non-null here.
     */
    public void renewAuthState(){
        AuthorizationServiceConfiguration configuration = this.authState.getAuthorizationServiceConfiguration();
        AuthState newAuthState = new AuthState(configuration);
        if (authState.getLastRegistrationResponse() != null)
            newAuthState.update(authState.getLastRegistrationResponse());
        this.authState = newAuthState;

        loginTracker.logResetAuthState();
    }

    /**
     * Stores the raw token in account settings only; the HTTP header is set separately by
     * setAuthToken.
     */
    public void setAccessToken(String accessToken) {
        userSession.getAccountSettings().setAccessToken(accessToken);
    }

    public void setAuthToken(String token) {
        retrofitManager.setAccessToken(token);
        // Only the token's length is sent to the tracker, with 0 for null.
        loginTracker.logUpdateHttpToken(token != null ? token.length() : 0);
    }

    /**
     * The JSON is saved even when parsing fails, in which case the in-memory authState keeps its
     * old value.
     */
    public void updateOAuthDetails(String detailsJson) {
        try {
            authState = AuthState.jsonDeserialize(detailsJson);
        } catch (JSONException jex) {
            logErrorWithThrowable(logger, "updateOAuthDetails(), failed to parse auth details", jex);
        }
        saveOAuthDetails(detailsJson);

        loginTracker.logUpdateOAuthDetails();
    }

    /**
     * Fires a refresh before the expiry that authState.getAccessTokenExpirationTime() holds in epoch millis. If at least five
     * minutes remain, it fires five minutes early; otherwise 30 seconds early, clamped at zero.
     * For example, 60 min left gives a 55 min delay, 2 min left gives 90 s, and 20 s left runs at
     * once.
     */
    public void scheduleTokenRefresh() {
        if (this.authState.getAccessTokenExpirationTime() != null) {
            // This seconds value is only logged; the delay below is worked out in milliseconds.
            Long timeToExpire = TimeUnit.MILLISECONDS.toSeconds(authState.getAccessTokenExpirationTime() - System.currentTimeMillis());
            logDebug(logger, "mAuthState.accessTokenExpirationTime: " + timeToExpire);
            accessTokenTimer.cancel();
            accessTokenTimer = new Timer();
            long diff = authState.getAccessTokenExpirationTime() - System.currentTimeMillis();
            long fiveMins = TimeUnit.MINUTES.toMillis(5);
            long threeHalfMins = TimeUnit.SECONDS.toMillis(30);
            long delay;
            if (diff >= fiveMins) {
                delay = diff - fiveMins;
            } else {
                delay = diff - threeHalfMins;
            }
            accessTokenTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    logDebug(logger, "updateRefreshAccessTokenTimer");
                    refreshOAuthToken(false, null);
                }
            }, delay <= 0 ? 0 : delay);
        } else {
            // With no expiry time nothing is scheduled, and any timer from an earlier call stays
            // in place.
            logDebug(logger, "mAuthState.accessTokenExpirationTime: null");
        }
    }

    /**
     * A new latch is made before the task is queued, so anything reading the field afterwards
     * waits for this warm-up, not an earlier one.
     */
    public void prepareCustomTab() {
        browserWarmupLatch = new CountDownLatch(1);
        loginTracker.logWarmUpBrowser();

        executor.execute(() -> warmUpBrowser());
    }

    /**
     * Reloads auth config, then builds an AppAuth authorization-code request from the four
     * configured endpoints, the client id, the redirect URI, the scope and the prompt. authRequest
     * must be set before prepareCustomTab, because the warm-up task reads it.
     */
    public void initAuthRequest() {
        authConfig.load(context);
        clientId.set(authConfig.getClientId());

        AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
                Uri.parse(authConfig.getAuthorizationEndpoint()),
                Uri.parse(authConfig.getTokenEndpoint()),
                Uri.parse(authConfig.getRegistrationEndpoint()),
                Uri.parse(authConfig.getEndSessionEndpoint()));

        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                configuration,
                clientId.get(),
                "code",
                Uri.parse(authConfig.getRedirectUri()))
                    .setScope(authConfig.getScope())
                    .setPrompt(authConfig.getPrompt());

        authRequest.set(builder.build());
        loginTracker.logCreateAuthRequest(authConfig.getAuthorizationEndpoint(), authConfig.getTokenEndpoint(), authConfig.getRedirectUri());

        prepareCustomTab();
    }

    /**
     * Removes only the persisted copy; the in-memory authState is untouched. If the preferences
     * are unavailable, nothing happens and nothing is logged to the tracker.
     */
    public void deleteOAuthDetails() {
        Logger log = LoggerFactory.getLogger("okhttp");
        logWarn(log, "deleteOAuthDetailsFromSP");
        SharedPreferences prefs = EncryptedDatabaseHelper.getEncryptedPrefs(context);
        if (prefs != null) {
            prefs.edit().remove("DB_OAUTH_DETAILS").apply();
            loginTracker.logDeleteOAuthDetails();
        }
    }

    public LoginState getLoginState() {
        return loginState;
    }

    /**
     * Returns an empty string, not null, when the preferences or the key are missing;
     * restoreAuthState depends on this.
     */
    public String loadOAuthDetails() {
        SharedPreferences prefs = EncryptedDatabaseHelper.getEncryptedPrefs(context);
        return prefs != null ? prefs.getString("DB_OAUTH_DETAILS", "") : "";
    }

    /**
     * Reads DB_PUSH_TOKEN the same way, with an empty string when it is absent.
     */
    public String loadPushToken() {
        SharedPreferences prefs = EncryptedDatabaseHelper.getEncryptedPrefs(context);
        return prefs != null ? prefs.getString("DB_PUSH_TOKEN", "") : "";
    }

    /**
     * Only the check and set of the static flag are locked; the wiring after it runs unlocked. The
     * order matters: the listener and refresh handler are set before the HTTP client can call
     * back, and auth config and the client id are loaded before the saved state is restored and
     * reported.
     */
    public void initialize(LoginCallback callback) {
        synchronized (this) {
            if (initialized)
                return;
            initialized = true;
        }

        this.listener = callback;
        this.tokenRefreshHandler = this::onRefreshTokenRequested;
        retrofitManager.setRefreshTokenListener(this::onTokenInvalid);
        browserHelper = deviceInfo.createClient(context);
        OrganizationUrls.INSTANCE.initialize(context);

        authConfig.load(context);
        clientId.set(authConfig.getClientId());
        restoreAuthState();
        loginTracker.logLoginInit(clientId.get(), authState != null && authState.getRefreshToken() != null);
        loginTracker.logAuthStateLoaded(authState != null && authState.getRefreshToken() != null);
    }

    /**
     * A null or empty tenant id falls back to "synch". On success the URLs are saved and then
     * either a full auth request is built (with browser warm-up) or only the auth config is
     * reloaded. Failure changes nothing stored and returns false.
     */
    public boolean loadOrganizationUrls(String tenantId, boolean initAuth) {
        loginTracker.logLoadOrgUrlsStart(tenantId);
        tenantId = TextUtils.isEmpty(tenantId) ? "synch" : tenantId;
        ApiResponse<OrganizationUrlsResponse> response =
                appServices.getRetrofitManager().getTenantUrls(tenantId);

        Boolean success = response != null && response.getBody() != null && Boolean.TRUE.equals(response.getSucceeded());

        if (success) {
            userSession.getSettingsModel().getOrganizationUrls().saveOrganizationUrls(response.getBody());

            if (initAuth) {
                initAuthRequest();
            } else {
                authConfig.load(context);
            }

            String openid = response.getBody() != null ? response.getBody().getOpenid() : null;
            loginTracker.logLoadOrgUrlsResult(true, openid);
        } else {
            loginTracker.logLoadOrgUrlsResult(false, null);
        }

        return success;
    }

    /**
     * Needs the main URL from loadOrganizationUrls first. Unlike refreshOAuthToken, no retry is
     * scheduled on these failures, and only 500–599 codes are reported as ServiceUnavailable.
     */
    public LoginResult loginWithAuthCode(String user, String password) {
        String uri = userSession.getSettingsModel().getOrganizationUrls().getMainUrl();
        loginTracker.logUsernamePasswordStart(uri, user);

        if (TextUtils.isEmpty(uri)) {
            logError(logger,"ERROR NoEndpointUri message: Please call tenant login first");
            loginReason = new LoginReason(LoginReasonType.MissingTokenURI);
            loginState = LoginState.Failed;
            LoginResult result = new LoginResult(loginState, loginReason);
            loginTracker.logUsernamePasswordEnd(null, result.getLoginState(), result.getLoginReason().getReasonType());
            return result;
        }

        // The client id comes straight from authConfig here, not from the clientId field.
        ApiResponse<AccessTokenResponse> response = retrofitManager.loginWithPasswordAsync(user, password, uri, authConfig.getClientId());

        if (response != null) {
            logTrace(logger, "Response for refreshAccessToken token: code  " + response.getCode());
        }

        // As in refreshOAuthToken, code -1 with no body is treated as an unknown host.
        if (response != null && response.getBody() == null && response.getCode() != null && response.getCode() == -1) {
            logError(logger, "ERROR UnknownHostException message: " + response.getMessageError());
            loginReason = new LoginReason(LoginReasonType.UnknownHostException);
            loginState = LoginState.Failed;
            LoginResult result = new LoginResult(loginState, new LoginReason(loginReason.getReasonType()));
            loginTracker.logUsernamePasswordEnd(response.getCode(), result.getLoginState(), result.getLoginReason().getReasonType());
            return result;
        }

        if (response != null && (response.getBody() != null || response.getMessageError() != null)) {
            // Only code 400 yields LoggedOut/FailedRefreshing; the other 4xx codes are checked
            // further down.
            if (response.getCode() != null && response.getCode().intValue() == 400) {
                logError(logger,"Refresh token failed. Error: 400");
                loginReason = new LoginReason(LoginReasonType.FailedRefreshing);
                loginState = LoginState.LoggedOut;
                LoginResult result = new LoginResult(loginState, loginReason);
                loginTracker.logUsernamePasswordEnd(response.getCode(), result.getLoginState(), result.getLoginReason().getReasonType());
                return result;
            }
            if (response.getCode() != null && response.getCode().intValue() >= 500 && response.getCode().intValue() < 600) {
                logError(logger, "ERROR " + response.getCode());
                loginReason = new LoginReason(LoginReasonType.ServiceUnavailable);
                loginState = LoginState.Failed;
                LoginResult result = new LoginResult(loginState, loginReason);
                loginTracker.logUsernamePasswordEnd(response.getCode(), result.getLoginState(), result.getLoginReason().getReasonType());
                return result;
            }

            // At this point the code is 401–499 and is reported as AuthenticationException.
            if (response.getCode().intValue() > 400 && response.getCode().intValue() <= 499) {
                logError(logger,"ERROR " + response.getCode());
                loginReason = new LoginReason(LoginReasonType.AuthenticationException);
                loginState = LoginState.Failed;
                LoginResult result = new LoginResult(loginState, loginReason);
                loginTracker.logUsernamePasswordEnd(response.getCode(), result.getLoginState(), result.getLoginReason().getReasonType());
                return result;
            }

            // Any other code with a body counts as a successful login. The raw token and the
            // bearer header are set before the AppAuth state is built and persisted.
            AccessTokenResponse accessTokenResponse = response.getBody();
            setAccessToken(accessTokenResponse.getAccessToken());
            setAuthToken("Bearer " + accessTokenResponse.getAccessToken());

            TokenResponse _response = null;
            try {
                _response = new TokenResponse.Builder(
                        deviceInfo.buildTokenRefreshRequest(accessTokenResponse.getRefreshToken(), authConfig))
                        .fromResponseJson(new JSONObject(new Gson().toJson(response.getBody())))
                        .build();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            authState.update(_response, null);
            updateOAuthDetails(authState.jsonSerializeString());

            // Passing true also fetches map tasks in the background after the profile loads.
            LoginResult result = loginWithTokens(accessTokenResponse.getAccessToken(), accessTokenResponse.getIdToken(), true);
            loginTracker.logUsernamePasswordEnd(response.getCode(), result.getLoginState(), result.getLoginReason().getReasonType());
            return result;
        }

        // Reached when the response is null or has neither a body nor an error message.
        logError(logger, "Refresh token failed. response == null");
        loginReason = new LoginReason(LoginReasonType.EmptyResult);
        loginState = LoginState.LoggedOut;
        LoginResult result = new LoginResult(loginState, new LoginReason(loginReason.getReasonType()));
        loginTracker.logUsernamePasswordEnd(null, result.getLoginState(), result.getLoginReason().getReasonType());
        return result;
    }
}
