package app.location2;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import app.core2.BasePermissions;
import app.core2.SettingsStore;

import app.helpers.AddressFormatter;
import app.helpers.EventBusRegistry;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.pelberen.sdk.R;
import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.http.RetrofitManager;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.GpsStatus;
import com.pelberen.sdk.models.eventCollecting.EventCollectorData;
import com.pelberen.sdk.models.eventCollecting.EventCollectorReason;
import com.pelberen.sdk.models.eventCollecting.EventCollectorType;
import com.pelberen.sdk.models.location.ExtendLocation;
import com.pelberen.sdk.models.location.UserLocationMethod;
import com.pelberen.sdk.models.presence.Presence;
import com.pelberen.sdk.models.presence.PresenceType;
import com.pelberen.sdk.models.presence.UserSynchPresenceUpdate;
import com.pelberen.sdk.services.Location.LimitedLocationAlarmManager;
import com.pelberen.sdk.services.xmpp.PresenceEvent;
import com.pelberen.sdk.services.xmpp.XmppService;

import event.EventCollectorEvent;

import settings.SettingsChangedEvent;

import app.account.events.AccountEvent;
import app.account.events.LocationChangedEvent;

import network.ApiResponse;

import org.slf4j.LoggerFactory;

import events.LocationTimeLimit;
import app.sync.events.OrganizationProfileEvent;
import events.SynchPresenceUpdates;

import generalevents.GeneralEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * Merges GPS and indoor positions into one sticky LocationChangedEvent. Starts or stops the
 * sources in response to settings, presence, account and limited-time events.
 */
