package app.account.events;

import com.pelberen.sdk.models.location.ExtendLocation;

/**
 * The merged GPS and indoor location changed; null when location stopped. Subscribers of
 * LocationUpdateEvent receive it too.
 */
public class LocationChangedEvent extends LocationUpdateEvent {
    public LocationChangedEvent(ExtendLocation location) {
        super(location);
    }

    @Override
    public String toString() {
        return "LocationChangedEvent{" + "location=" + location + "}";
    }
}
