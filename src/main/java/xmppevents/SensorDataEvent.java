package xmppevents;

import com.pelberen.sdk.models.Sensor;
import java.util.List;

/**
 * New sensor readings.
 */
public class SensorDataEvent {
    public final List<Sensor> sensors;

    public SensorDataEvent(List<Sensor> sensors) {
        this.sensors = sensors;
    }

    public List<Sensor> getSensors() {
        return sensors;
    }
}
