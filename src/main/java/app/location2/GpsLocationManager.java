/*
 * Tracks the device location for one listener, using Google Play Services' fused provider when it
 * is available and SmartLocation otherwise. configure must run first, after context is set,
 * because it creates either the fused client or the SmartLocation parameters and asks for a
 * one-shot fix to seed lastLocation. start or startWithPriority then begins continuous updates,
 * and stop ends them. Every fix, whether it comes from onLocationResult, a SmartLocation callback
 * or a one-shot request, passes through handleLocation, which filters it, asks isBetterLocation
 * whether it replaces lastLocation, and reports it to the listener only while updates are running.
 * checkGpsStatus combines permission, provider state and the age of lastLocation into a GpsStatus,
 * and requests a fresh fix when the stored one is older than five minutes.
 */
package app.location2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.GpsStatus;
import com.pelberen.sdk.models.SettingsModel;

import androidx.core.content.ContextCompat;

import app.core2.BasePermissions;

import app.helpers.EventBusRegistry;
import app.helpers.PlayServicesUtils;

import io.nlopez.smartlocation.SmartLocation;

import io.nlopez.smartlocation.location.config.LocationAccuracy;

import app.account.events.LocationStatusEvent;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import io.nlopez.smartlocation.location.config.LocationParams;

import org.greenrobot.eventbus.Subscribe;

/**
 * Extends LocationCallback so the instance itself can be passed to requestLocationUpdates and
 * removeLocationUpdates, and fused batches arrive in onLocationResult.
 */
public class GpsLocationManager extends LocationCallback {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(
        "GpsLocationManager");
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedClient;
    private LocationUpdateListener listener;
    /**
     * Best fix so far. It is replaced only when isBetterLocation returns true, and it may have its
     * timestamp advanced in place by isBetterLocation.
     */
    private Location lastLocation;
    /**
     * Refreshed by configure, startLocationUpdates and onEvent, and read by hasLocationProvider.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    /**
     * The constructor leaves this null, so a subclass must assign it before configure or any
     * location call, as SharedGpsLocationManager.initialize does.
     */
    Context context;
    private boolean useLocation;
    private int intervalSeconds;
    private int distanceMeters;
    boolean started = false;
    /**
     * Set by startLocationUpdates and cleared by stopLocationUpdates. It gates listener
     * notifications and makes stop a no-op when nothing was started.
     */
    private boolean running = false;
    /**
     * Static, so every instance shares it. Fused one-shot requests wait 5000 ms until the first
     * timeout fires, and 1000 ms on every request after that.
     */
    private static long timeoutMs = 5000;
    /**
     * Built only when Play Services are unavailable; otherwise fusedClient is set instead.
     */
    private LocationParams locationRequestConfig;
    BasePermissions permissionState;


    public GpsLocationManager() {
    }

    /**
     * Maps the minutes between two fixes to the largest accuracy radius, in meters, that a less
     * accurate fix which has moved far enough may have and still be accepted. For example, 7
     * minutes falls into the five-minute band and gives 75, while 1 minute gives 30.
     */
    private float getAccuracyThreshold(long diffTimeMinutes) {
        if (diffTimeMinutes >= 10) {
            return 200f;

        } else if (diffTimeMinutes >= 5) {
            return 75;

        } else if (diffTimeMinutes >= 2) {
            return 50;

        } else {
            return 30f;
        }

    }

    /**
     * Stop location updates if they are running.
     */
    private void stopLocationUpdates() {
        Logger.logDebug(LOGGER, "stopLocationUpdates()");
        if (!running) return;
        if (!PlayServicesUtils.isPlayServicesAvailable(context)) {
            SmartLocation.with(context)
                .location().stop();

        } else {
            fusedClient.removeLocationUpdates(this);
            this.locationRequest = null;
        }
        running = false;
    }

