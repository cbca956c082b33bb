package com.pelberen.sdk.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.wifi.WifiScanSummary;
import wifi.WifiScanEntry;

/**
 * Turns cached scan results into one entry per access point (by BSSID, case-insensitive) with
 * the average signal level. The connected access point is added when no scan saw it.
 */
public class Transformer {
    private static final String UNKNOWN_BSSID = "02:00:00:00:00:00";

    public WifiScanSummary transform(List<ScanResult> results, WifiInfo connection) {
        Map<String, List<ScanResult>> byBssid = new LinkedHashMap<>();
        if (results != null) {
            for (ScanResult result : results) {
                if (result == null || result.BSSID == null) {
                    continue;
                }
                String key = result.BSSID.toLowerCase(Locale.US);
                List<ScanResult> group = byBssid.get(key);
                if (group == null) {
                    group = new ArrayList<>();
                    byBssid.put(key, group);
                }
                group.add(result);
            }
        }

        List<WifiScanEntry> entries = new ArrayList<>();
        for (Map.Entry<String, List<ScanResult>> group : byBssid.entrySet()) {
            List<ScanResult> readings = group.getValue();
            int sum = 0;
            for (ScanResult reading : readings) {
                sum += reading.level;
            }
            ScanResult newest = readings.get(0);
            entries.add(new WifiScanEntry(newest.SSID, group.getKey(),
                    new WifiScanEntry.Signal(sum / readings.size(), newest.frequency)));
        }

        if (connection != null && connection.getBSSID() != null && !UNKNOWN_BSSID.equals(connection.getBSSID())) {
            String key = connection.getBSSID().toLowerCase(Locale.US);
            if (!byBssid.containsKey(key)) {
                String ssid = connection.getSSID() != null ? connection.getSSID().replace("\"", "") : "";
                entries.add(new WifiScanEntry(ssid, key, new WifiScanEntry.Signal(connection.getRssi(), connection.getFrequency())));
            }
        }
        return new WifiScanSummary(entries);
    }
}
