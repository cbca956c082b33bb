package app.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * Read access to the device's WiFi state and its latest scan.
 */
public interface WifiStateSource {
    boolean isWifiEnabled();

    List<ScanResult> getScanResults();

    WifiInfo getConnectionInfo();
}
