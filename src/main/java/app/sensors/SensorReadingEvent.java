package app.sensors;

/**
 * A sensor sent a reading.
 */
public class SensorReadingEvent {
}
