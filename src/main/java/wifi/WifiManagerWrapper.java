package wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

import app.wifi.WifiStateSource;

/**
 * {@link WifiStateSource} backed by the system {@link WifiManager}. A null scan list reads as empty.
 */
public class WifiManagerWrapper implements WifiStateSource {

    private final WifiManager wifiManager;

    public WifiManagerWrapper(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    @Override
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        return results != null ? results : Collections.<ScanResult>emptyList();
    }

    @Override
    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }
}