    /**
     * Turns a one-shot location task into the stale flag. It yields false only when the task
     * succeeded with a fix timed at or after cutoffTime; a failed task, a null fix or a fix timed
     * one millisecond before the cutoff all yield true.
     */
    private static void resolveRecentLocation(long cutoffTime, TaskCompletionSource<Boolean> source,
        Task task) {
        if (task.isSuccessful()) {
            if (task.getResult() != null &&
                ((Location) task.getResult()).getTime() >= cutoffTime) {
                source.setResult(false);
            } else {
                // Location is old or unknown
                source.setResult(true);
            }
        } else {
            // Unknown
            source.setResult(true);
        }
    }

    private void handleLocation(Location location) {
        if (location == null) {
            return;
        }
        // Skip locations less than a second newer than the last one
        if (lastLocation != null && (location.getTime() - lastLocation.getTime() <= 1000)) {
            return;
        }
        // Formatting doubles as validation: if Location.convert rejects a coordinate, the fix is
        // dropped before it can reach lastLocation or the listener.
        String locationString = "";
        try {
            locationString = String.format("Provider: %s, %s %s, Accuracy: %s, Speed: %s",
                location.getProvider(),
                Location.convert(location.getLatitude(), 0),
                Location.convert(location.getLongitude(), 0),
                location.getAccuracy(),
                location.getSpeed());

        } catch (IllegalArgumentException e) {
            // Location is incomplete - nothing to handle. Ignore it.
            return;
        }
        Logger.logDebug(LOGGER, "handleLocationChanged() location " + locationString);

        // Besides returning a flag, isBetterLocation may move lastLocation's time forward.
        boolean newLocation = isBetterLocation(location, lastLocation);
        if (newLocation) {
            this.lastLocation = location;
        }
        // lastLocation is updated even when updates are not running, so one-shot fixes from
        // configure or checkGpsStatus still seed it; only the listener is gated.
        if (listener != null && running) {
            listener.onLocationUpdated(location, newLocation);
        }
    }