public class LocationService implements
    IndoorLocationManager.IndoorLocationListener,
    GpsLocationManager.LocationUpdateListener {

  private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("LocationService");

  Context context;
  GpsLocationManager locationSource;
  IndoorLocationManager indoorManager;
  RetrofitManager retrofitManager;
  SettingsStore userSettings;
  BasePermissions permissions;
  XmppService xmppService;
  private boolean gpsAvailable = true;
  /**
   * Set while a Limited-mode time window is open; in Limited mode shouldTrack() needs it.
   */
  public boolean limitedLocationActive;
  private boolean started;

  // last location that was broadcasted - possible NULL!!!
  private ExtendLocation lastNotifiedLocation;

  /**
   * Equals lastNotifiedLocation after each notification, but stop() does not clear it.
   */
  private ExtendLocation lastLocation;

  private void cancelLimitedAlarm() {
    if (userSettings.getSettingsModel().getUserLocationMethod() == UserLocationMethod.Limited) {
      LimitedLocationAlarmManager.Companion.checkExistingAlarm(context);
    }
  }

  /**
   * Reports a recovery only when GPS was marked lost, the method is not OFF, and both the provider
   * and the status check say it is on.
   */
  private void onGpsStatus(Task<GpsStatus> task) {
    if (!gpsAvailable && userSettings.getSettingsModel().getUserLocationMethod() != UserLocationMethod.OFF) {
      if (isGpsEnabled() && task.getResult() == GpsStatus.on) {
        publishGpsStatus(true, EventCollectorReason.ByUserChoice);
      }
    }
  }

  private void fireLocationChanged(ExtendLocation loc) {

    // an invalid location is ignored while no location was notified yet
    if (!locationSource.isInvalidLocation(loc) || lastNotifiedLocation != null) {

      // check if location is the same - then not update listeners
      if (lastNotifiedLocation == null ||
          loc == null ||
          lastNotifiedLocation.getLongitude() != loc.getLongitude() ||
          lastNotifiedLocation.getLatitude() != loc.getLatitude() ||
          lastNotifiedLocation.getAccuracy() != loc.getAccuracy()) {

        // Reached when longitude, latitude or accuracy differ exactly, or when either location is
        // null.
        lastLocation = loc;
        lastNotifiedLocation = loc; // also remember notified location - to avoid duplications

        Logger.logDebug(LocationService.LOG, "fireLocationChangedEvent()");

        // Sticky, so subscribers that register later still receive the latest location.
        EventBusRegistry.getDefaultBus().postSticky(new LocationChangedEvent(lastLocation));
      } else {
        Logger.logDebug(LocationService.LOG, "onLocationChanged() same location ignoring");
      }
    }
  }

  private void publishGpsStatus(boolean hasLocation, EventCollectorReason reason) {
    // Recorded before posting so callers that check gpsAvailable do not publish the same loss or
    // recovery twice.
    gpsAvailable = hasLocation;

    EventCollectorData data = EventCollectorData.Companion.eventDataFactory(
        hasLocation ? EventCollectorType.LocationReconnection : EventCollectorType.LostLocation,
        reason, null);

    EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(data));
  }

  @Override
  public void onLocationUpdated(final Location provider, boolean force) {

    // Losing permission stops all sources and posts an empty location.
    if (!permissions.canUseLocation()) {
      stop();
      return;
    }

    // forced updates bypass the lastNotifiedLocation
    if (lastNotifiedLocation == null || force) {

      boolean invalid = isLocationInvalid(provider);

      // publish gps status loss if it is invalid, but only if it wasn't already lost
      if (invalid) {
        if (gpsAvailable) {
          publishGpsStatus(false, EventCollectorReason.NoGps);
        }
      }
      // if location is known, we have GPS if we didn't know (at the start) or if it was lost earlier
      else if (!gpsAvailable && userSettings.getSettingsModel().getUserLocationMethod() != UserLocationMethod.OFF) {
        publishGpsStatus(true, EventCollectorReason.Unknown);
      }

      // if location didn't change - don't send update
      if (this.lastLocation != null && this.lastLocation == provider) return;

      // don't alter the passed object
      ExtendLocation loc = new ExtendLocation(provider);

      fireLocationChanged(loc);
    }
  }

  @Override
  public void onIndoorLocation(final ExtendLocation loc) {
    // A null indoor report, sent when an indoor position expires, falls back to the last GPS
    // location.
    fireLocationChanged(loc != null ? loc : new ExtendLocation(locationSource.getLastLocation()));
  }

  public ExtendLocation getDefaultLocation() {
    if (xmppService.getOrganizationProfile() == null ||
        xmppService.getOrganizationProfile().getOrganizationDefaultLocation() == null) {
      return null;
    }
    return new ExtendLocation(xmppService.getOrganizationProfile().getOrganizationDefaultLocation());
  }

  public ExtendLocation getCurrentLocation() {
    // Returns a fresh copy on each call.
    return new ExtendLocation(locationSource.getLastLocation());
  }

  public void requestGpsStatus(final OnCompleteListener<GpsStatus> onCompleted) {
    locationSource.checkGpsStatus(onCompleted);
  }

  public void requestLocation(final OnCompleteListener<Location> onCompleted) {
    locationSource.getHighAccuracyLocation(onCompleted);
  }

  public ExtendLocation getLastLocation() {
    return lastLocation;
  }

  public ExtendLocation getLastNotifiedLocation() {
    return lastNotifiedLocation;
  }

  public boolean isGpsEnabled() {
    return locationSource.hasLocationProvider();
  }

  public void initialize() {
    locationSource.configure(this, userSettings.getSettingsModel());

    indoorManager.configure(this, userSettings.getSettingsModel());

    EventBusRegistry.registerFor(this, EventBusType.GENERAL, EventBusType.XMPP);

    // check for an existing alarm when in limited mode
    cancelLimitedAlarm();
  }


  public boolean isLocationInvalid(final Location location) {

    // An accuracy of exactly 0.0 counts as missing; an accuracy of 5.0 is valid.
    return (location == null || !location.hasAccuracy() || location.getAccuracy() == 0.0);
  }


  /**
   * Whether location should be running:
   * 1) never without location use and location permission
   * 2) in Always mode, or in Limited mode while limited location is active, unless away
   * 3) otherwise only for emergency or safe worker presence
   */
  public boolean shouldTrack() {

    //User never ask for location
    if (!userSettings.getSettingsModel().isUseLocation() || !permissions.canUseLocation()) {
      return false;
    }

    Presence p = xmppService.getCurrentPresence();

    // run constantly in Always mode, and in Limited mode while limited location is active
    if ((userSettings.getSettingsModel().getUserLocationMethod() == UserLocationMethod.Always)
        || (userSettings.getSettingsModel().getUserLocationMethod() == UserLocationMethod.Limited && limitedLocationActive)) {
      if (!p.isAway()) {
        return true;
      }
    }

    // emergency or safe worker
    if (p.isEmergencyOrSafeWorker()) {
      return true;
    }

    return false;
  }

  public String reverseGeocode(double lat, double lon) {
    // External geocoding runs only when the resource flag allows it; otherwise the result is null.
    boolean canUseAPI = context.getResources().getBoolean(R.bool.canAccessExternalApis);
    if (!canUseAPI)
      return null;

    ApiResponse<JsonObject> rsp = null;
    boolean useGoogle = false;
    // An organization Google API key selects Google geocoding; otherwise Nominatim is used.
    if ((xmppService.getOrganizationProfile() != null) && (!TextUtils.isEmpty(xmppService.getOrganizationProfile().getGoogleApiKey())))
    {
      useGoogle=true;
      // %s prints the doubles with Double.toString, so the query reads "51.5,-0.12" in every
      // locale.
      rsp = retrofitManager.geocodeLatLng(String.format("%s,%s", lat, lon), xmppService.getOrganizationProfile().getGoogleApiKey());
    }else
    {
      rsp = retrofitManager.reverseGeocode("https://nominatim.openstreetmap.org/",lat, lon,"json");
    }

    // Any failure, including a missing response, yields null.
    try {
      return AddressFormatter.instance.formatAddress(rsp.getBody(),useGoogle);
    } catch (Exception e) {
      Logger.logErrorWithThrowable(LOG, "reverseGeocode exception:", e);
      return null;
    }
  }

  /**
   * Starts location without emergency priority.
   */
  public void start() {
    startWithSource(false);
  }

  /**
   * Starts the GPS and the indoor location sources, once.
   *
   * @param isEmergency - whether the user's work status is emergency or safe worker
   */
  public void startWithSource(boolean isEmergency) {
    // don't need start twice.
    if (started) {
      return;
    }
    // Permission is checked before started is set, so a later call can still start once permission
    // is granted.
    if (!permissions.canUseLocation()) {
      return;
    }

    Logger.logDebug(LocationService.LOG, "start()");
    started = true;

    locationSource.startWithPriority(isEmergency);
    indoorManager.start();
  }

  public void stop() {
    if (!started) {
      return;
    }
    Logger.logDebug(LocationService.LOG, "stop()");

    locationSource.stop();
    indoorManager.stop();

    // Cleared so the next GPS fix passes the check in onLocationUpdated again.
    lastNotifiedLocation = null;
    started = false;
    limitedLocationActive = false;
    // notify empty location
    Logger.logDebug(LocationService.LOG, "stop() publishing empty location");
    // The sticky null replaces the last location for current and later subscribers.
    EventBusRegistry.getDefaultBus().postSticky(new LocationChangedEvent(null));
  }

  /**
   * Applies a changed location accuracy level of the organization.
   */
  @Subscribe
  public void onEvent(OrganizationProfileEvent evt) {
    // Only a changed accuracy level reconfigures the GPS source.
    if(evt.organizationProfile!=null&&evt.organizationProfile.getLocationAccuracyLevel()!=userSettings.getSettingsModel().getLocationAccuracyLevel())
    {
      userSettings.getSettingsModel().setLocationAccuracyLevel(evt.organizationProfile.getLocationAccuracyLevel());
      locationSource.configure(this, userSettings.getSettingsModel());
      if(userSettings.getSettingsModel().isUseLocation()&&userSettings.getSettingsModel().getUserLocationMethod()==UserLocationMethod.Always) {
        // start() returns early once started, so a running service restarts the GPS source
        // directly to apply the new level.
        if(!started)
        {
          start();
        }else {
          locationSource.start();
        }
      }
    }
  }

  /**
   * OnEvent account login start location if it is required on Settings.
   *
   */
  @Subscribe(sticky = true)
  public void onEvent(AccountEvent evt) {
    if (evt.getAccount() == null) {
      return;
    }
    // Only Always mode starts on login; Limited mode waits for a LocationTimeLimit event.
    if(userSettings.getSettingsModel().isUseLocation()&&userSettings.getSettingsModel().getUserLocationMethod()==UserLocationMethod.Always)
    {
      start();
    }
  }

  /**
   * Starts or stops location when the presence changes.
   */
  @Subscribe
  public void onEvent(PresenceEvent evt) {
    if(!userSettings.getSettingsModel().isUseLocation()) {
      return;
    }
    // A Disconnected presence leaves location running or stopped as it is.
    if(evt.presence.getPresenceType()== PresenceType.Disconnected){
      return;
    }
    if (shouldTrack()) {
      startWithSource(evt.presence.isEmergencyOrSafeWorker());
    } else {
      stop();
    }
  }

  @Subscribe
  public void onEvent(SynchPresenceUpdates evt) {

    if (!userSettings.getSettingsModel().isUseLocation()) return;

    // only updates of the current user
    for (final UserSynchPresenceUpdate u : evt.getPresenceUpdates()) {
      // Updates for other users are skipped. Each entry for the current user re-evaluates
      // tracking.
      if (!u.getUser().getId().equals(xmppService.getUserId())) continue;

      if (shouldTrack()) {
        startWithSource(u.getUser().getPresence().isEmergencyOrSafeWorker());
      } else {
        stop();
      }

    }
  }

  /**
   * Starts limited location, requests a location and schedules the alarm timer.
   *
   * @param evt
   */
  @Subscribe
  public void onEvent(LocationTimeLimit evt) {
    if(!userSettings.getSettingsModel().isUseLocation()||userSettings.getSettingsModel().getUserLocationMethod()!=UserLocationMethod.Limited)
    {
      return;
    }
    LimitedLocationAlarmManager.Companion alarmManager = LimitedLocationAlarmManager.Companion;
    // Any earlier timer is cancelled, so only one end-of-window alarm exists.
    alarmManager.cancelTimer(context);
    // Must be set before start() so shouldTrack() allows tracking in Limited mode.
    limitedLocationActive = true;
    start();
    // Requests one high-accuracy fix without a callback.
    locationSource.getHighAccuracyLocation(null);
    alarmManager.scheduleTimer(context, evt.getExistsLimitedLocationTime());
  }

  /**
   * Ends limited location.
   */
  @Subscribe
  public void onEvent(GeneralEvent o) {
    // In Limited mode, any GeneralEvent ends the window and stores 0 as the limited time.
    if (userSettings.getSettingsModel().getUserLocationMethod() == UserLocationMethod.Limited) {
      stop();
      LimitedLocationAlarmManager.Companion.storeLimitedTime(new Long(0), context);
    }
  }

  /**
   * Applies changed location settings.
   *
   */
  @Subscribe(sticky = true)
  public void onEvent(SettingsChangedEvent o) {

    // location turned off by the user - report GPS as lost
    if (o.getOldSettings().getUserLocationMethod() != UserLocationMethod.OFF && o.getNewSettings().getUserLocationMethod() == UserLocationMethod.OFF && gpsAvailable) {
      publishGpsStatus(false, EventCollectorReason.ByUserChoice);
    }
    // notify app for GPS status on every settings change
    else {
      requestGpsStatus(this::onGpsStatus);
    }

    // Sources are reconfigured only when the accuracy, method or use-location setting changed.
    if (o.getNewSettings().getLocationAccuracyLevel() != o.getOldSettings().getLocationAccuracyLevel() ||
        o.getNewSettings().getUserLocationMethod() != o.getOldSettings().getUserLocationMethod() ||
        o.getNewSettings().isUseLocation() != o.getOldSettings().isUseLocation()
    ) {

      locationSource.configure(this, o.getNewSettings());

      indoorManager.configure(this, o.getNewSettings());

      // Leaving Limited mode cancels its pending alarm.
      if (userSettings.getSettingsModel().getUserLocationMethod() != UserLocationMethod.Limited) {
        LimitedLocationAlarmManager.Companion.cancelTimer(context);
      }

      boolean shouldRefreshLocation = userSettings.getSettingsModel().isUseLocation() && userSettings.getSettingsModel().getUserLocationMethod() == UserLocationMethod.Always;
      // Switching into Always mode requests an immediate high-accuracy fix.
      if (o.getOldSettings().getUserLocationMethod() != UserLocationMethod.Always && o.getNewSettings().getUserLocationMethod() == UserLocationMethod.Always) {
        locationSource.getHighAccuracyLocation(null);
      }

      // restart
      if (shouldRefreshLocation) {
        start();
      }
      // ensure everything is stopped
      else {
        stop();
      }
    }
  }

}
