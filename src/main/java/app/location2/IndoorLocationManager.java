/*
 * Works out an indoor position by matching WiFi and Bluetooth scan results against a server-loaded
 * list of known hotspots, keyed by lowercased MAC or BSSID. configure must run first, because it
 * sets the listener, the settings that start reads, and the bus registration. The bus delivers the
 * sticky AccountEvent that sets indoorEnabled. start brings up a background scan thread, both
 * scanners and the hotspot download, then reloads the hotspots every 15 minutes. Each scan
 * callback stores the strongest known device of its kind and calls reportBestIndoorLocation. That
 * method picks Bluetooth or WiFi, reports the place to the listener, and arms a timer that later
 * reports null.
 */
package app.location2;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import app.helpers.EventBusRegistry;

import com.pelberen.sdk.bluetooth.BluetoothDetail;
import com.pelberen.sdk.bluetooth.BluetoothLocationScanner;
import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.http.RetrofitManager;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.SettingsModel;
import com.pelberen.sdk.models.location.ExtendLocation;
import com.pelberen.sdk.models.location.HotSpotResult;
import com.pelberen.sdk.models.location.Hotspot;

import app.account.events.AccountEvent;

import network.ApiResponse;
import network.ResponseCallback;

import wifi.SignalDistance;
import wifi.WifiManagerWrapper;
import wifi.WifiScanEntry;
import app.wifi.WifiScanSummary;

import com.pelberen.sdk.bluetooth.BluetoothScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements both scanner listener interfaces, so the WiFi scanner calls onScanResult and the
 * Bluetooth scanner calls onScanComplete on this object.
 */
public class IndoorLocationManager implements WifiScanController.ScanListener, BluetoothLocationScanner.ScanListener {

  private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("IndoorLocationManager");
  /**
   * Passed to both scanners only when they are first built in start, so a later configure does not
   * change the interval of scanners that already exist.
   */
  private int hotSpotScanInterval = 30;
  /**
   * In seconds, since it is multiplied by 1000 before posting; a negative value means no null
   * report is ever scheduled, so the last indoor location is never cleared.
   */
  private int defaultValidityTime = -1;
  /**
   * A WiFi hotspot can sit here under two keys, macAddress1 and macAddress2, both lowercased.
   */
  private final Hashtable<String, Hotspot> wifiHotspots = new Hashtable<>();
  private final HandlerThread scanThread = new HandlerThread("IndoorLocationManager-Thread");
  private final Hashtable<String, Hotspot> bluetoothHotspots = new Hashtable<>();
  RetrofitManager retrofitManager;
  Context context;
  WifiManager wifiManager;
  private Handler scanHandler;
  private WifiScanController wifiScanner;
  private BluetoothLocationScanner bluetoothScanner;
  private IndoorLocationListener listener;

  private BluetoothDetail bluetoothLocation = null; // best match
  private WifiScanEntry wifiLocation = null; // best match
  /**
   * The no-argument Handler binds to the looper of the thread that builds this manager, so the
   * null report runs on that thread.
   */
  private final Handler mainHandler = new Handler();
  private boolean indoorEnabled;
  /**
   * Held as one instance so that removeCallbacks can cancel a pending null report before a new one
   * is armed.
   */
  private final Runnable reportNullLocationRunnable = IndoorLocationManager.this::reportNullLocation;

  private boolean useLocation;

  /**
   * Arguments are swapped to sort descending: for -40 and -70 dBm, compare(-70, -40) is negative,
   * so -40 comes first.
   */
  private static int compareByWifiLevel(WifiScanEntry lhs, WifiScanEntry rhs) {
    return Integer.compare(rhs.getSignal().getLevel(), lhs.getSignal().getLevel());
  }

  private void reportNullLocation() {
    if (listener != null) {
      listener.onIndoorLocation(null);
    }
  }

  /**
   * Only entries with a negative level survive the filter; a level of 0 or above is dropped.
   */
  private static boolean isNegativeLevel(WifiScanEntry r) {
    return r.getSignal().getLevel() < 0;
  }

