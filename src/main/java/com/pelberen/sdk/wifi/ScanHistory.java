package com.pelberen.sdk.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The last few Wi-Fi scans, newest first, and the connection seen with the latest one, so that
 * an access point missed in one scan is still known.
 */
public class ScanHistory {
    private final int cacheSize;
    private final Deque<List<ScanResult>> scans = new ArrayDeque<>();
    private WifiInfo connection;

    public ScanHistory(int cacheSize) {
        this.cacheSize = Math.max(1, cacheSize);
    }

    public synchronized void add(List<ScanResult> results, WifiInfo connection) {
        scans.addFirst(results != null ? new ArrayList<>(results) : new ArrayList<>());
        while (scans.size() > cacheSize) {
            scans.removeLast();
        }
        this.connection = connection;
    }

    /** Every result of the cached scans, newest scan first. */
    public synchronized List<ScanResult> getResults() {
        List<ScanResult> all = new ArrayList<>();
        for (List<ScanResult> scan : scans) {
            all.addAll(scan);
        }
        return all;
    }

    public synchronized WifiInfo getConnection() {
        return connection;
    }
}
