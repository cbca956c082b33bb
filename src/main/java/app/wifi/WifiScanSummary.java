package app.wifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wifi.WifiScanEntry;

/**
 * The access points seen by a WiFi scan.
 */
public class WifiScanSummary {

    public static final WifiScanSummary EMPTY = new WifiScanSummary(Collections.<WifiScanEntry>emptyList());

    public interface EntryFilter {
        boolean accept(WifiScanEntry entry);
    }

    private final List<WifiScanEntry> entries;

    public WifiScanSummary(List<WifiScanEntry> entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public List<WifiScanEntry> getEntries() {
        return entries;
    }

    /** A new, modifiable list of the entries the filter accepts. */
    public List<WifiScanEntry> filter(EntryFilter filter) {
        List<WifiScanEntry> result = new ArrayList<>();
        for (WifiScanEntry entry : entries) {
            if (filter.accept(entry)) {
                result.add(entry);
            }
        }
        return result;
    }
}
