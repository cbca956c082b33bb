package tasks;

import java.util.List;

/**
 * Points of interest and geofences removed on the server, by id.
 */
public class MapExtendedDataRemovedEvent {
    public final List<String> poiIds;
    public final List<String> geofenceIds;

    public MapExtendedDataRemovedEvent(List<String> poiIds, List<String> geofenceIds) {
        this.poiIds = poiIds;
        this.geofenceIds = geofenceIds;
    }

    public List<String> getPoiIds() {
        return poiIds;
    }

    public List<String> getGeofenceIds() {
        return geofenceIds;
    }

    @Override
    public String toString() {
        return "MapExtendedDataRemovedEvent{" + "poiIds=" + poiIds + ", " + "geofenceIds=" + geofenceIds + "}";
    }
}