    /**
     * Completes callback with true when the location is stale or unknown, and false when
     * lastLocation is at most five minutes old. The cutoff is computed once here and also applied
     * to the fresh fix fetched on the last branch.
     */
    private void checkRecentLocation(OnCompleteListener<Boolean> callback) {
        final long cutoffTime =
            new Date().getTime() - TimeUnit.MINUTES.toMillis(5);
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        source.getTask().addOnCompleteListener(callback);

        // Holding either the fine or the coarse permission is enough to go on.
        if (ContextCompat.checkSelfPermission(this.context,
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without location permission, treat the location as stale.
            source.setResult(true);

        } else if (lastLocation != null && lastLocation.getTime() >= cutoffTime) {
            // Location is recent, no need for more requests
            source.setResult(false);

        } else {
            // This path also refreshes lastLocation, because getHighAccuracyLocation passes the
            // fix through handleLocation.
            getHighAccuracyLocation(
                task -> GpsLocationManager.resolveRecentLocation(cutoffTime, source, task));
        }
    }

    /**
     * Maps the stale flag from checkRecentLocation: true (stale or unknown) gives noSignal, and
     * false gives on.
     */
    private static void resolveGpsStatus(TaskCompletionSource<GpsStatus> source,
        Task<Boolean> locationTask) {
        if (Boolean.TRUE.equals(locationTask.getResult())) {
            source.setResult(GpsStatus.noSignal);
        } else {
            source.setResult(GpsStatus.on);
        }
    }

    /**
     * The one-element done array is shared with the timeout runnable. Synchronizing on it means
     * only the first of completion and timeout reports to the callback, and the other does
     * nothing. The fallback path posts no timeout, so the removal has nothing to cancel there.
     */
    private static void onFallbackLocationComplete(boolean[] done, Handler timeoutHandler,
        Runnable timeoutCallback, OnCompleteListener callback, Task task) {
        synchronized (done) {
            if (!done[0]) {
                done[0] = true;
                timeoutHandler.removeCallbacks(timeoutCallback);
                if (callback != null) {
                    callback.onComplete(task);
                }
            }
        }
    }

    /**
     * Runs on the main looper after timeoutMs. It reports lastLocation, which may be null, through
     * an already-completed task; a listener added to a completed Task still fires. It then
     * shortens the shared timeout for all later requests.
     */
    private void onLocationTimeout(boolean[] done, OnCompleteListener callback) {
        synchronized (done) {
            if (!done[0]) {
                done[0] = true;
                Logger.logWarn(LOGGER,
                    "getHighAccuracyLocation() - timed out, returning last known location");
                final TaskCompletionSource<Location> source = new TaskCompletionSource<Location>();
                source.setResult(lastLocation);
                if (callback != null) {
                    source.getTask().addOnCompleteListener(callback);
                }
                timeoutMs = 1000;
            }
        }
    }

    /**
     * Same first-one-wins rule for the fused path. Removing the pending timeout stops it from
     * later reporting lastLocation as a second result.
     */
    private static void onFusedLocationComplete(boolean[] done, Handler timeoutHandler,
        Runnable timeoutCallback, OnCompleteListener callback, Task task) {
        synchronized (done) {
            if (!done[0]) {
                done[0] = true;
                timeoutHandler.removeCallbacks(timeoutCallback);
                if (callback != null) {
                    callback.onComplete(task);
                }
            }
        }
    }


    /**
     * When GPS turns off, the listener receives null with the flag true. Otherwise, while running,
     * it receives the stored fix again with false, because that fix has not replaced anything.
     */
    @Subscribe
    public void onEvent(LocationStatusEvent event) {
        this.gpsEnabled = event.isGpsEnabled();
        this.networkEnabled = event.isNetworkEnabled();
        if (!gpsEnabled) {
            listener.onLocationUpdated(null, true);

        } else if (lastLocation != null && listener != null && running) {
            listener.onLocationUpdated(lastLocation, false);
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Fixes in a batch are handled in order, so each later one is filtered against any earlier
        // fix from the same batch that became lastLocation.
        for (Location location : locationResult.getLocations()) {
            handleLocation(location);
        }
    }

    public void registerEventBus() {
        EventBusRegistry.registerFor(this, EventBusType.GENERAL);
    }


    /**
     * Completes callback with exactly one of four outcomes: denied when permissionState refuses
     * location, off when location services are disabled, and otherwise noSignal or on, depending
     * on whether a recent fix exists or can be obtained. permissionState must be set before this
     * call.
     */
    public void checkGpsStatus(OnCompleteListener<GpsStatus> callback) {

        final TaskCompletionSource<GpsStatus> source =
            new TaskCompletionSource<>();
        source.getTask().addOnCompleteListener(callback);

        // Permission or disabled gps is a clear indication gps is off
        if (!permissionState.canUseLocation()) {
            source.setResult(GpsStatus.denied);

        } else if (SmartLocation.with(context)
            .location().state().locationServicesEnabled()) {
            // If permission are granted and there is a reasonably recent location, gps is ok
            // Otherwise ask location;  this could come back immediately with
            // an old value, or it may need to run for a while to determine the current location
            checkRecentLocation(
                locationTask -> GpsLocationManager.resolveGpsStatus(source, locationTask));

        } else {
            source.setResult(GpsStatus.off);
        }
    }


    /**
     * Fetches one high-accuracy fix, passes it through handleLocation, and completes callback
     * (which may be null, as configure passes) with it. If the fused request times out, or a
     * SecurityException is thrown, callback receives lastLocation instead.
     */
    public void getHighAccuracyLocation(final OnCompleteListener<Location> callback) {
        Logger.logDebug(LOGGER, "getHighAccuracyLocation()");

        final boolean[] done = {false};
        // Posting the timeout to the main looper runs onLocationTimeout on the main thread.
        final Handler timeoutHandler = new Handler(Looper.getMainLooper());
        final Runnable timeoutCallback = () -> onLocationTimeout(done, callback);
        try {
            if (!PlayServicesUtils.isPlayServicesAvailable(context)) {
                // Fall back when Play Services are unavailable
                TaskCompletionSource<Location> source =
                    new TaskCompletionSource<>();
                source.getTask().addOnCompleteListener(
                    task -> onFallbackLocationComplete(done, timeoutHandler,
                        timeoutCallback, callback, task));
                // SmartLocation returns its last known fix synchronously, so this path completes
                // at once and needs no timeout.
                Location location =
                    SmartLocation.with(context)
                        .location().oneFix()
                        .config(LocationParams.NAVIGATION).getLastLocation();
                handleLocation(location);
                source.setResult(location);

            } else {
                // The timeout is posted before the request, so a request that never completes
                // still reports something.
                timeoutHandler.postDelayed(timeoutCallback, timeoutMs);
                fusedClient
                    .getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(location -> {
                        this.handleLocation(location);
                    }).addOnCompleteListener(
                        task -> onFusedLocationComplete(done, timeoutHandler,
                            timeoutCallback, callback, task));
            }

        } catch (final SecurityException e) {
            // A SecurityException ends the request like a timeout does, reporting lastLocation,
            // but without shortening timeoutMs.
            synchronized (done) {
                if (!done[0]) {
                    done[0] = true;
                    timeoutHandler.removeCallbacks(timeoutCallback);
                    Logger.logError(LOGGER, e.getMessage());
                    TaskCompletionSource<Location> source =
                        new TaskCompletionSource<Location>();
                    source.setResult(lastLocation);
                    if (callback != null) {
                        source.getTask().addOnCompleteListener(callback);
                    }
                }
            }
        }
    }


    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean hasLocationProvider() {
        return gpsEnabled || networkEnabled;
    }


    /**
     * Stores the listener and the settings-derived interval and distance, then prepares the
     * backend that Play Services availability selects. Call it before start or startWithPriority,
     * because the fused client and the SmartLocation parameters are created only here.
     */
    public void configure(LocationUpdateListener listener, SettingsModel settings) {
        this.started = true;
        this.listener = listener;

        this.useLocation = settings.isUseLocation();
        // Used both as the request interval and to size the significantly-older window in
        // isBetterLocation.
        this.intervalSeconds = settings.getLocationAccuracyLevel().getInterval();
        this.distanceMeters = settings.getLocationAccuracyLevel().getDistance();
        // Exactly one of locationRequestConfig and fusedClient is set here, matching the same
        // availability check in startLocationUpdates and stopLocationUpdates.
        if (!PlayServicesUtils.isPlayServicesAvailable(context)) {
            this.locationRequestConfig =
                new LocationParams.Builder()
                    .setAccuracy(LocationAccuracy.HIGH)
                    .setInterval(TimeUnit.SECONDS.toMillis(this.intervalSeconds))
                    .build();

        } else {
            this.fusedClient = LocationServices.getFusedLocationProviderClient(this.context);
        }
        this.gpsEnabled = SmartLocation.with(context)
            .location().state().locationServicesEnabled();
        this.networkEnabled = SmartLocation.with(context)
            .location().state().isNetworkAvailable();
        // Seeds lastLocation with a one-shot fix; no callback is needed because handleLocation
        // stores the result.
        if (gpsEnabled) {
            this.getHighAccuracyLocation(null);
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param newLocation       The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    public boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
        if (isInvalidLocation(currentBestLocation)) {
            // A new location is always better than no location
            Logger.logDebug(LOGGER, "isBetterLocation() = true, old location is invalid");
            return true;
        }
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;

        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        // The cast to long happens before the multiplications, so they are done in long
        // arithmetic. With intervalSeconds 10 the window is 30000 ms, so a fix 31 s older than the
        // current one is rejected.
        boolean isSignificantlyOlder = timeDelta < -(long) this.intervalSeconds * 3 * 1000;
        boolean isNewer = timeDelta > 0;
        // Truncates toward zero; the result only matters on the isNewer branch, where it is
        // non-negative.
        long timeDeltaMinutes = TimeUnit.MILLISECONDS.toMinutes(timeDelta);

        float distance = newLocation.distanceTo(currentBestLocation);
        float dynamicAccuracy = getAccuracyThreshold(timeDeltaMinutes);
        Logger
            .logDebug(LOGGER,
                String.format(
                    "isBetterLocation() Lat = %s, Lon = %s, Time delta = %s, accuracy delta = %s, distance between = %s",
                    newLocation.getLatitude(), newLocation.getLongitude(), timeDelta, accuracyDelta,
                    distance));

        // Determine location quality using a combination of factors

        // If the new location has a significantly older timestamp, use the current location
        if (isSignificantlyOlder) {
            Logger.logDebug(LOGGER, "isBetterLocation() = false, new location is significantly older");
            // keep old location
            return false;

        }
        // Within the age window, a fix at least one meter more accurate wins regardless of age or
        // distance.
        if (isMoreAccurate) {
            Logger.logDebug(LOGGER, "isBetterLocation() = true, new location is more accurate");
            return true;

        } else if (isNewer) {
            // If the locations are sufficiently far apart, use the new location
            if (distance >= distanceMeters) {
                // with significant movement, a less accurate fix is accepted within the dynamic threshold
                if (!isLessAccurate) {
                    Logger.logDebug(LOGGER,
                        "isBetterLocation() = true, new location is newer and same accuracy");
                    return true;
                }
                // Example: a fix 3 minutes newer that has moved at least distanceMeters gets a
                // threshold of 50. It is accepted with accuracy 45 and rejected with accuracy 60.
                if (newLocation.getAccuracy() <= dynamicAccuracy) {
                    Logger.logDebug(LOGGER,
                        "isBetterLocation() = true, new location accuracy is within dynamic accuracy threshold");
                    return true;
                }
            } else {
                // little movement; refresh the time of the current fix
                currentBestLocation.setTime(newLocation.getTime());
            }
        }

        Logger.logDebug(LOGGER, "isBetterLocation() = false");
        return false;
    }

    /**
     * Checks whether the location is missing or at latitude and longitude 0
     */
    public boolean isInvalidLocation(Location location) {
        // A fix at exactly 0,0 is treated the same as no fix, so any new fix replaces it.
        return (location == null ||
            (location.getLatitude() == 0 && location.getLongitude() == 0));
    }


    public void start() {
        this.startLocationUpdates(false);
    }


    /**
     * Does nothing when settings disabled location, and requests no updates without either
     * location permission. On the SmartLocation path, lowAccuracy selects the NAVIGATION preset
     * instead of the parameters built in configure. On the fused path, lowAccuracy is ignored.
     */
    protected void startLocationUpdates(boolean lowAccuracy) {
        if (!this.useLocation) return;

        Logger.logDebug(LOGGER, "startLocationUpdates()");
        running = true;
        this.gpsEnabled = SmartLocation
            .with(context)
            .location().state().locationServicesEnabled();
        this.networkEnabled = SmartLocation
            .with(context)
            .location().state().isNetworkAvailable();
        if (ContextCompat.checkSelfPermission(this.context,
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (!PlayServicesUtils.isPlayServicesAvailable(context)) {
            // SmartLocation failures are logged and swallowed, leaving running true with no
            // updates flowing.
            try {
                LocationParams lc;
                if (lowAccuracy) {
                    lc = LocationParams.NAVIGATION;
                } else {
                    lc = this.locationRequestConfig;
                }
                new SmartLocation.Builder(context)
                    .logging(true)
                    .build()
                    .location()
                    .config(lc)
                    .start(location -> {
                        this.handleLocation(location);
                    });
            } catch (RuntimeException e) {
                Logger.logError(LOGGER, e.toString());
            }

        } else {
            // Only the interval is applied. distanceMeters is used only in isBetterLocation.
            this.locationRequest = new LocationRequest.Builder(
                TimeUnit.SECONDS.toMillis(this.intervalSeconds)
            )
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .build();

            // Batches are delivered on the main looper to onLocationResult, no matter which thread
            // called this.
            fusedClient.requestLocationUpdates(locationRequest,
                this,
                Looper.getMainLooper()
            );
        }
    }

    public void stop() {
        this.stopLocationUpdates();
    }


    public void startWithPriority(boolean lowAccuracy) {
        this.startLocationUpdates(lowAccuracy);

    }

    /**
     * Receives every fix that passes handleLocation while running. The flag is true when the fix
     * replaced lastLocation; onEvent passes null with true when GPS is turned off.
     */
    public interface LocationUpdateListener {

        void onLocationUpdated(Location location, boolean isBetterLocation);
    }
}
