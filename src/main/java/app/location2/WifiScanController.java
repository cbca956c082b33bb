/*
 * Turns Wi-Fi scans into summaries handed to a listener. A ScanScheduler built with this
 * controller, a Handler and a debounce value drives the timing. On each onScanComplete the
 * controller reads the current results and connection from WifiStateSource into a ScanHistory,
 * transforms that history into a WifiScanSummary, keeps it and passes it to the listener if one is
 * set.
 */
package app.location2;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Handler;

import com.pelberen.sdk.wifi.ScanHistory;
import com.pelberen.sdk.wifi.Transformer;

import java.util.List;

import app.wifi.ScanScheduler;
import app.wifi.WifiScanSummary;
import app.wifi.WifiStateSource;

public class WifiScanController {
    public interface ScanListener {
        void onScanResult(WifiScanSummary result);
    }

    private WifiStateSource wifiState;
    private ScanScheduler scheduler;
    private Transformer transformer;
    private ScanHistory wifiCache;
    /**
     * Starts as EMPTY and is replaced on every completed scan.
     */
    private WifiScanSummary lastResult;
    private ScanListener listener;

    public WifiScanController(WifiStateSource wifiState, Handler handler, int scanDebounce) {
        this.wifiState = wifiState;
        this.lastResult = WifiScanSummary.EMPTY;
        this.transformer = new Transformer();
        this.wifiCache = new ScanHistory(2);
        this.scheduler = new ScanScheduler(this, handler, scanDebounce);
    }

    private void recordScan() {
        try {
            // With Wi-Fi off nothing is added, so the transform step works only on what the
            // history already holds.
            if (this.wifiState.isWifiEnabled()) {
                List<ScanResult> scanResults = this.wifiState.getScanResults();
                WifiInfo connection = this.wifiState.getConnectionInfo();
                this.wifiCache.add(scanResults, connection);
            }
        } catch (Exception e) {
            // a failed scan read is ignored
        }
    }

    public void start() {
        scheduler.start();
    }

    public void onScanComplete() {
        recordScan();
        // Runs even when recordScan added nothing, and builds the summary from the history's
        // results and connection.
        lastResult = transformer.transform(wifiCache.getResults(), wifiCache.getConnection());
        // Without a listener the summary is only stored.
        if (listener != null) {
            listener.onScanResult(lastResult);
        }
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void stop() {
        scheduler.stop();
    }
}
