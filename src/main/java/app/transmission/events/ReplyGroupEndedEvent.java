package app.transmission.events;

/**
 * The group that PTT replied to ended its session.
 */
public class ReplyGroupEndedEvent {
}
