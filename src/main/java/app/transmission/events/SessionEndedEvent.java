package app.transmission.events;

/**
 * A PTT session ended.
 */
public class SessionEndedEvent {
}
