package wifi;

/**
 * One access point seen by a WiFi scan.
 */
public class WifiScanEntry {

    /** Strength and band of a received signal. */
    public static class Signal {
        private final int level;
        private final int frequency;

        public Signal(int level, int frequency) {
            this.level = level;
            this.frequency = frequency;
        }

        /** Received strength in dBm, e.g. -60. */
        public int getLevel() {
            return level;
        }

        /** Channel frequency in MHz, e.g. 2437. */
        public int getFrequency() {
            return frequency;
        }
    }

    private final String ssid;
    private final String bssid;
    private final Signal signal;

    public WifiScanEntry(String ssid, String bssid, Signal signal) {
        this.ssid = ssid != null ? ssid : "";
        this.bssid = bssid != null ? bssid : "";
        this.signal = signal;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public Signal getSignal() {
        return signal;
    }
}
