package app.account.events;

/**
 * The location providers were switched on or off.
 */
public class LocationStatusEvent {
    public final boolean gpsEnabled;
    public final boolean networkEnabled;

    public LocationStatusEvent(boolean gpsEnabled, boolean networkEnabled) {
        this.gpsEnabled = gpsEnabled;
        this.networkEnabled = networkEnabled;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    /** Whether any provider is on. */
    public boolean isEnabled() {
        return gpsEnabled || networkEnabled;
    }

    @Override
    public String toString() {
        return "LocationStatusEvent{" + "gpsEnabled=" + gpsEnabled + ", " + "networkEnabled=" + networkEnabled + "}";
    }
}
