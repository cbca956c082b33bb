/*
 * Gathers device, app and permission details into the JSON and LoginMetaData payloads used for
 * registration and login, and builds AppAuth clients and refresh-token requests. The
 * package-private fields telephonyManager, permissionChecker, deviceStore and context are never
 * set here. A subclass such as CachedDeviceInfo must fill them before buildDeviceJson or
 * buildLoginMetaData run, because both read context and permissionChecker. buildDeviceJson
 * combines buildPermissions and buildLoginMetaData and nests the permission states under
 * "permissions". The device id prefers the Android ID and falls back to an id kept in a file.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.pelberen.sdk.models.DevicePermissions;
import com.pelberen.sdk.models.LoginMetaData;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.UUID;

import app.auth.AuthData;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;
import app.core2.BasePermissions;
import app.core2.SettingsStore;
import app.helpers.FileUtils;

import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;

public class DeviceInfo {
	/**
	 * Browser matcher handed to every AuthorizationService that createClient builds;
	 * AnyBrowserMatcher accepts any browser.
	 */
	private final BrowserMatcher config;
	/**
	 * Name of the file that keeps the generated fallback id between runs, so the same id comes
	 * back after a restart.
	 */
	public final String imeiFileName;
	TelephonyManager telephonyManager;
	BasePermissions permissionChecker;
	SettingsStore deviceStore;
	Context context;

	public DeviceInfo() {
		imeiFileName = "imei.bin";
		this.config = AnyBrowserMatcher.INSTANCE;
	}
	// Random UUID plus timestamp, cut to at most 25 characters.
	private String generateRandomId() {
		String id = String.format(
				"%s-%s",
				UUID.randomUUID().toString(),
				Long.toString(new Date().getTime())
		);
		// A UUID string is 36 characters, so the joined string is always longer than 25. The
		// result is therefore the first 25 characters of the UUID, and the timestamp part is
		// always cut off.
		return id.length() > 25 ? id.substring(0, 25) : id;
	}
	private String getImsi() {
		return null;
	}
	/**
	 * Returns "" for null or empty input; otherwise it upper-cases only the first character, e.g.
	 * "acme" becomes "Acme".
	 */
	private String capitalize(String text) {
		if (text == null || text.length() == 0)
			return "";
		char first = text.charAt(0);
		if (Character.isUpperCase(first))
			return text;
		else
			return Character.toUpperCase(first) + text.substring(1);
	}
	private String readAndroidId() {
		return Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID
		);
	}
	// Falls back to a generated id that is persisted in the imei file.
	private String loadOrCreateImei(Context c) {
		String imei = FileUtils.readExternalFile(c, imeiFileName);
		// A file holding only whitespace counts as missing and is overwritten with a fresh id.
		if ((imei == null) || TextUtils.isEmpty(imei.trim())) {
			imei = generateRandomId();
			FileUtils.writeExternalFile(imeiFileName, imei, c);
		}
		// Trimmed so that surrounding whitespace or a trailing newline in the file never becomes
		// part of the id.
		return imei.trim();
	}
	private String decodeBase64(String encoded) throws UnsupportedEncodingException {
		// URL_SAFE matches the base64url alphabet that JWT segments use, with '-' and '_' in place
		// of '+' and '/'.
		byte[] data = Base64.decode(encoded, Base64.URL_SAFE);
		return new String(data, "UTF-8");
	}

	private String getDeviceModelName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// The case-insensitive prefix check avoids repeating the maker: manufacturer "acme" with
		// model "Acme One" gives "Acme One", while model "One" gives "Acme One".
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private DevicePermissions buildPermissions() {
		DevicePermissions permissions = new DevicePermissions();

		// Storage, mic, camera, phone state and battery optimization are each reported only as
		// full or none.
		permissions.setStorage(permissionChecker.hasReadStorage()
				? DevicePermissions.PermissionState.full
				: DevicePermissions.PermissionState.none
		);

		permissions.setMic(permissionChecker.hasRecordAudio()
				? DevicePermissions.PermissionState.full
				: DevicePermissions.PermissionState.none
		);

		permissions.setCamera(permissionChecker.hasCamera()
				? DevicePermissions.PermissionState.full
				: DevicePermissions.PermissionState.none
		);

		permissions.setPhoneState(permissionChecker.hasReadPhoneState()
				? DevicePermissions.PermissionState.full
				: DevicePermissions.PermissionState.none
		);

		permissions.setBatteryOptimization(permissionChecker.isBatteryOptimizationIgnored()
				? DevicePermissions.PermissionState.full
				: DevicePermissions.PermissionState.none
		);

		// Background location is checked first, so a device with both grants reports full. Fine
		// location alone gives whileUsing, and neither gives none.
		DevicePermissions.PermissionState locationState =
				permissionChecker.hasBackgroundLocation()
						? DevicePermissions.PermissionState.full
						: permissionChecker.hasFineLocation()
						? DevicePermissions.PermissionState.whileUsing
						: DevicePermissions.PermissionState.none;

		permissions.setLocation(locationState);

		return permissions;
	}

	public JsonObject buildDeviceJson(String fbToken) {
		DevicePermissions p = buildPermissions();
		JsonObject deviceInfo = new JsonObject();
		try {
			deviceInfo.addProperty("mic", p.getMic().toString());
			deviceInfo.addProperty("location", p.getLocation().toString());
			deviceInfo.addProperty("camera", p.getCamera().toString());
			deviceInfo.addProperty("storage", p.getStorage().toString());
			deviceInfo.addProperty("batteryOptimization", p.getBatteryOptimization().toString());
			deviceInfo.addProperty("phoneState", p.getPhoneState().toString());
		} catch (JsonIOException e) {
			e.printStackTrace();
		}
		// Uses the stored context rather than a parameter, so the uuid comes from the same
		// Android-ID-or-file lookup used at login.
		LoginMetaData loginMetaData = buildLoginMetaData(context);

		JsonObject res = new JsonObject();
		try {
			res.addProperty("uuid", loginMetaData.getImei());
			res.addProperty("deviceType", "android");
			res.addProperty("deviceModel", loginMetaData.getDeviceModel());
			res.addProperty("osVersion", loginMetaData.getOsVersion());
			res.addProperty("appVersion", loginMetaData.getAppVersion());
			// fbToken is passed through unchanged as notificationToken, while voipToken is always
			// sent as an empty string.
			res.addProperty("notificationToken", fbToken);
			res.addProperty("voipToken", "");
			res.add("permissions", deviceInfo);
		} catch (JsonIOException e) {
			e.printStackTrace();
		}
		return res;
	}
	public LoginMetaData buildLoginMetaData(Context c) {
		// The file-based id is read or created only when the Android ID is null or empty.
		String imei = readAndroidId();
		if (TextUtils.isEmpty(imei)) {
			imei = loadOrCreateImei(c);
		}
		String imsi = getImsi();
		String deviceModel = getDeviceModelName();
		String osVersion = Build.VERSION.RELEASE;
		int clientVersion = 0;
		String appVersion = "";
		// If the package lookup fails, clientVersion stays 0 and appVersion stays "". The
		// exception is only printed and never rethrown.
		try {
			clientVersion = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
			appVersion = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException | RuntimeException ne) {
			ne.printStackTrace();
		}

		String appId = context.getApplicationInfo().packageName;
		LoginMetaData loginMetaData = new LoginMetaData();
		loginMetaData.setImei(imei);
		loginMetaData.setImsi(imsi);
		loginMetaData.setDeviceModel(deviceModel);
		loginMetaData.setOsVersion(osVersion);
		loginMetaData.setDeviceType("android");
		loginMetaData.setClientVersion(clientVersion);
		loginMetaData.setAppId(appId);
		loginMetaData.setAppVersion(appVersion);
		return loginMetaData;
	}

	// Returns the decoded middle part of the token, or the token itself if it cannot be decoded as UTF-8.
	public String decodeJwtPayload(String jwt) throws Exception {
		try {
			String[] parts = jwt.split("\\.");
			return decodeBase64(parts[1]);
		} catch (UnsupportedEncodingException e) {
			return jwt;
		}
	}
	/**
	 * Each call builds a new AuthorizationService using the shared browser matcher and the default
	 * connection builder.
	 */
	AuthorizationService createClient(Context ctx) {
		AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
		builder.setBrowserMatcher(config);
		builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);
		return new AuthorizationService(ctx, builder.build());
	}
	TokenRequest buildTokenRefreshRequest(String refreshToken, AuthData auth) {
		// Returns null when either input is null, so callers must check the result before sending
		// it.
		if (refreshToken == null) return null;
		if (auth == null) return null;

		AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
				Uri.parse(auth.getAuthorizationEndpoint()),
				Uri.parse(auth.getTokenEndpoint()),
				Uri.parse(auth.getRegistrationEndpoint()),
				Uri.parse(auth.getEndSessionEndpoint())
		);
		// Builds a refresh_token grant with no redirect URI or code verifier, aimed at the
		// endpoints and client id taken from AuthData.
		TokenRequest req = new TokenRequest.Builder(config, auth.getClientId())
				.setGrantType("refresh_token")
				.setRedirectUri(null)
				.setRefreshToken(refreshToken)
				.setCodeVerifier(null)
				.build();
		return req;
	}
}