  private void reportBestIndoorLocation() {
    try {
      // choose best location to show
      // WiFi ones have priority over Bluetooth ones, to resolve equal signal situation
      int wifiLevel = Integer.MIN_VALUE;
      Hotspot wifiHotspot = null;
      int bluetoothLevel = Integer.MIN_VALUE;
      Hotspot bluetoothHotspot = null;

      if (wifiLocation != null) {
        wifiLevel = wifiLocation.getSignal().getLevel();
        // The best match may have no hotspot if the tables were reloaded without its key since the
        // scan, which gives null here.
        wifiHotspot = wifiHotspots.get(wifiLocation.getBssid().toLowerCase());
      }
      if (bluetoothLocation != null) {
        bluetoothLevel = bluetoothLocation.getRssi();
        bluetoothHotspot = bluetoothHotspots.get(bluetoothLocation.getMacAddress().toLowerCase());
      }

      // Returning here leaves any earlier null-report timer running, so the last reported place
      // still expires on time.
      if (wifiHotspot == null && bluetoothHotspot == null) {
        Logger.logDebug(LOG, "No indoor location match found (WiFi or Bluetooth)");
        return;
      }

      Location location = new Location("");
      String name;
      Integer building;
      Integer floor;
      String source;
      int levelDbm;
      Integer validityTime;

      // Bluetooth wins only when WiFi has no hotspot or its RSSI is strictly higher: -55 against
      // -60 picks Bluetooth, -60 against -60 goes to the WiFi branch.
      if (bluetoothHotspot != null && (wifiHotspot == null || bluetoothLevel > wifiLevel)) {
        location.setLatitude(bluetoothHotspot.getGeoLocation().getLat());
        location.setLongitude(bluetoothHotspot.getGeoLocation().getLon());
        name = bluetoothHotspot.getLocationName();
        building = bluetoothHotspot.getBuilding();
        floor = bluetoothHotspot.getFloor();
        source = "Bluetooth";
        levelDbm = bluetoothLevel;
        validityTime = bluetoothHotspot.getValidityTime();
      } else {
        location.setLatitude(wifiHotspot.getGeoLocation().getLat());
        location.setLongitude(wifiHotspot.getGeoLocation().getLon());
        name = wifiHotspot.getLocationName();
        building = wifiHotspot.getBuilding();
        floor = wifiHotspot.getFloor();
        source = "WiFi";
        levelDbm = wifiLevel;
        validityTime = wifiHotspot.getValidityTime();
      }

      Logger.logInfo(LOG, "Indoor location (" + source + "): " + location.getLatitude() + " " + location.getLongitude()
          + " " + name + " (" + levelDbm + " dBm)");
      if (listener != null) {
        listener.onIndoorLocation(new ExtendLocation(location, name, building, floor));

        // A positive per-hotspot validity overrides the default; a null or zero value falls back
        // to it. For example, a validity of 30 posts the null report after 30000 ms, unless a
        // newer report cancels and re-arms it first.
        int validity = this.defaultValidityTime;
        if (validityTime != null && validityTime > 0) {
          validity = validityTime;
        }
        mainHandler.removeCallbacks(reportNullLocationRunnable);
        if (validity >= 0) {
          mainHandler.postDelayed(reportNullLocationRunnable, validity * 1000L);
        }
      } else {
        Logger.logWarn(LOG, "Listener is NULL!");
      }
    } catch (Exception e) {
      Logger.logWarnWithThrowable(LOG, "Error reporting best indoor location:", e);
    }
  }

