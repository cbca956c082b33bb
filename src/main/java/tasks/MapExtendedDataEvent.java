package tasks;

import com.pelberen.sdk.models.entities.MapEntity;
import java.util.Map;

/**
 * Points of interest and geofences received from the server, by id. When loaded is true the
 * map holds every entity (a full load); otherwise only new or changed ones.
 */
public class MapExtendedDataEvent {
    public final Map<String, MapEntity> entities;
    public final boolean loaded;

    public MapExtendedDataEvent(Map<String, MapEntity> entities, boolean loaded) {
        this.entities = entities;
        this.loaded = loaded;
    }

    public Map<String, MapEntity> getEntities() {
        return entities;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public String toString() {
        return "MapExtendedDataEvent{" + "entities=" + entities + ", " + "loaded=" + loaded + "}";
    }
}
