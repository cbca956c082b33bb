package app.account.events;

import com.pelberen.sdk.models.location.ExtendLocation;

/**
 * The device's location changed; null when it is no longer known.
 */
public class LocationUpdateEvent {
    public final ExtendLocation location;

    public LocationUpdateEvent(ExtendLocation location) {
        this.location = location;
    }

    public ExtendLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "LocationUpdateEvent{" + "location=" + location + "}";
    }
}
