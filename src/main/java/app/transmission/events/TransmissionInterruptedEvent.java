package app.transmission.events;

/**
 * A transmission was interrupted by another one.
 */
public class TransmissionInterruptedEvent {
}
