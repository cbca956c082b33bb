package app.sensors;

/**
 * The status of a sensor changed.
 */
public class SensorStatusEvent {
}
