package app.sensors.events;

import java.util.List;

/**
 * Sensors removed from the roster, by id.
 */
public class SensorsRemovedEvent {
    public final List<String> ids;

    public SensorsRemovedEvent(List<String> ids) {
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }

    @Override
    public String toString() {
        return "SensorsRemovedEvent{" + "ids=" + ids + "}";
    }
}