  /**
   * Called once a WiFi scan is complete.
   * @param result scan results
   */
  @Override
  public void onScanResult(WifiScanSummary result) {
    try {
      // Filters to negative levels, then sorts strongest first, so the first known BSSID in the
      // loop is the strongest match.
      List<WifiScanEntry> scanResults = result.filter(IndoorLocationManager::isNegativeLevel);
      Collections.sort(scanResults, IndoorLocationManager::compareByWifiLevel);

      StringBuilder debugLogs = new StringBuilder();
      StringBuilder allResults = new StringBuilder();
      List<WifiScanEntry> foundHotspots = new ArrayList<>();

      for (WifiScanEntry r : scanResults) {
        String ssid = r.getSsid();
        // Entries with an empty SSID are skipped even when their BSSID is a known hotspot.
        if (TextUtils.isEmpty(ssid)) continue;

        // The lookup key is the lowercased BSSID, so matching ignores case.
        Hotspot hot = wifiHotspots.get(r.getBssid().toLowerCase());
        if (hot != null) {
          foundHotspots.add(r);
          // Both log strings are built only with debug logging on, which avoids the distance
          // calculation and formatting otherwise.
          if (Logger.isDebugEnabled()) { // short log - only scanned from our list
            debugLogs.append(String.format(Locale.getDefault(), "%s %s %s %.0fm %d dBm",
                r.getBssid(), r.getSsid().toLowerCase(), hot.getLocationName(),
                SignalDistance.calculate(r.getSignal().getFrequency(), r.getSignal().getLevel()), r.getSignal().getLevel()));
            debugLogs.append("\n");
          }
        }

        // capturing all results
        if (Logger.isDebugEnabled()) {
          allResults.append(String.format(Locale.getDefault(), "%s %s %.0fm %d dBm",
              r.getBssid(), r.getSsid().toLowerCase(),
              SignalDistance.calculate(r.getSignal().getFrequency(), r.getSignal().getLevel()), r.getSignal().getLevel()));
          allResults.append("\n");
        }
      }

      Logger.logDebug(LOG, "Indoor WiFi scan: scanned\n" + allResults);
      Logger.logDebug(LOG, "Indoor WiFi scan: found \n" + debugLogs);

      // A scan with no known BSSID sets this to null, and the report can then fall back to the
      // Bluetooth match alone.
      wifiLocation = !foundHotspots.isEmpty() ? foundHotspots.get(0) : null;
      reportBestIndoorLocation();
    } catch (final Exception e) {
      Logger.logWarnWithThrowable(LOG, "resolving indoor WiFi location error:", e);
    }
  }

  @Override
  public void onScanComplete(BluetoothScanResult result) {
    try {
      // Sorted strongest RSSI first, so the first match is the strongest known beacon.
      List<BluetoothDetail> scanResults = new ArrayList<>(result.getDetails());
      Collections.sort(scanResults, (lhs, rhs) -> Integer.compare(rhs.getRssi(), lhs.getRssi()));
      StringBuilder debugLogs = new StringBuilder();
      StringBuilder allResults = new StringBuilder();
      List<BluetoothDetail> foundHotspots = new ArrayList<>();

      for (BluetoothDetail r : scanResults) {
        String mac = r.getMacAddress();
        if (TextUtils.isEmpty(mac)) continue;

        Hotspot hot = bluetoothHotspots.get(mac.toLowerCase());
        if (hot != null) {
          foundHotspots.add(r);
          if (Logger.isDebugEnabled()) { // short log - only scanned from our list
            debugLogs.append(String.format(Locale.getDefault(), "%s %s %s %d dBm",
                r.getName(), r.getMacAddress().toLowerCase(), hot.getLocationName(), r.getRssi()));
            debugLogs.append("\n");
          }
        }

        // capturing all results
        if (Logger.isDebugEnabled()) {
          allResults.append(String.format(Locale.getDefault(), "%s %s %d dBm",
              r.getName(), r.getMacAddress().toLowerCase(), r.getRssi()));
          allResults.append("\n");
        }
      }

      Logger.logDebug(LOG, "Indoor Bluetooth scan: scanned\n" + allResults);
      Logger.logDebug(LOG, "Indoor Bluetooth scan: found \n" + debugLogs);

      // Same rule as the WiFi side: the strongest known beacon, or null when none was seen.
      bluetoothLocation = !foundHotspots.isEmpty() ? foundHotspots.get(0) : null;
      reportBestIndoorLocation();
    } catch (Exception e) {
      Logger.logWarnWithThrowable(LOG, "resolving indoor Bluetooth location error:", e);
    }
  }

  /**
   * Registers this object on the GENERAL bus so that onEvent(AccountEvent) runs, then copies the
   * settings that start and reportBestIndoorLocation read.
   */
  public void configure(IndoorLocationListener listener, SettingsModel s) {
    EventBusRegistry.registerFor(this, EventBusType.GENERAL);
    this.listener = listener;
    this.useLocation = s.isUseLocation();
    this.hotSpotScanInterval = s.getHotSpotScanInterval();
    this.defaultValidityTime = s.getHotSpotValidityDefaultTime();
  }

