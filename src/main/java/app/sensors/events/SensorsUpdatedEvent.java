package app.sensors.events;

import com.pelberen.sdk.models.Sensor;
import java.util.List;

/**
 * Sensors added or changed in the roster.
 */
public class SensorsUpdatedEvent {
    public final List<Sensor> sensors;

    public SensorsUpdatedEvent(List<Sensor> sensors) {
        this.sensors = sensors;
    }

    public List<Sensor> getSensors() {
        return sensors;
    }

    @Override
    public String toString() {
        return "SensorsUpdatedEvent{" + "sensors=" + sensors + "}";
    }
}
