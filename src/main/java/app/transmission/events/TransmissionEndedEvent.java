package app.transmission.events;

/**
 * A transmission ended.
 */
public class TransmissionEndedEvent {
}
