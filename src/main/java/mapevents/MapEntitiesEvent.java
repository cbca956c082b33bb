package mapevents;

import com.pelberen.sdk.models.entities.MapEntity;
import java.util.Map;

/**
 * Map entities (tasks, points of interest, geofences) by id; onLoad is true for the initial load.
 */
public class MapEntitiesEvent {
    public final Map<String, MapEntity> entities;
    public final boolean onLoad;

    public MapEntitiesEvent(Map<String, MapEntity> entities, boolean onLoad) {
        this.entities = entities;
        this.onLoad = onLoad;
    }

    public Map<String, MapEntity> getEntities() {
        return entities;
    }

    public boolean isOnLoad() {
        return onLoad;
    }
}