  /**
   * Does nothing until an account with indoor location enabled has been seen; otherwise it asks
   * the server for the hotspot list.
   */
  protected void scanHotspots() {
    if (!indoorEnabled) {
      return;
    }
    retrofitManager.getHotSpots(new ResponseCallback() {
      @Override
      public void onResponse(ApiResponse response) {
        // A missing response or body keeps the current tables unchanged.
        if (response == null || response.getBody() == null) return;

        // Both tables are cleared before the list is checked, so a body with a null list leaves no
        // hotspots at all.
        wifiHotspots.clear();
        bluetoothHotspots.clear();

        List<Hotspot> indoorHotspots = ((HotSpotResult) response.getBody()).getIndoorHotspots();
        if (indoorHotspots == null) return;

        for (Hotspot spot : indoorHotspots) {
          // The type is compared without regard to case; any other type, including null, is
          // treated as WiFi. Bluetooth entries use only macAddress1.
          if ("bluetooth".equalsIgnoreCase(spot.getHotspotType())) {
            if (!TextUtils.isEmpty(spot.getMacAddress1())) {
              bluetoothHotspots.put(spot.getMacAddress1().toLowerCase(), spot);
            }
          } else {
            // WiFi-type hotspot (default)
            if (!TextUtils.isEmpty(spot.getMacAddress1())) {
              wifiHotspots.put(spot.getMacAddress1().toLowerCase(), spot);
            }

            if (!TextUtils.isEmpty(spot.getMacAddress2())) {
              wifiHotspots.put(spot.getMacAddress2().toLowerCase(), spot);
            }
          }
        }

        Logger.logInfo(LOG, "Loaded hotspots - WiFi: " + wifiHotspots.size() + ", Bluetooth: " + bluetoothHotspots.size());
      }

      @Override
      public void onFailure(Throwable throwable) {
        Logger.logWarnWithThrowable(LOG, "Error loading hotspots:", throwable);
      }
    });
  }

  @Subscribe(sticky = true)
  public void onEvent(AccountEvent event) {
    if (event.getAccount() == null) return;
    // Delivered as a sticky event, so an account posted before configure still sets this flag when
    // registration happens.
    indoorEnabled = event.getAccount().getAccountSettings().isIndoorLocation();
  }

  public void start() {
    // Both flags must be true; indoorEnabled comes from the account event and useLocation from
    // configure.
    if (!useLocation || !indoorEnabled) return;

    // indoor location
    if (!scanThread.isAlive()) {
      scanThread.start();
      scanHandler = new Handler(scanThread.getLooper());
      wifiScanner = new WifiScanController(new WifiManagerWrapper(wifiManager), scanHandler, hotSpotScanInterval);
      wifiScanner.setListener(this);
    }

    if (bluetoothScanner == null) {
      bluetoothScanner = new BluetoothLocationScanner(context, hotSpotScanInterval);
      bluetoothScanner.setListener(this);
    }

    wifiScanner.start();
    bluetoothScanner.start();

    // Loads the hotspots right away, then every 15 minutes (900000 ms) through
    // periodicScanRunnable on the scan thread.
    scanHotspots();

    scanHandler.postDelayed(periodicScanRunnable, 15 * 60 * 1000);
  }


  public void stop() {
    // Stops nothing when useLocation is false. The scan thread keeps running, so a later start
    // reuses it.
    if (!useLocation) return;
    mainHandler.removeCallbacks(reportNullLocationRunnable);
    if (scanHandler != null) scanHandler.removeCallbacks(periodicScanRunnable);
    if (wifiScanner != null) wifiScanner.stop();
    if (bluetoothScanner != null) bluetoothScanner.stop();
  }

  /**
   * Runs on scanHandler and re-posts itself every 15 minutes until stop removes it.
   */
  private final Runnable periodicScanRunnable = new Runnable() {
    @Override
    public void run() {
      scanHotspots();
      scanHandler.postDelayed(this, 15 * 60 * 1000);
    }
  };

  /**
   * Receives an ExtendLocation for a matched hotspot, or null once the validity time has passed.
   */
  public interface IndoorLocationListener {
    void onIndoorLocation(ExtendLocation location);
  }

}
